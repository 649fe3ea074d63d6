/*
 * Marks a RennoniaResponse as either a success or an error.
 */
package com.rennonia.idtech.android.domain;

public enum ResponseType {
    RESPONSE_SUCCESS,
    RESPONSE_ERROR
}
