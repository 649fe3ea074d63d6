package com.rennonia.idtech.android.domain;

/**
 * Progress of a card that the reader has read, while it is turned into a token.
 */
public class CardProcessingResponse {
    private String displayMessage;

    public CardProcessingResponse(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
