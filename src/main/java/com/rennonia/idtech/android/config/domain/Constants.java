package com.rennonia.idtech.android.config.domain;

public class Constants {
    /**
     * Attempts for each item written to the reader's contactless configuration.
     */
    public static final int RETRIES = 3;
    /**
     * Wait before each attempt.
     */
    public static final long RETRY_DELAY_IN_MILLISECONDS = 50;
}
