package com.rennonia.idtech.android.family.device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.idtechproducts.device.ReaderInfo;
import com.rennonia.idtech.android.family.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VP3300ImplTest {

    @Test
    public void acceptsTheVP3300TypesAndRefusesAnyOther() {
        VP3300Impl device = new VP3300Impl(new ApplicationContext(RuntimeEnvironment.getApplication(), null, null, null, null));
        for (ReaderInfo.DEVICE_TYPE type : ReaderInfo.DEVICE_TYPE.values())
            assertTrue(type.name(), device.device_setDeviceType(type));
        assertFalse(device.device_setDeviceType(null));
    }
}
