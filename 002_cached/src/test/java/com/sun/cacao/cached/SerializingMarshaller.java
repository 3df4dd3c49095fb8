/*
 * Turns an object into a Base64 string of its Java serialized bytes, and turns such a string back
 * into an object; the MBean server given to the constructor is not kept.
 */
package com.sun.cacao.cached;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import javax.management.MBeanServer;

/**
 * The marshaller a caller of the tests names: Java serialization in Base64.
 */
public class SerializingMarshaller implements ObjectMarshaller {

    public SerializingMarshaller(MBeanServer server) {
    }

    public String encode(Object object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(object);
        // Closing the stream flushes its buffered bytes before the array is read.
        out.close();
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public Object decode(String string) throws Exception {
        // A string that is not Base64 throws IllegalArgumentException before any object is read.
        return new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(string))).readObject();
    }
}
