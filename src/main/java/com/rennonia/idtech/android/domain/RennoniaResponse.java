package com.rennonia.idtech.android.domain;

/**
 * The answer to a reader request, with the ID TECH return code (0 is success).
 */
public class RennoniaResponse {
    private ResponseType responseType;
    private int idtechReturnCode;

    public RennoniaResponse(ResponseType responseType, int idtechReturnCode) {
        this.responseType = responseType;
        this.idtechReturnCode = idtechReturnCode;
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public int getIdtechReturnCode() {
        return idtechReturnCode;
    }
}
