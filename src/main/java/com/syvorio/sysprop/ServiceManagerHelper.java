/*
 * Looks up system binder services by name through a reflective handle to the platform
 * ServiceManager.getService, bound once in the static initializer.
 */
package com.syvorio.sysprop;

import android.os.IBinder;

import com.syvorio.reflect.Invoker;
import com.syvorio.reflect.Reflection;

public class ServiceManagerHelper {
    static Invoker serviceHandle;

    static {
        try {
            Class clazz = Class.forName("android.os.ServiceManager");
            serviceHandle = Reflection
                    .method("getService")
                    .returns(IBinder.class)
                    .params(String.class)
                    .bindTo(clazz);
        } catch (ClassNotFoundException e) {
            // When the class cannot be found, only the stack trace is printed and serviceHandle
            // stays null.
            e.printStackTrace();
        }
    }

    public static IBinder getService(String name) {
        return (IBinder) serviceHandle.invoke(new Object[]{name});
    }
}
