package com.obteto.mobilesdk;

import java.lang.reflect.Field;

/**
 * Reads state the SDK keeps without a getter (parsed settings, queues of servers that can't be
 * reached from here).
 */
public class Fields {
    /**
     * Walks up from the runtime class, so a private field declared in a superclass is found; the
     * nearest class declaring the name wins.
     */
    public static Object get(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
