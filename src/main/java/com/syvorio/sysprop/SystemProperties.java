/*
 * Exposes the platform's hidden android.os.SystemProperties get, typed get and set methods through
 * reflection. Each public method delegates to a private helper that builds its Invoker on first
 * use and caches it in a static field; later calls just invoke the cached handle. The typed
 * getters pass their default through to the platform method, which returns it when the key has no
 * value.
 */
package com.syvorio.sysprop;

import com.syvorio.reflect.Invoker;
import com.syvorio.reflect.Reflection;

public class SystemProperties {
    /**
     * Cached reflective handles, one for each platform method signature; each stays null until its
     * helper first runs.
     */
    static Invoker setHandle;
    static Invoker getHandle;
    static Invoker getStringHandle;
    static Invoker getIntHandle;
    static Invoker getLongHandle;
    static Invoker getBooleanHandle;


    private static int getIntValue(String key, int def) {
        if (getIntHandle == null) {
            Class clazz = systemPropertiesClass();
            getIntHandle = Reflection
                    .method("getInt")
                    .returns(Integer.TYPE)
                    .params(String.class, Integer.TYPE)
                    .bindTo(clazz);
        }
        // The default is boxed into the argument array, and the Object that invoke returns is
        // unboxed by the cast.
        return (int) getIntHandle.invoke(new Object[]{key, def});
    }

    private static long getLongValue(String key, long def) {
        if (getLongHandle == null) {
            Class clazz = systemPropertiesClass();
            getLongHandle = Reflection
                    .method("getLong")
                    .returns(Long.TYPE)
                    .params(String.class, Long.TYPE)
                    .bindTo(clazz);
        }
        return (long) getLongHandle.invoke(new Object[]{key, def});
    }

    private static void setValue(String key, String value) {
        // Bound without a returns step, unlike the getters, and the result of invoke is discarded.
        if(setHandle == null) {
            Class clazz = systemPropertiesClass();
            setHandle = Reflection
                    .method("set")
                    .params(String.class, String.class)
                    .bindTo(clazz);
        }
        setHandle.invoke(new Object[]{key, value});
    }

    private static boolean getBooleanValue(String key, boolean def) {
        if (getBooleanHandle == null) {
            Class clazz = systemPropertiesClass();
            getBooleanHandle = Reflection
                    .method("getBoolean")
                    .returns(Boolean.TYPE)
                    .params(String.class, Boolean.TYPE)
                    .bindTo(clazz);
        }
        return (boolean) getBooleanHandle.invoke(new Object[]{key, def});
    }

    private static String getStringValue(String key, String def) {
        // The two get overloads are bound separately: this handle takes a default, while
        // getStringRaw binds the one-argument form into getHandle.
        if (getStringHandle == null) {
            Class clazz = systemPropertiesClass();
            getStringHandle = Reflection
                    .method("get")
                    .returns(String.class)
                    .params(String.class, String.class)
                    .bindTo(clazz);
        }
        return (String) getStringHandle.invoke(new Object[]{key, def});
    }

    private static String getStringRaw(String key) {
        if (getHandle == null) {
            Class clazz = systemPropertiesClass();
            getHandle = Reflection
                    .method("get")
                    .returns(String.class)
                    .params(String.class)
                    .bindTo(clazz);
        }
        return (String) getHandle.invoke(new Object[]{key});
    }


    public static String get(String key) {
        return getStringRaw(key);
    }

    public static String get(String key, String def) {
        return getStringValue(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return getBooleanValue(key, def);
    }

    public static int getInt(String key, int def) {
        return getIntValue(key, def);
    }

    public static long getLong(String key, long def) {
        return getLongValue(key, def);
    }

    /**
     * Resolves the class each time it is called, which happens only while a handle is still null.
     */
    private static Class systemPropertiesClass() {
        return Reflection.classFor("android.os.SystemProperties").toClass();
    }

    public static void set(String key, String value) {
        setValue(key, value);
    }
}
