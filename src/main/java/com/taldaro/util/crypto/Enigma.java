/*
 * Java front for the native "enigma" library, loaded once when the class is initialised. Every
 * decode method forwards to the native get with an int, a debug flag and a slot value.
 */
package com.taldaro.util.crypto;

public class Enigma {

    static {
        System.loadLibrary("enigma");
    }

    public static int slotE = 5;
    public static final int slotF = 6, slotG = 7, slotH = 8;
    public static int defaultSlotA = 3;
    public static int defaultSlotB = 2;
    public static int defaultSlotC = 3;
    public static int defaultSlotD = 4;

    /**
     * Passes defaultSlotA; because the slot fields are public and mutable, any code that changes
     * them alters what later calls send.
     */
    public static String decodeDefault (int key) {
        return get(key, false, defaultSlotA);
    }
    public static String decodeWithKey (int encrypted, int slotKey) {
        return get(encrypted, false, slotKey);
    }
    public static String decodeWithFlag (int encrypted, boolean debug) {
        return get(encrypted, debug, defaultSlotA);
    }

    public static native String get (int key, boolean debug, int slotKey);
}
