/*
 * Callback with untyped variable arguments and no return value.
 */
package com.obteto.mobilesdk.util;

public interface Function {
    public void call(Object... args);
}
