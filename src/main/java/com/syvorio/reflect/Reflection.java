/*
 * Builds small fluent specs for methods, classes and fields, each ending in a lookup that walks a
 * class and its superclasses with getDeclaredMethod or getDeclaredField. Found members are made
 * accessible before use. Every failure, whether a missing member or a wrong type, becomes a
 * ReflectionError carrying the names involved. Lookups repeat on each call; nothing is cached.
 */
package com.syvorio.reflect;

import com.syvorio.lib.util.reflect.ReflectField;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Entry point of the fluent reflection helpers:
 * method(name).returns(type).params(types).bindTo(class) binds a static method,
 * classFor(name).toClass() loads a class, and findField(name).ofType(type).inClass(class) finds a
 * field declared in a class or one of its superclasses. Failures are thrown as ReflectionError.
 */
public final class Reflection {
    private Reflection() {
    }

    public static MethodSpec method(String name) {
        return new MethodSpec(name);
    }

    public static ClassName classFor(String name) {
        return new ClassName(name);
    }

    public static FieldSpec findField(String name) {
        return new FieldSpec(name);
    }

    /** Finds a method declared in the class or one of its superclasses and makes it accessible. */
    static Method findMethod(Class clazz, String name, Class[] paramTypes) {
        // Walking from clazz through each superclass up to Object finds private and protected
        // methods that getMethod would miss.
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            try {
                // Parameter types must match exactly; a method declared with an Object parameter
                // is not found when String.class is given.
                Method m = c.getDeclaredMethod(name, paramTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new ReflectionError("No method " + name + " in " + clazz.getName());
    }

    /** Finds a field declared in the class or one of its superclasses and makes it accessible. */
    static Field findField(Class clazz, String name, Class type) {
        for (Class c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // A field with the right name but the wrong type stops the search. Only
                // NoSuchFieldException is caught, so the error leaves the loop, and a same-named
                // superclass field of the right type is never reached.
                if (type != null && f.getType() != type) {
                    throw new ReflectionError("Field " + name + " of " + c.getName() + " is a " + f.getType().getName() + ", not a " + type.getName());
                }
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new ReflectionError("No field " + name + " in " + clazz.getName());
    }

    public static final class MethodSpec {
        private final String name;
        private Class returnType;
        /**
         * Empty by default, so bindTo without params looks for a method that takes no parameters.
         */
        private Class[] paramTypes = new Class[0];

        MethodSpec(String name) {
            this.name = name;
        }

        public MethodSpec returns(Class type) {
            returnType = type;
            return this;
        }

        public MethodSpec params(Class... types) {
            paramTypes = types;
            return this;
        }

        /** Binds the static method of that name and parameter types in the class. */
        public Invoker bindTo(Class clazz) {
            Method m = findMethod(clazz, name, paramTypes);
            // Return types are compared exactly; a null returnType skips the check.
            if (returnType != null && m.getReturnType() != returnType) {
                throw new ReflectionError("Method " + name + " of " + clazz.getName() + " returns " + m.getReturnType().getName() + ", not " + returnType.getName());
            }
            // Bound with a null target, as for a static method.
            return new Invoker(m, null);
        }
    }

    public static final class ClassName {
        private final String name;

        ClassName(String name) {
            this.name = name;
        }

        public Class toClass() {
            try {
                // Class.forName uses the caller's class loader and initialises the class.
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new ReflectionError("No class " + name, e);
            }
        }
    }

    public static final class FieldSpec {
        private final String name;
        /**
         * Null until ofType is called, and while null any field type is accepted.
         */
        private Class type;

        FieldSpec(String name) {
            this.name = name;
        }

        public FieldSpec ofType(Class type) {
            this.type = type;
            return this;
        }

        public ReflectField inClass(Class clazz) {
            return new ReflectField(findField(clazz, name, type));
        }
    }
}
