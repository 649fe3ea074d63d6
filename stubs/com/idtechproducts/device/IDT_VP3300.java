package com.idtechproducts.device;

import android.content.Context;

/**
 * Stand-in for ID TECH's VP3300 device SDK, which drives the real card reader over Bluetooth and
 * can't be had here. See SimulatedReader.
 */
public class IDT_VP3300 extends IDT_Device {
    public IDT_VP3300(OnReceiverListener listener, Context context) {
        super(listener);
    }

    public IDT_Device getSDKInstance() {
        return this;
    }
}
