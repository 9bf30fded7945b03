/*
 * Wraps a Class so StaticFieldHandle and StaticMethodAccessor can name their target; toClass
 * returns it unchanged.
 */
package com.syvorio.reflect;

/**
 * The class whose static members are accessed.
 */
public final class TargetClass {
    private final Class clazz;

    private TargetClass(Class clazz) {
        this.clazz = clazz;
    }

    public static TargetClass of(Class clazz) {
        return new TargetClass(clazz);
    }

    public Class toClass() {
        return clazz;
    }
}
