/*
 * getFrom looks the field up by name and type in the target's class through Reflection and reads
 * it with a null receiver, which only works for a static field; each call builds the lookup again.
 */
package com.syvorio.reflect;

/**
 * A static field name and type, read from a target class by getFrom().
 */
public final class StaticFieldHandle {
    private final String name;
    private final Class type;

    private StaticFieldHandle(String name, Class type) {
        this.name = name;
        this.type = type;
    }

    public static StaticFieldHandle of(String name, Class type) {
        return new StaticFieldHandle(name, type);
    }

    public Object getFrom(TargetClass target) {
        return Reflection.findField(name).ofType(type).inClass(target.toClass()).get(null);
    }
}
