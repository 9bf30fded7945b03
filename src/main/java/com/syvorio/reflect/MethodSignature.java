/*
 * Holds a method name and exact parameter types, and binds them to an object's method through
 * Invoker each time in() runs.
 */
package com.syvorio.reflect;

/**
 * A method name with its parameter types, bound to a target object by in().
 */
public final class MethodSignature {
    private final String name;
    private final Class[] paramTypes;

    private MethodSignature(String name, Class[] paramTypes) {
        this.name = name;
        this.paramTypes = paramTypes;
    }

    public static MethodSignature of(String name, Class[] paramTypes) {
        return new MethodSignature(name, paramTypes);
    }

    public Invoker in(Object target) {
        // The parameter types must match the declaration exactly.
        return Invoker.of(name, target, paramTypes);
    }
}
