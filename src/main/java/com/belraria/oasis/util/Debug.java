/*
 * Supplies assertion, print and benchmark hooks whose bodies do nothing, so calls left in place
 * have no effect, plus a wait helper that really sleeps the calling thread.
 */
package com.belraria.oasis.util;

/**
 * This class is used to enable and disable debug statements
 * in the code.
 *
 */
public final class Debug {
    
    public static final boolean gDebugBuild = false;

    public static void Assert(boolean invariant) { }

    public static void Assert(boolean invariant, String s) {}
    
    public static void Assert(Object invariant) {}

    public static void Assert(Object invariant, String s) {}

    public static void Assert() { Assert(""); }

    public static void Assert(String s) {}

    public static void println (String message) {}

    public static void println (boolean condition, String message) {}

    /**
     * Sleeps msec milliseconds; an interrupt ends the sleep early and is swallowed, while a
     * negative msec throws IllegalArgumentException out of Thread.sleep.
     */
    public static void wait (int msec){
    	try{
    		Thread.sleep(msec);
    	}catch (InterruptedException e){
    		//Ignore
    	}
    }
    public static void Benchmark() {}
}
