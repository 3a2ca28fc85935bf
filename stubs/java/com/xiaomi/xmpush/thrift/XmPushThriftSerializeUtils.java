// Stand-in for com.xiaomi.xmpush.thrift.XmPushThriftSerializeUtils (push service host): the stand-in structs go
// through Java serialization instead of the thrift wire format.
package com.xiaomi.xmpush.thrift;

import org.apache.thrift.TException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class XmPushThriftSerializeUtils {

    public static byte[] convertThriftObjectToBytes(Object object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject((Serializable) object);
            out.close();
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fills target with the fields of the object held in data.
     */
    public static <T> void convertByteArrayToThriftObject(T target, byte[] data) throws TException {
        if (data == null) {
            throw new TException("the bytes is null");
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            Object source = in.readObject();
            // Unlike thrift decoding, which reads field values off the wire into target, this
            // needs data to hold a serialized object of exactly target's class and throws
            // TException otherwise.
            if (source.getClass() != target.getClass()) {
                throw new TException("type mismatch " + source.getClass());
            }
            for (Field f : target.getClass().getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                f.setAccessible(true);
                f.set(target, f.get(source));
            }
        } catch (TException e) {
            throw e;
        } catch (Exception e) {
            throw new TException(e);
        }
    }
}
