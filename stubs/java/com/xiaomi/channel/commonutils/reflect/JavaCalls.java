// Stand-in for com.xiaomi.channel.commonutils.reflect.JavaCalls (push service host): reflective calls on
// hidden members.
package com.xiaomi.channel.commonutils.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class JavaCalls {

    /**
     * Returns null when the method is missing or throws.
     */
    public static Object callMethod(Object target, String name, Object... args) {
        try {
            return callMethodOrThrow(target, name, args);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object callMethodOrThrow(Object target, String name, Object... args) throws Exception {
        if (target == null) {
            throw new NullPointerException("target is null");
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && matches(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object getField(Object target, String name) {
        if (target == null) {
            return null;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the super class
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private static boolean matches(Class<?>[] types, Object[] args) {
        int n = args == null ? 0 : args.length;
        if (types.length != n) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (args[i] != null && !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == float.class) return Float.class;
        if (t == double.class) return Double.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        return Character.class;
    }
}
