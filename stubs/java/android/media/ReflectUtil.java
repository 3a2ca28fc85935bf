// Stand-in for the vendor framework's android.media.ReflectUtil: reflection helpers.
package android.media;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {
    public static Object getStaticObjectField(Class<?> clazz, String fieldName, Class<?> type) throws Exception {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    public static Object callStaticObjectMethod(Class<?> clazz, Class<?> returnType, String methodName,
            Class<?>[] parameterTypes, Object[] args) throws Exception {
        return callStaticObjectMethod(clazz, methodName, parameterTypes, args);
    }

    public static Object callStaticObjectMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes,
            Object[] args) throws Exception {
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes == null ? new Class<?>[0] : parameterTypes);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    public static Object callObjectMethod(Object obj, String methodName, Class<?>[] parameterTypes, Object[] args)
            throws Exception {
        Method method = obj.getClass().getMethod(methodName, parameterTypes == null ? new Class<?>[0] : parameterTypes);
        method.setAccessible(true);
        return method.invoke(obj, args);
    }
}
