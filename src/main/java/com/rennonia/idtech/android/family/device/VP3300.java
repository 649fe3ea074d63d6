package com.rennonia.idtech.android.family.device;

import com.idtechproducts.device.ReaderInfo;

/**
 * The VP3300 card reader.
 */
public interface VP3300 {
    boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE device_type);

    /**
     * 0 when the reader holds the configured contactless keys; otherwise the reader's return code,
     * or 1 when keys are missing.
     */
    int isContactlessConfigured();

    void setContactless(boolean enabled);

    /**
     * With true, configures contactless on the reader before returning; with false, turns that
     * configuration off.
     */
    void setContactlessConfiguration(boolean configure);
}
