/*
 * Stores a field name and expected type, and looks the field up afresh in the given class on each
 * in() call.
 */
package com.syvorio.reflect;

import com.syvorio.lib.util.reflect.ReflectField;

/**
 * A field name and type, looked up in a class and its superclasses by in().
 */
public final class FieldAccessor {
    private final String name;
    private final Class type;

    private FieldAccessor(String name, Class type) {
        this.name = name;
        this.type = type;
    }

    public static FieldAccessor of(String name, Class type) {
        return new FieldAccessor(name, type);
    }

    public ReflectField in(Class clazz) {
        // A field whose declared type differs from type, even as a subclass, raises
        // ReflectionError.
        return Reflection.findField(name).ofType(type).inClass(clazz);
    }
}
