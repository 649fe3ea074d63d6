/*
 * Carries one payment's values unchanged from the constructor to the getters: the amount, the
 * other amount, a type code, the timeout and a tag byte array. The array is stored and returned as
 * the same object, so changes made to it by the caller show through.
 */
package com.rennonia.idtech.android.domain;

/**
 * A payment for the reader to take a card for. The timeout is in seconds.
 */
public class RennoniaPaymentRequest {
    private double amount;
    private double amountOther;
    private int type;
    private int timeout;
    private byte[] tags;

    public RennoniaPaymentRequest(double amount, double amountOther, int type, int timeout, byte[] tags) {
        this.amount = amount;
        this.amountOther = amountOther;
        this.type = type;
        this.timeout = timeout;
        this.tags = tags;
    }

    public double getAmount() {
        return amount;
    }

    public double getAmountOther() {
        return amountOther;
    }

    public int getType() {
        return type;
    }

    public int getTimeout() {
        return timeout;
    }

    public byte[] getTags() {
        return tags;
    }
}
