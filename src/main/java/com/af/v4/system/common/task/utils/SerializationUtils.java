/*
 * Turns a task parameter into Base64 text of its Java serialization so it can be cached as a Redis
 * string, and turns that text back into the object.
 */
package com.af.v4.system.common.task.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * 参数序列化工具, Java序列化后以Base64文本缓存
 */
public class SerializationUtils {

    public static String serialize(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream before toByteArray flushes its buffered bytes; an object that is not
        // Serializable throws NotSerializableException.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deserialize(String data) throws IOException, ClassNotFoundException {
        // A null input throws NullPointerException, and text that is not Base64 throws
        // IllegalArgumentException.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return in.readObject();
        }
    }
}
