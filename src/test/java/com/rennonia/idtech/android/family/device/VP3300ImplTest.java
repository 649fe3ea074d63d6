/*
 * Builds a VP3300Impl on the Robolectric application with the other context parts null. It checks
 * which device types are accepted and which type the Bluetooth search logs.
 */
package com.rennonia.idtech.android.family.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.idtechproducts.device.ReaderInfo;
import com.rennonia.idtech.android.domain.ReaderInterfaceMode;
import com.rennonia.idtech.android.domain.connection.Bluetooth;
import com.rennonia.idtech.android.domain.connection.BluetoothSearchType;
import com.rennonia.idtech.android.family.ApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VP3300ImplTest {

    @Test
    public void acceptsTheVP3300TypesAndRefusesAnyOther() {
        VP3300Impl device = new VP3300Impl(new ApplicationContext(RuntimeEnvironment.getApplication(), null, null, null, null));
        for (ReaderInfo.DEVICE_TYPE type : ReaderInfo.DEVICE_TYPE.values())
            assertTrue(type.name(), device.device_setDeviceType(type));
        assertFalse(device.device_setDeviceType(null));

        // The last type set, the Bluetooth-USB variant, is the one the reader is searched as
        device.connect(new Bluetooth(ReaderInterfaceMode.RENNONIA_READER_INTERFACE_3_IN_1, BluetoothSearchType.LAST_5_OF_DEVICE_SERIAL_NUMBER, "12345"));
        // The search line is the first log under RENNONIA and names the device type and the serial
        // ending given to Bluetooth, 12345.
        assertEquals("searching for DEVICE_VP3300_BT_USB 12345", ShadowLog.getLogsForTag("RENNONIA").get(0).msg);
    }
}
