package com.idtechproducts.device;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a VP3300 card reader in Bluetooth range, a device that can't be had here. Tests and
 * the start example switch one on, then present a card, show a message or report an error while
 * the app's transaction waits for a card. The reader keeps the contactless configuration written
 * to it, each entry its kind and its data in hex.
 */
public class SimulatedReader {
    public static final String GROUP = "group:";
    public static final String AID = "aid:";
    public static final String CAPK = "capk:";

    private static final List<SimulatedReader> SWITCHED_ON = new CopyOnWriteArrayList<>();

    final String serialNumber;
    final String firmware;
    final List<String> memory = new CopyOnWriteArrayList<>();
    volatile IDT_Device connection;
    volatile boolean transactionActive;
    volatile boolean contactless;
    volatile int refusedApplicationDataCode;

    private SimulatedReader(String serialNumber, String firmware) {
        this.serialNumber = serialNumber;
        this.firmware = firmware;
    }

    public static SimulatedReader switchOn(String serialNumber, String firmware) {
        SimulatedReader reader = new SimulatedReader(serialNumber, firmware);
        SWITCHED_ON.add(reader);
        return reader;
    }

    public static void switchAllOff() {
        for (SimulatedReader reader : SWITCHED_ON)
            reader.switchOff();
    }

    static SimulatedReader find(String serialEnd) {
        for (SimulatedReader reader : SWITCHED_ON)
            if (reader.connection == null && reader.serialNumber.endsWith(serialEnd))
                return reader;
        return null;
    }

    public void switchOff() {
        SWITCHED_ON.remove(this);
        disconnect();
    }

    /**
     * Hands the card to the waiting transaction as track 2 text; false when no transaction waits.
     */
    public boolean presentCard(String cardNumber, String expiry) {
        IDT_Device waiting = endTransaction();
        if (waiting != null)
            waiting.listener.emvTransactionData((";" + cardNumber + "=" + expiry + "?").getBytes(StandardCharsets.US_ASCII), 0);
        return waiting != null;
    }

    /**
     * Ends the waiting transaction with the given error code.
     */
    public void reportError(int returnCode) {
        IDT_Device waiting = endTransaction();
        if (waiting != null)
            waiting.listener.emvTransactionData(null, returnCode);
    }

    public void display(String message) {
        IDT_Device connected = connection;
        if (connected != null)
            connected.listener.lcdDisplay(0, new String[]{message}, 0);
    }

    /**
     * From now on every contactless AID written to the reader is refused with this code.
     */
    public void refuseApplicationData(int returnCode) {
        refusedApplicationDataCode = returnCode;
    }

    public List<String> getMemory() {
        return memory;
    }

    public boolean isContactlessEnabled() {
        return contactless;
    }

    void disconnect() {
        IDT_Device connected = connection;
        if (connected == null)
            return;
        connection = null;
        connected.reader = null;
        transactionActive = false;
        connected.listener.deviceDisconnected();
    }

    private IDT_Device endTransaction() {
        IDT_Device connected = connection;
        if (connected == null || !transactionActive)
            return null;
        transactionActive = false;
        return connected;
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02X", b));
        return hex.toString();
    }
}
