/*
 * Stores a method name and its TargetClass; withParams asks Reflection for the method with those
 * parameter types in the target's class and returns the Invoker bound to it, building a new chain
 * on every call.
 */
package com.syvorio.reflect;

/**
 * A static method of a target class, bound once its parameter types are given.
 */
public final class StaticMethodAccessor {
    private final String name;
    private final TargetClass target;

    private StaticMethodAccessor(String name, TargetClass target) {
        this.name = name;
        this.target = target;
    }

    public static StaticMethodAccessor of(String name, TargetClass target) {
        return new StaticMethodAccessor(name, target);
    }

    public Invoker withParams(Class... paramTypes) {
        return Reflection.method(name).params(paramTypes).bindTo(target.toClass());
    }
}
