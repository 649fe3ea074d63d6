package com.idtechproducts.device;

/**
 * Stand-in for ID TECH's VP3300 device SDK, which drives the real card reader over Bluetooth and
 * can't be had here. See SimulatedReader.
 * The reader's answer to a command: its status code (0 is success) and data.
 */
public class ResDataStruct {
    public int statusCode;
    public byte[] resData = new byte[0];
}
