package com.idtechproducts.device;

/**
 * Stand-in for ID TECH's VP3300 device SDK, which drives the real card reader over Bluetooth and
 * can't be had here. See SimulatedReader.
 * The driver: each command goes to the SimulatedReader it is connected to. Return codes: 0 is
 * success.
 */
public class IDT_Device {
    /**
     * Returned by a command when no reader is connected.
     */
    public static final int RETURN_CODE_NO_READER = 0xFF;

    final OnReceiverListener listener;
    volatile SimulatedReader reader;

    IDT_Device(OnReceiverListener listener) {
        this.listener = listener;
    }

    public boolean device_setDeviceType(ReaderInfo.DEVICE_TYPE deviceType) {
        return deviceType != null;
    }

    /**
     * Connects to a switched-on reader, not yet connected, whose serial number ends in serialEnd;
     * with none, nothing happens.
     */
    public void device_connectBluetooth(String serialEnd) {
        SimulatedReader found = SimulatedReader.find(serialEnd);
        if (found == null)
            return;
        found.connection = this;
        reader = found;
        listener.deviceConnected();
    }

    public void device_disconnectBluetooth() {
        SimulatedReader connected = reader;
        if (connected != null)
            connected.disconnect();
    }

    public String device_getFirmwareVersion() {
        SimulatedReader connected = reader;
        return connected == null ? null : connected.firmware;
    }

    /**
     * The reader waits for a card until one is presented or the transaction is cancelled.
     */
    public int device_startTransaction(double amount, double amountOther, int type, int timeout, byte[] tags) {
        SimulatedReader connected = reader;
        if (connected == null)
            return RETURN_CODE_NO_READER;
        connected.transactionActive = true;
        return 0;
    }

    public int device_cancelTransaction() {
        SimulatedReader connected = reader;
        if (connected == null)
            return RETURN_CODE_NO_READER;
        connected.transactionActive = false;
        return 0;
    }

    public int device_setContactless(boolean enabled) {
        SimulatedReader connected = reader;
        if (connected == null)
            return RETURN_CODE_NO_READER;
        connected.contactless = enabled;
        return 0;
    }

    public int ctls_setConfigurationGroup(byte[] Group_id_data, ResDataStruct cResp) {
        return write(SimulatedReader.GROUP, Group_id_data, cResp);
    }

    public int ctls_removeAllApplicationData() {
        return removeAll(SimulatedReader.AID);
    }

    public int ctls_setApplicationData(byte[] Application_data, ResDataStruct cResp) {
        return write(SimulatedReader.AID, Application_data, cResp);
    }

    public int ctls_removeAllCAPK() {
        return removeAll(SimulatedReader.CAPK);
    }

    public int ctls_setCAPK(byte[] CAPK, ResDataStruct cResp) {
        return write(SimulatedReader.CAPK, CAPK, cResp);
    }

    /**
     * The key whose RID and index are given, in cResp.resData.
     */
    public int ctls_retrieveCAPK(byte[] CAPK, ResDataStruct cResp) {
        SimulatedReader connected = reader;
        if (connected == null)
            return RETURN_CODE_NO_READER;
        String prefix = SimulatedReader.CAPK + SimulatedReader.hex(CAPK);
        for (String entry : connected.memory)
            if (entry.startsWith(prefix)) {
                cResp.resData = Common.getByteArray(entry.substring(SimulatedReader.CAPK.length()));
                return 0;
            }
        cResp.statusCode = 1;
        return 1;
    }

    /**
     * The RID and index (6 bytes) of each key the reader holds, one after another, in
     * cResp.resData.
     */
    public int ctls_retrieveCAPKList(ResDataStruct cResp) {
        SimulatedReader connected = reader;
        if (connected == null)
            return RETURN_CODE_NO_READER;
        StringBuilder list = new StringBuilder();
        for (String entry : connected.memory)
            if (entry.startsWith(SimulatedReader.CAPK))
                list.append(entry, SimulatedReader.CAPK.length(), SimulatedReader.CAPK.length() + 12);
        cResp.resData = Common.getByteArray(list.toString());
        return 0;
    }

    private int write(String kind, byte[] data, ResDataStruct cResp) {
        SimulatedReader connected = reader;
        if (connected == null)
            return RETURN_CODE_NO_READER;
        int refusal = kind.equals(SimulatedReader.AID) ? connected.refusedApplicationDataCode : 0;
        if (refusal != 0) {
            cResp.statusCode = refusal;
            return refusal;
        }
        connected.memory.add(kind + SimulatedReader.hex(data));
        return 0;
    }

    private int removeAll(String kind) {
        SimulatedReader connected = reader;
        if (connected == null)
            return RETURN_CODE_NO_READER;
        for (String entry : connected.memory)
            if (entry.startsWith(kind))
                connected.memory.remove(entry);
        return 0;
    }
}
