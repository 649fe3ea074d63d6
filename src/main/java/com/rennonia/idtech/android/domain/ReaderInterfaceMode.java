package com.rennonia.idtech.android.domain;

/**
 * The ways the reader takes a card: 3 in 1 is swipe, insert and tap.
 */
public enum ReaderInterfaceMode {
    RENNONIA_READER_INTERFACE_3_IN_1
}
