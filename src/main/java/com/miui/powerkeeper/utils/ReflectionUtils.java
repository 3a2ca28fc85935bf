/*
 * Wraps Java reflection so callers can read fields and call methods by name, including non-public
 * ones. The method helpers derive parameter types from the argument values with getParameterTypes.
 * findMethod and findField search public members first, then walk declared members up the
 * superclass chain. Most call and get helpers catch every exception, log it and return null, so a
 * null result can mean either a failure or a real null value.
 */
package com.miui.powerkeeper.utils;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helper
 *
 */
public class ReflectionUtils {
    private static final String TAG = "PowerKeeper-ReflectionUtils";

    /**
     * Searches obj's runtime class with findMethod, so inherited and private methods qualify. Any
     * lookup or invocation failure is logged and returned as null.
     */
    public static Object callMethod(Object obj, String methodName, Object... params) {
        try {
            Class<?>[] paramsClass = getParameterTypes(params);
            Log.i(TAG, "obj is " + obj + ", methodName is " + methodName + ", paramsClass");
            Method method = findMethod(obj.getClass(), methodName, paramsClass);
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(obj, params);
        } catch (Exception exp) {
            Log.w(TAG, "failed to callMethod " + obj.getClass() + "." + methodName, exp);
        }
        return null;
    }

    /**
     * Searches only methods declared directly on cls, not on its superclasses, so the caller must
     * pass the declaring class. obj may be null when the method is static.
     */
    public static Object callPrivateMethod(Class<?> cls, Object obj, String methodName, Object... params) {
        try {
            Method method = cls.getDeclaredMethod(methodName, getParameterTypes(params));
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(obj, params);
        } catch (Exception exp) {
            Log.w(TAG, "failed to callPrivateMethod " + cls + "." + methodName, exp);
        }
        return null;
    }

    /**
     * Public methods, declared or inherited, are tried first, then methods declared on the class
     * and each superclass, private ones included.
     */
    public static Object callPrivateMethod(Object obj, String methodName, Object... params) {
        try {
            Class<?>[] paramsClass = getParameterTypes(params);
            Method method = findMethod(obj.getClass(), methodName, paramsClass);
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(obj, params);
        } catch (Exception exp) {
            Log.w(TAG, "failed to callPrivateMethod " + obj.getClass() + "." + methodName, exp);
        }

        return null;
    }

    /**
     * Uses getMethod, so only public methods of cls or its supertypes are found. The receiver
     * passed to invoke is null, which suits only static methods.
     */
    public static Object callStaticMethod(Class<?> cls, String methodName, Object... params) {
        try {
            Method method = cls.getMethod(methodName, getParameterTypes(params));
            if (method == null) {
                return null;
            }
            method.setAccessible(true);
            return method.invoke(null, params);
        } catch (Exception exp) {
            Log.w(TAG, "failed to callStaticMethod " + cls + "." + methodName, exp);
        }

        return null;
    }

    /**
     * 拷贝父类的成员变量到子类
     *
     * @param cls      类信息
     * @param srcObj   源对象
     * @param destObj  目标对象
     * @return         结果
     */
    public static boolean copyAllFields(Class<?> cls, Object srcObj, Object destObj) {
        if (srcObj == null || destObj == null) {
            return false;
        }

        Class<?> rawClass = cls;
        while (rawClass != null) {
            Field[] fields = rawClass.getDeclaredFields();
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    field.set(destObj, field.get(srcObj));
                } catch (Exception exp) {
                    //empty
                }
            }

            rawClass = rawClass.getSuperclass();
        }

        return true;
    }

    /**
     * A public field, possibly inherited, is returned as it is. Otherwise the first class up the
     * chain that declares fieldName wins, and that field is made accessible. If no class in the
     * chain has the field, a NoSuchFieldException with no message is thrown.
     */
    public static Field findField(Class<?> clsType, String fieldName) throws NoSuchFieldException {
        Class<?> rawClass;
        Field field = null;
        try {
            Log.i(TAG, "clsType is " + clsType);
            field = clsType.getField(fieldName);
            if (field != null) {
                return field;
            }
        } catch (Exception exp) {
            // try other method
        }

        rawClass = clsType;
        while (rawClass != null) {
            try {
                Log.i(TAG, "clsType is " + clsType);
                field = rawClass.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException exp) {
                // empty
            }

            rawClass = rawClass.getSuperclass();
        }

        throw new NoSuchFieldException();
    }

    public static Field findFieldNoThrow(Class<?> clsType, String fieldName) {
        Field field = null;
        try {
            field = findField(clsType, fieldName);
        } catch (NoSuchFieldException exp) {
            // empty
        }

        return field;
    }

    /**
     * 获取类方法
     *
     * @param clsType        方法所在类
     * @param methodName     方法名称
     * @param parameterTypes 依赖的类
     * @return 类方法对象
     * @throws NoSuchMethodException 未查询到类方法
     */
    public static Method findMethod(Class<?> clsType, String methodName, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> rawClass;
        Method method = null;
        try {
            Log.i(TAG, "clsType is " + clsType);
            method = clsType.getMethod(methodName, parameterTypes);
            if (method != null) {
                return method;
            }
        } catch (Exception exp) {
            // try other method
        }

        rawClass = clsType;
        while (rawClass != null) {
            try {
                Log.i(TAG, "clsType is " + clsType);
                method = rawClass.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException noExp) {
                // empty
            }

            rawClass = rawClass.getSuperclass();
        }

        throw new NoSuchMethodException();
    }

    /**
     * Returns null instead of throwing when no class in the chain has a matching method.
     */
    public static Method findMethodNoThrow(Class<?> clsType, String methodName, Class<?>... parameterTypes) {
        Method method = null;
        try {
            method = findMethod(clsType, methodName, parameterTypes);
            method.setAccessible(true);
        } catch (NoSuchMethodException exp) {
            // empty
        }

        return method;
    }

    public static Object getField(Object obj, String fieldName) {
        return getField(obj, fieldName, obj.getClass());
    }

    /**
     * Searches from clsType rather than from obj's class, so passing a superclass reaches a field
     * that a subclass hides. Failures are logged and returned as null.
     */
    public static Object getField(Object obj, String fieldName, Class clsType) {
        try {
            Field field = findField(clsType, fieldName);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception exp) {
            Log.w(TAG, "failed to callPrivateMethod " + obj.getClass() + "." + fieldName, exp);
        }

        return null;
    }

    /**
     * Maps each boxed primitive to its primitive class, so (5, "x") gives {int.class,
     * String.class}. A boxed argument therefore matches only a primitive parameter, and any other
     * value uses its runtime class, which must equal the declared type exactly. A null element
     * makes getClass throw, and the calling helpers catch that and return null. A null params
     * array yields null, which the reflection lookups treat as no parameters.
     */
    private static Class<?>[] getParameterTypes(Object... params) {
        if (params == null) {
            return null;
        }

        Class<?>[] parameterTypes = new Class<?>[params.length];
        for (int index = 0, len = params.length; index < len; ++index) {
            if (params[index] instanceof Integer) {
                parameterTypes[index] = int.class;
            } else if (params[index] instanceof Byte) {
                parameterTypes[index] = byte.class;
            } else if (params[index] instanceof Short) {
                parameterTypes[index] = short.class;
            } else if (params[index] instanceof Float) {
                parameterTypes[index] = float.class;
            } else if (params[index] instanceof Double) {
                parameterTypes[index] = double.class;
            } else if (params[index] instanceof Character) {
                parameterTypes[index] = char.class;
            } else if (params[index] instanceof Long) {
                parameterTypes[index] = long.class;
            } else if (params[index] instanceof Boolean) {
                parameterTypes[index] = boolean.class;
            } else {
                parameterTypes[index] = params[index].getClass();
            }
        }

        return parameterTypes;
    }

    /**
     * Looks up the field only on obj's own runtime class.
     */
    public static Object getPrivateField(Object obj, String fieldName) {
        return getPrivateField(obj, fieldName, obj.getClass());
    }

    /**
     * 获取类对象中实例化的变量值
     *
     * @param obj       类对象
     * @param fieldName 变量名称
     * @param clsType   类对象
     * @return 变量值
     */
    public static Object getPrivateField(Object obj, String fieldName, Class clsType) {
        try {
            Field field = clsType.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(obj);
        } catch (Exception exp) {
            Log.w(TAG, "failed to callPrivateMethod " + obj.getClass() + "." + fieldName, exp);
        }

        return null;
    }

    /**
     * 加载类对象
     *
     * @param loader    类加载器
     * @param className 类名称
     * @return 类对象
     */
    public static Class<?> loadClassNoThrow(ClassLoader loader, String className) {
        try {
            return loader.loadClass(className);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "failed to loadClass " + className, e);
        }

        return null;
    }
}
