package com.rennonia.idtech.android.config.reader.domain;

/**
 * The outcome of a configuration step. A failure carries the reader's return code, or null when
 * the reader was never asked, and a message.
 */
public class ConfigurationResult {
    private boolean success;
    private Integer idTechCommandReturnCode;
    private String message;

    public ConfigurationResult(boolean success) {
        this.success = success;
    }

    public ConfigurationResult(Integer idTechCommandReturnCode, String message) {
        this.idTechCommandReturnCode = idTechCommandReturnCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public Integer getIdTechCommandReturnCode() {
        return idTechCommandReturnCode;
    }

    public String getMessage() {
        return message;
    }
}
