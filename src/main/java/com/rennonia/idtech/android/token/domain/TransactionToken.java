package com.rennonia.idtech.android.token.domain;

/**
 * The gateway's token for a card read by the reader, with the card's last four digits.
 */
public class TransactionToken {
    private String transactionToken;
    private String lastFour;

    public TransactionToken(String transactionToken, String lastFour) {
        this.transactionToken = transactionToken;
        this.lastFour = lastFour;
    }

    public String getTransactionToken() {
        return transactionToken;
    }

    public String getLastFour() {
        return lastFour;
    }
}
