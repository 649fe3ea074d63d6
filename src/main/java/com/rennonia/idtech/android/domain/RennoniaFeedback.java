package com.rennonia.idtech.android.domain;

/**
 * A message from the SDK or the reader, handed to PublicOnReceiverListener.feedback.
 */
public class RennoniaFeedback {
    private String message;

    public RennoniaFeedback(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
