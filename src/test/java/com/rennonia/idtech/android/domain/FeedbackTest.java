/*
 * Checks Feedback's two lookups, one from a reader error code and one from a message text, each
 * falling back to UNKNOWN.
 */
package com.rennonia.idtech.android.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FeedbackTest {

    @Test
    public void readerErrorCodesMapToTheirFeedbackAndOthersToUnknown() {
        assertEquals(Feedback.TRANSACTION_CANCELED, Feedback.convertIDTechError(18));
        assertEquals(Feedback.CARD_BLOCKED, Feedback.convertIDTechError(20534));
        assertEquals(Feedback.CVM_NO_MORE, Feedback.convertIDTechError(24583));
        // Codes without a mapping, including 0 and negative values, give UNKNOWN rather than null.
        assertEquals(Feedback.UNKNOWN, Feedback.convertIDTechError(65535));
        assertEquals(Feedback.UNKNOWN, Feedback.convertIDTechError(0));
        assertEquals(Feedback.UNKNOWN, Feedback.convertIDTechError(-18));
    }

    @Test
    public void textLookupTakesTheFirstOfEqualTextsAndUnknownOtherwise() {
        assertEquals(Feedback.TRANSLATING_CARD_TO_TOKEN, Feedback.get("READING CARD"));
        assertEquals(Feedback.TIMEOUT_ERROR_RESPONSE, Feedback.get("TIME OUT"));
        assertEquals(Feedback.TRANSACTION_TERMINATE, Feedback.get("TERMINATE"));
        assertEquals(Feedback.USE_CHIP_READER, Feedback.get("USE CHIP READER"));
        // Text matching is exact and case-sensitive: lower-case terminate, the empty string and
        // null all give UNKNOWN.
        assertEquals(Feedback.UNKNOWN, Feedback.get("terminate"));
        assertEquals(Feedback.UNKNOWN, Feedback.get(""));
        assertEquals(Feedback.UNKNOWN, Feedback.get(null));
    }
}
