package com.rennonia.idtech.android.family;

import com.rennonia.idtech.android.LoggingManager;

/**
 * Something whose work is logged to the gateway's remote log.
 */
public interface Loggable {
    LoggingManager getLoggingManager();
}
