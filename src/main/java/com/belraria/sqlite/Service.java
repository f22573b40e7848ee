/*
 * Declares static JNI entry points into a native library loaded at class initialization.
 */
package com.belraria.sqlite;

public class Service {
    static {
        System.loadLibrary("sqlite-service");
    }

    public static native int Start();
    public static native int Stop();
    public static native int Running();
    public static native String InvokeMethod(String uri, String params);
}
