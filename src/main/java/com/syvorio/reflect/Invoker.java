/*
 * Calls one reflected method on a fixed target, wrapping reflection failures in ReflectionError.
 */
package com.syvorio.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method bound to its target (null for a static method), called with an argument array.
 */
public final class Invoker {
    private final Method method;
    private final Object target;

    Invoker(Method method, Object target) {
        this.method = method;
        this.target = target;
    }

    /** Binds the method of that name and parameter types found on the target's class. */
    public static Invoker of(String name, Object target, Class[] paramTypes) {
        // The target must be non-null. The search starts at its runtime class and walks up through
        // the superclasses, so an inherited private method is found too.
        return new Invoker(Reflection.findMethod(target.getClass(), name, paramTypes), target);
    }

    public Object invoke(Object[] args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new ReflectionError("Cannot call " + method, e);
        } catch (InvocationTargetException e) {
            // The cause is passed on instead of the wrapper, so the error carries the called
            // method's own exception.
            throw new ReflectionError("Call of " + method + " failed", e.getCause());
        }
    }
}
