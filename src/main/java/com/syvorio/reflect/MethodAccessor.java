/*
 * Holds a checked, non-empty member name and hands it to the next builder step. invoke targets an
 * instance with no parameters, withParams builds a parameterised signature, onTarget makes a
 * static call on a class, and fieldOf reads a typed field. create is the only way to build one: it
 * throws NullPointerException for a null name and IllegalArgumentException for an empty one.
 */
package com.syvorio.reflect;

import com.syvorio.common.util.StringUtils;

public final class MethodAccessor {
    private final String name;

    private MethodAccessor(String name) {
        this.name = name;
    }

    public static MethodAccessor create(String name) {
        checkName(name);
        return new MethodAccessor(name);
    }

    private static void checkName(String name) {
        if (name == null) throw new NullPointerException("The name of the method to access should not be null");
        if (StringUtils.isEmpty(name)) throw new IllegalArgumentException("The name of the method to access should not be empty");
    }

    public Invoker invoke(Object target) {
        return Invoker.of(name, target, new Class[0]);
    }

    public MethodSignature withParams(Class... paramClasses) {
        return MethodSignature.of(name, paramClasses);
    }

    public StaticMethodAccessor onTarget(TargetClass tc) {
        return StaticMethodAccessor.of(name, tc);
    }

    public FieldAccessor fieldOf(Class returnType) {
        return FieldAccessor.of(name, returnType);
    }
}
