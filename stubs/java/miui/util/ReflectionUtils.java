// Stand-in for the vendor framework's miui.util.ReflectionUtils: reflection helpers over java.lang.reflect.
package miui.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * find* throw when nothing matches; tryFind* and tryCall* answer null instead. Found members are
 * made accessible. "Best match" takes the first method of that name whose parameters accept the
 * given types (primitives and their boxes count as the same).
 */
public class ReflectionUtils {
    public static Class<?> findClass(String name, ClassLoader loader) throws ClassNotFoundException {
        return Class.forName(name, false, loader != null ? loader : ReflectionUtils.class.getClassLoader());
    }

    public static Class<?> tryFindClass(String name, ClassLoader loader) {
        try {
            return findClass(name, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public static Method findMethodExact(Class<?> clazz, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
            }
        }
        Method m = clazz.getMethod(name, parameterTypes);
        m.setAccessible(true);
        return m;
    }

    public static Method tryFindMethodExact(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return findMethodExact(clazz, name, parameterTypes);
        } catch (NoSuchMethodException | RuntimeException e) {
            return null;
        }
    }

    public static Method findMethodBestMatch(Class<?> clazz, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && accepts(m.getParameterTypes(), parameterTypes)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(name) && accepts(m.getParameterTypes(), parameterTypes)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "#" + name);
    }

    public static Method tryFindMethodBestMatch(Class<?> clazz, String name, Class<?>... parameterTypes) {
        try {
            return findMethodBestMatch(clazz, name, parameterTypes);
        } catch (NoSuchMethodException | RuntimeException e) {
            return null;
        }
    }

    public static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(clazz.getName() + "#" + name);
    }

    public static Field tryFindField(Class<?> clazz, String name) {
        try {
            return findField(clazz, name);
        } catch (NoSuchFieldException | RuntimeException e) {
            return null;
        }
    }

    public static void setObjectField(Object obj, String name, Object value)
            throws NoSuchFieldException, IllegalAccessException {
        findField(obj.getClass(), name).set(obj, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T callMethod(Object obj, String name, Class<T> returnType, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        Method m = findMethodBestMatch(obj.getClass(), name, typesOf(args));
        return (T) m.invoke(obj, args);
    }

    @SuppressWarnings("unchecked")
    public static <T> T tryCallStaticMethod(Class<?> clazz, String name, Class<T> returnType, Object... args) {
        try {
            Method m = findMethodBestMatch(clazz, name, typesOf(args));
            return (T) m.invoke(null, args);
        } catch (Exception e) {
            return null;
        }
    }

    private static Class<?>[] typesOf(Object[] args) {
        Class<?>[] types = new Class<?>[args == null ? 0 : args.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = args[i] == null ? null : args[i].getClass();
        }
        return types;
    }

    private static boolean accepts(Class<?>[] params, Class<?>[] given) {
        if (params.length != given.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (given[i] == null) {
                if (params[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(params[i]).isAssignableFrom(box(given[i]))) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == byte.class) return Byte.class;
        if (c == short.class) return Short.class;
        if (c == char.class) return Character.class;
        return Void.class;
    }
}
