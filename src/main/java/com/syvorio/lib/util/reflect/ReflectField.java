/*
 * Reads and writes one reflected field, turning IllegalAccessException into the unchecked
 * ReflectionError with the field named in the message.
 */
package com.syvorio.lib.util.reflect;

import com.syvorio.reflect.ReflectionError;

import java.lang.reflect.Field;

/**
 * A field found by reflection, read and written on a given object (null for a static field).
 */
public class ReflectField {
    private final Field field;

    public ReflectField(Field field) {
        // Fields found by Reflection.findField already have setAccessible(true) applied.
        this.field = field;
    }

    public Object get(Object target) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new ReflectionError("Cannot read " + field, e);
        }
    }

    public void set(Object target, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new ReflectionError("Cannot write " + field, e);
        }
    }
}
