package com.idtechproducts.device;

/**
 * Stand-in for ID TECH's VP3300 device SDK, which drives the real card reader over Bluetooth and
 * can't be had here. See SimulatedReader.
 */
public class ReaderInfo {
    public enum DEVICE_TYPE {
        DEVICE_VP3300_AJ,
        DEVICE_VP3300_AJ_USB,
        DEVICE_VP3300_USB,
        DEVICE_VP3300_BT,
        DEVICE_VP3300_BT_USB
    }
}
