package com.rennonia.idtech.android.domain.connection;

import com.rennonia.idtech.android.domain.ReaderInterfaceMode;

/**
 * A Bluetooth connection to the reader whose serial number ends in the last five characters of
 * serialNumber, searched for at most bluetoothMaximumScanInSeconds.
 */
public class Bluetooth {
    private ReaderInterfaceMode readerInterfaceMode;
    private BluetoothSearchType bluetoothSearchType;
    private String serialNumber;
    private int bluetoothMaximumScanInSeconds = 30;

    public Bluetooth(ReaderInterfaceMode readerInterfaceMode, BluetoothSearchType bluetoothSearchType, String serialNumber) {
        this.readerInterfaceMode = readerInterfaceMode;
        this.bluetoothSearchType = bluetoothSearchType;
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getBluetoothMaximumScanInSeconds() {
        return bluetoothMaximumScanInSeconds;
    }

    public void setBluetoothMaximumScanInSeconds(int bluetoothMaximumScanInSeconds) {
        this.bluetoothMaximumScanInSeconds = bluetoothMaximumScanInSeconds;
    }
}
