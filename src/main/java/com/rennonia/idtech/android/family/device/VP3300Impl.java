/*
 * Adapts the VP3300 reader SDK to the Device base class. The constructor wraps an IDT_VP3300 built
 * from the base class's receiver listener and the Android context, and getSDKInstance exposes that
 * SDK device to inherited code. device_setDeviceType accepts only the five VP3300 variants and
 * forwards each to the SDK.
 */
package com.rennonia.idtech.android.family.device;

import com.rennonia.idtech.android.Device;
import com.rennonia.idtech.android.Logger;
import com.rennonia.idtech.android.family.ApplicationContext;
import com.idtechproducts.device.IDT_Device;
import com.idtechproducts.device.IDT_VP3300;
import com.idtechproducts.device.ReaderInfo;

public class VP3300Impl extends Device implements VP3300 {
    private IDT_VP3300 idt_vp3300;

    public VP3300Impl(ApplicationContext applicationContext) {
        super(applicationContext, new Logger());
        idt_vp3300 = new IDT_VP3300(getRennoniaOnReceiverListener(), applicationContext.getAndroidContext());
        // A device type from the context is applied only when it is non-null.
        if (applicationContext.getDeviceType() != null) {
            setDeviceType(applicationContext.getDeviceType());
        }
    }

    @Override
    protected IDT_Device getSDKInstance() {
        return idt_vp3300.getSDKInstance();
    }

    @Override
    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE device_type) {
        // For a listed variant, for example DEVICE_VP3300_BT, the type is first recorded locally,
        // then passed to the SDK, and the SDK's boolean result is returned.
        if(device_type == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ) {
            setDeviceType(device_type);
            return getSDKInstance().device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ);
        } else if(device_type == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB) {
            setDeviceType(device_type);
            return getSDKInstance().device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_AJ_USB);
        } else if(device_type == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB) {
            setDeviceType(device_type);
            return getSDKInstance().device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_USB);
        } else if(device_type == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT) {
            setDeviceType(device_type);
            return getSDKInstance().device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT);
        } else if(device_type == ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB) {
            setDeviceType(device_type);
            return getSDKInstance().device_setDeviceType(ReaderInfo.DEVICE_TYPE.DEVICE_VP3300_BT_USB);
        }
        // Any other value, including null, changes nothing and returns false.
        return false;
    }
}
