/*
 * Reads a static field by name from the class a TargetClass names, looking the field up anew on
 * each get.
 */
package com.syvorio.reflect;

/**
 * A static field of a target class, of any type.
 */
public final class ObjectFieldAccessor {
    private final String name;
    private final TargetClass target;

    private ObjectFieldAccessor(String name, TargetClass target) {
        this.name = name;
        this.target = target;
    }

    public static ObjectFieldAccessor of(String name, TargetClass target) {
        return new ObjectFieldAccessor(name, target);
    }

    public Object get() {
        // No ofType is given, so any field type is accepted; the null target reads the static
        // value.
        return Reflection.findField(name).inClass(target.toClass()).get(null);
    }
}
