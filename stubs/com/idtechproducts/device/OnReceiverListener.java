package com.idtechproducts.device;

/**
 * Stand-in for ID TECH's VP3300 device SDK, which drives the real card reader over Bluetooth and
 * can't be had here. See SimulatedReader.
 * What the reader reports, on the thread that caused it.
 */
public interface OnReceiverListener {
    void deviceConnected();

    void deviceDisconnected();

    /**
     * A message that the reader shows.
     */
    void lcdDisplay(int mode, String[] lines, int timeout);

    /**
     * The card read in the transaction, as track 2 text; null with the reader's error code.
     */
    void emvTransactionData(byte[] cardData, int returnCode);
}
