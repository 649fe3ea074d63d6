package com.idtechproducts.device;

/**
 * Stand-in for ID TECH's VP3300 device SDK, which drives the real card reader over Bluetooth and
 * can't be had here. See SimulatedReader.
 */
public class Common {
    /**
     * Hex text to bytes, two digits a byte.
     */
    public static byte[] getByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
