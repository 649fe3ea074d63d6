package com.rennonia.idtech.android.domain.connection;

/**
 * What the Bluetooth search matches a reader by.
 */
public enum BluetoothSearchType {
    LAST_5_OF_DEVICE_SERIAL_NUMBER
}
