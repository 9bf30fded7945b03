/*
 * Starts a static-field lookup from a name that createStatic has checked, throwing
 * NullPointerException for null and IllegalArgumentException for an empty name; getFrom pairs the
 * name with a target class, and fieldOf pairs it with a field type.
 */
package com.syvorio.reflect;

import com.syvorio.common.util.StringUtils;

public final class StaticFieldAccessor {

    private final String name;

    private StaticFieldAccessor(String name) {
        this.name = name;
    }

    public static StaticFieldAccessor createStatic(String name) {
        checkName(name);
        return new StaticFieldAccessor(name);
    }

    private static void checkName(String name) {
        if (name == null) throw new NullPointerException("The name of the static field to access should not be null");
        if (StringUtils.isEmpty(name)) throw new IllegalArgumentException("The name of the static field to access should not be empty");
    }

    public ObjectFieldAccessor getFrom(TargetClass tc) {
        return ObjectFieldAccessor.of(name, tc);
    }

    public StaticFieldHandle fieldOf(Class type) {
        return StaticFieldHandle.of(name, type);
    }

}
