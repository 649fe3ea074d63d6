/*
 * Defines the fixed set of feedback values used around card reading and transactions, each pairing
 * a human-readable display message with a FeedbackType category. Two static lookups turn outside
 * input into a constant. convertIDTechError maps integer error codes onto a subset of the
 * constants, and get finds a constant by its exact display message. Both lookups return UNKNOWN
 * instead of null when nothing matches, so callers always receive a constant. The message and type
 * of each constant are set once by the constructor, and no shown code changes them afterwards.
 */
package com.rennonia.idtech.android.domain;

import static com.rennonia.idtech.android.domain.FeedbackType.FEEDBACK_CONFIGURATION;
import static com.rennonia.idtech.android.domain.FeedbackType.FEEDBACK_ERROR;
import static com.rennonia.idtech.android.domain.FeedbackType.FEEDBACK_INFO;
import static com.rennonia.idtech.android.domain.FeedbackType.FEEDBACK_TYPE_UNKNOWN;
import static com.rennonia.idtech.android.domain.FeedbackType.FEEDBACK_USER_ACTION;

/**
 * Declaration order matters to get, which returns the first constant whose message matches.
 * Several constants share a message, so the earlier one always wins and the later one can only be
 * reached by direct reference.
 */
public enum Feedback {
    /**
     * Each constant passes a string literal for its message and one FeedbackType category.
     */
    GOING_ONLINE("GOING ONLINE", FEEDBACK_INFO),
    /**
     * READER_IS_NOT_CONFIGURED further down has the same message, so get("READER NOT CONFIGURED")
     * returns this constant and never that one.
     */
    READER_NOT_CONFIGURED("READER NOT CONFIGURED", FEEDBACK_ERROR),
    READER_NOT_CONNECTED("READER NOT CONNECTED", FEEDBACK_INFO),
    FAILED_TO_IDENTIFY_READER("FAILED TO IDENTIFY READER", FEEDBACK_ERROR),
    /**
     * get matches messages, not constant names. get("Framework notified reader is ready") returns
     * READER_READY, while get("READER_READY") returns UNKNOWN.
     */
    READER_READY("Framework notified reader is ready", FEEDBACK_USER_ACTION),
    PRESS_BUTTON_ON_READER("PRESS BUTTON ON BLUETOOTH READER", FEEDBACK_USER_ACTION),
    CONFIGURING_READER("CONFIGURING READER. PLEASE WAIT (DO NOT DISCONNECT OR CANCEL TRANSACTION", FEEDBACK_CONFIGURATION),
    GENERIC_CARD_READ_ERROR_RESPONSE("Card read error", FEEDBACK_USER_ACTION),
    USE_CHIP_READER("USE CHIP READER", FEEDBACK_USER_ACTION),
    CVM_UNSUPPORTED("CVM Unsupported. Insert card with chip first, then start transaction. Or try swipe.", FEEDBACK_USER_ACTION),
    CONTACTLESS_UNSUPPORTED("Contactless not supported. Insert card with chip first, then start transaction.", FEEDBACK_USER_ACTION),
    MSD_CONTACTLESS_UNSUPPORTED("This type (MSD) of contactless is not supported. Insert card with chip first, then start transaction.", FEEDBACK_USER_ACTION),
    USER_ACTION_SWIPE_FAIL_TRY_INSERT_OR_SWIPE("FAILED TO READ CARD. TRY INSERT/SWIPE", FEEDBACK_USER_ACTION),
    BLUETOOTH_CONNECTED("BLUETOOTH CONNECTED", FEEDBACK_USER_ACTION),
    BLUETOOTH_REQUIRED("BLUETOOTH REQUIRED", FEEDBACK_USER_ACTION),
    BLUETOOTH_SEARCH("SEARCHING FOR POWERED ON BLUETOOTH READERS", FEEDBACK_USER_ACTION),
    PLUGIN_AUDIO_JACK("PLUGIN AUDIO JACK", FEEDBACK_USER_ACTION),
    NEW_BLUETOOTH_CONNECTION_REQUESTED("NEW BLUETOOTH CONNECTION REQUESTED. DISCONNECT CURRENT BLUETOOTH", FEEDBACK_USER_ACTION),
    DISCONNECTING_BLUETOOTH_PLUGIN_AUDIO_JACK("DISCONNECTING BLUETOOTH. PLUG IN AUDIO JACK", FEEDBACK_USER_ACTION),
    UNPLUG_AUDIO_JACK_BEFORE_CONNECTING_TO_BLUETOOTH("UNPLUG AUDIO JACK BEFORE CONNECTING TO BLUETOOTH", FEEDBACK_USER_ACTION),
    USER_ACTION_PRESS_BUTTON_MESSAGE("PRESS BUTTON ON READER", FEEDBACK_USER_ACTION),
    USER_ACTION_3_IN_1_MESSAGE("PLEASE SWIPE, TAP, OR INSERT", FEEDBACK_USER_ACTION),
    USER_ACTION_2_IN_1_MESSAGE("INSERT/SWIPE CARD", FEEDBACK_USER_ACTION),
    CARD_OFFLINE_DECLINED("Card declined", FEEDBACK_USER_ACTION),
    /**
     * The message is identical to the constant name, so here the name text and the message text
     * both resolve through get.
     */
    FALLBACK_TO_SWIPE_REQUEST("FALLBACK_TO_SWIPE_REQUEST", FEEDBACK_USER_ACTION),
    /**
     * TIMEOUT further down repeats "TIME OUT", so get resolves that text to this constant.
     * TIMEOUT_ERROR_RESPONSE2 uses "TIMEOUT" with no space, which is a separate string and matches
     * only that constant.
     */
    TIMEOUT_ERROR_RESPONSE("TIME OUT", FEEDBACK_USER_ACTION),
    TIMEOUT_ERROR_RESPONSE2("TIMEOUT", FEEDBACK_USER_ACTION),
    GENERIC_TRANSACTION_TOKEN_ERROR_RESPONSE("Create Transaction Token Failed", FEEDBACK_ERROR),
    GENERIC_DECLINE_RECEIPT_ERROR_RESPONSE("Sending Declined Receipt Failed", FEEDBACK_ERROR),
    CARD_READ_OK_REMOVE_CARD("CARD READ OK, REMOVE CARD", FEEDBACK_USER_ACTION),
    SUCCESSFUL_TOKENIZATION_MESSAGE("CARD SECURED", FEEDBACK_INFO),
    /**
     * READING_CARD further down has the same "READING CARD" message but is FEEDBACK_INFO. get
     * returns this constant first, so get("READING CARD").getFeedbackType() yields
     * FEEDBACK_USER_ACTION.
     */
    TRANSLATING_CARD_TO_TOKEN("READING CARD", FEEDBACK_USER_ACTION),
    SUCCESSFUL_DECLINE_RECEIPT_MESSAGE("DECLINED RECEIPT SENT, REMOVE CARD", FEEDBACK_USER_ACTION),
    FAILED_TO_READ_CARD_ERROR_RESPONSE("Failed to read card", FEEDBACK_USER_ACTION),
    INVALID_FIRMWARE_VERSION("Device Firmware version not found", FEEDBACK_ERROR),
    INVALID_KERNEL_VERSION("Device Kernel Version Unknown", FEEDBACK_ERROR),
    READER_CONFIGURED_MESSAGE("Reader configured and ready", FEEDBACK_USER_ACTION),
    DISABLE_CONFIGURATION_TO_RUN_TRANSACTION("DISABLE CONFIGURATION REQUEST TO RUN TRANSACTION", FEEDBACK_USER_ACTION),
    READER_IS_NOT_CONFIGURED("READER NOT CONFIGURED", FEEDBACK_ERROR),
    DEVICE_NOT_CONNECTED("DEVICE NOT CONNECTED", FEEDBACK_INFO),
    REQUIRED_TRANSACTION_REQUEST_RESPONSE("PAYMENT REQUEST AND CONNECTION REQUIRED", FEEDBACK_USER_ACTION),
    RESPONSE_TRANSACTION_STARTED("TRANSACTION STARTED", FEEDBACK_INFO),
    RESPONSE_TRANSACTION_FAILED("TRANSACTION FAILED", FEEDBACK_ERROR),
    RESPONSE_INVALID_TRANSACTION("INVALID TRANSACTION", FEEDBACK_ERROR),
    UNABLE_TO_GO_ONLINE("UNABLE TO GO ONLINE", FEEDBACK_ERROR),
    GENERIC_CONTACTLESS_FAILED("TAP FAILED", FEEDBACK_ERROR),
    /**
     * TAP_FAILED_INSERT_SWIPE repeats this message, so get returns this constant for "TAP FAILED.
     * INSERT/SWIPE".
     */
    CONTACTLESS_FALLBACK_MESSAGE("TAP FAILED. INSERT/SWIPE", FEEDBACK_USER_ACTION),
    CONTACTLESS_RETRY_MESSAGE("RETRY TAP", FEEDBACK_USER_ACTION),
    CHIP_FOUND_ON_SWIPE("CARD HAS CHIP. TRY INSERT", FEEDBACK_USER_ACTION),
    AUDIO_JACK_ATTACHED("AUDIO JACK ATTACHED", FEEDBACK_INFO),
    AUDIO_JACK_CONNECTED("AUDIO JACK CONNECTED", FEEDBACK_USER_ACTION),
    AUDIO_JACK_LOW_VOLUME("AUDIO JACK LOW VOLUME. TURN UP VOLUME AND RECONNECT", FEEDBACK_USER_ACTION),
    CONNECTING_AUDIO_JACK("CONNECTING AUDIO JACK", FEEDBACK_INFO),
    AUDIO_JACK_REMOVED("AUDIO JACK REMOVED", FEEDBACK_INFO),
    PAYMENT_REQUEST_NOT_FOUND("PAYMENT REQUEST NOT FOUND", FEEDBACK_ERROR),
    PLEASE_WAIT("PLEASE WAIT...", FEEDBACK_USER_ACTION),
    TRANSACTION_PROCESSING("PROCESSING...", FEEDBACK_INFO),
    TRANSACTION_AUTHORIZING("AUTHORIZING...", FEEDBACK_INFO),
    BLUETOOTH_FRIENDLY_NAME_REQUIRED("Bluetooth friendly name required", FEEDBACK_ERROR),
    TRANSACTION_TERMINATED("TERMINATED", FEEDBACK_ERROR),
    /**
     * TERMINATE further down shares the "TERMINATE" message, so get returns this constant for it.
     * "TERMINATED" on TRANSACTION_TERMINATED is a different string.
     */
    TRANSACTION_TERMINATE("TERMINATE", FEEDBACK_ERROR),
    USE_MAGSTRIPE("USE MAGSTRIPE", FEEDBACK_USER_ACTION),
    DEVICE_CONNECTED_WAITING_FOR_CONFIG("Device connected. Waiting for configuration to complete...", FEEDBACK_INFO),
    BLUETOOTH_DISCONNECTED("BLUETOOTH DISCONNECTED", FEEDBACK_INFO),
    AUDIO_JACK_DISCONNECTED("AUDIO JACK DISCONNECTED", FEEDBACK_INFO),
    POWERING_UP("Powering up reader...", FEEDBACK_INFO),
    TAP_PRESENT_ONE_CARD_ONLY("PRESENT ONE CARD ONLY", FEEDBACK_USER_ACTION),
    /**
     * convertIDTechError returns this constant for code 20534. It and UNKNOWN are the only results
     * of that method declared outside the block that starts at TRANSACTION_CANCELED.
     */
    CARD_BLOCKED("CARD BLOCKED", FEEDBACK_ERROR),
    CARD_EXPIRED("CARD EXPIRED", FEEDBACK_ERROR),
    CARD_UNSUPPORTED("CARD UNSUPPORTED", FEEDBACK_ERROR),
    TAP_FAILED_INSERT_SWIPE("TAP FAILED. INSERT/SWIPE", FEEDBACK_USER_ACTION),
    TAP_OVER_MAX_AMOUNT("AMOUNT IS OVER MAXIMUM LIMIT ALLOWED FOR TAP.", FEEDBACK_USER_ACTION),
    TAP_FAILED_INSERT_CARD_FIRST("TAP FAILED. INSERT CHIP CARD FIRST BEFORE TRYING AGAIN. IF PHONE TRY AGAIN OR ASK FOR CARD.", FEEDBACK_USER_ACTION),
    CHIP_UNRECOGNIZED("CHIP NOT RECOGNIZED, PULL CARD OUT, WAIT FOR GREEN LED, TRY SWIPE", FEEDBACK_USER_ACTION),
    BAD_CHIP("BAD CHIP, PULL CARD OUT, WAIT FOR GREEN LED, TRY SWIPE", FEEDBACK_USER_ACTION),
    FAILED_TO_SEND_DECLINE_RECEIPT("UNABLE TO GO ONLINE, FAILED TO SEND DECLINED RECEIPT", FEEDBACK_USER_ACTION),
    PULLED_CARD_OUT_EARLY("FAILED TO START SWIPE. TRY AGAIN BUT THIS TIME PULL CARD OUT WHEN INSTRUCTED", FEEDBACK_USER_ACTION),
    CONNECTION_TYPE_REQUIRED("CONNECTION TYPE REQUIRED", FEEDBACK_ERROR),
    CONNECTION_PROPERTIES_REQUIRED("CONNECTION PROPERTIES REQUIRED", FEEDBACK_ERROR),
    TRY_ICC_AGAIN("TRY ICC AGAIN", FEEDBACK_USER_ACTION),
    INSERT_CARD("INSERT CARD", FEEDBACK_USER_ACTION),
    TRY_MSR_AGAIN("TRY MSR AGAIN", FEEDBACK_USER_ACTION),
    CARD_READ_OK("CARD READ OK, REMOVE CARD", FEEDBACK_USER_ACTION),
    READING_CARD("READING CARD", FEEDBACK_INFO),
    TERMINATE("TERMINATE", FEEDBACK_ERROR),
    MSD_CONTACTLESS_NOT_SUPPORTED("MSD Contactless not supported. Insert card with chip first, then start transaction.", FEEDBACK_USER_ACTION),
    CONTACTLESS_NOT_SUPPORTED("Contactless not supported. Insert card with chip first, then start transaction.", FEEDBACK_USER_ACTION),
    REMOVE_CARD_AND_TRY_SWIPE("REMOVE CARD. TRY SWIPE", FEEDBACK_USER_ACTION),

    BAD_SWIPE("Invalid swipe", FEEDBACK_USER_ACTION),
    FAILED_TO_READ_CARD_NO_ACTION("FAILED TO READ CARD.", FEEDBACK_USER_ACTION),
    /**
     * USER_ACTION_SWIPE_FAIL_TRY_INSERT_OR_SWIPE is declared earlier with the same message, so get
     * never returns this constant. FAILED_TO_READ_CARD_NO_ACTION differs by ending after the
     * period.
     */
    FAILED_TO_READ_CARD("FAILED TO READ CARD. TRY INSERT/SWIPE", FEEDBACK_USER_ACTION),
    BAD_CONTACTLESS("Invalid tap", FEEDBACK_USER_ACTION),
    FALLBACK_TO_SWIPE_FAILED("Waited for the card to be removed before trying swipe. Try again (remove card when prompted).", FEEDBACK_USER_ACTION),
    DECLINED_OFFLINE("Declined Offline", FEEDBACK_USER_ACTION),
    DECLINED_CARD_COM_ERROR("Declined - Card Communication Error", FEEDBACK_USER_ACTION),

    /**
     * Every constant from here through CTLS_TERMINATE is a result of convertIDTechError. For
     * example, code 18 gives TRANSACTION_CANCELED and code 126 gives CTLS_TERMINATE.
     */
    TRANSACTION_CANCELED("Transaction Canceled", FEEDBACK_USER_ACTION),
    CTLS_TWO_CARDS("Contactless Two Cards", FEEDBACK_USER_ACTION),
    CTLS_TERMINATE_TRY_ANOTHER("Contactless Terminate Try Another", FEEDBACK_USER_ACTION),
    REQUEST_SIGNATURE("Request Signature", FEEDBACK_USER_ACTION),

    FALLBACK_TO_CONTACT("Fallback To Contact", FEEDBACK_USER_ACTION),
    FALLBACK_TO_OTHER("Fallback to Other", FEEDBACK_USER_ACTION),
    MEMORY_NOT_ENOUGH("memory not enough", FEEDBACK_ERROR),
    SMARTCARD_FAIL("Smartcard fail", FEEDBACK_ERROR),
    SMARTCARD_INIT_FAILED("Smartcard init failed", FEEDBACK_ERROR),

    FALLBACK_SITUATION("Fallback Situation", FEEDBACK_ERROR),
    SMARTCARD_ABSENT("Smartcard Absent", FEEDBACK_ERROR),
    SMARTCARD_TIMEOUT("Smartcard Timeout", FEEDBACK_ERROR),
    PARSING_TAGS_FAILED("Parsing Tags failed", FEEDBACK_ERROR),
    CARD_DATA_ELEMENT_DUPLICATE("Card Data Element Duplicate", FEEDBACK_ERROR),
    DATA_FORMAT_INCORRECT("Data Format Incorrect", FEEDBACK_ERROR),
    APP_NO_TERM("App No Term", FEEDBACK_ERROR),
    AMANDATORY_OBJECT_MISSING("A Mandatory Object Missing", FEEDBACK_ERROR),
    APP_SELECTION_RETRY("App Selection Entry", FEEDBACK_ERROR),
    CARD_REJECTED("Card Rejected", FEEDBACK_USER_ACTION),
    AIP_NOT_RECEIVED("Aip Not Received", FEEDBACK_ERROR),
    /**
     * The message ends with a space, so get("Afl not received") without it returns UNKNOWN. Only
     * the exact text with the trailing space finds this constant.
     */
    AFL_NOT_RECEIVED("Afl not received ", FEEDBACK_ERROR),
    AFL_LEN_OUT_OF_RANGE("Afl length out of range", FEEDBACK_ERROR),
    SFI_OUT_OF_RANGE("Sfi out of range", FEEDBACK_ERROR),
    AFL_INCORRECT("Afl incorrect", FEEDBACK_ERROR),
    ISS_COD_TBL_OUT_OF_RANGE("Issuer code table out of range", FEEDBACK_ERROR),
    CRYPTOGRAM_TYPE_INCORRECT("Cryptogram type incorrect", FEEDBACK_ERROR),
    PSE_BY_CARD_NOT_SUPPORTED("Pse by card not supported", FEEDBACK_ERROR),
    LEN_INCORRECT("length incorrect", FEEDBACK_ERROR),
    /**
     * Reached from convertIDTechError(20517). Unlike most neighbours in this block it is
     * FEEDBACK_USER_ACTION, so getFeedbackType on the converted result is not uniformly
     * FEEDBACK_ERROR.
     */
    CARD_COM_ERROR("Card communication error", FEEDBACK_USER_ACTION),
    TSC_NOT_INCREASED("TSC not increased", FEEDBACK_ERROR),
    HASH_INCORRECT("Hash Incorrect", FEEDBACK_ERROR),
    ARC_NOT_PRESENCED("Arc not presenced", FEEDBACK_ERROR),
    ARC_INVALID("Arc Invalid", FEEDBACK_ERROR),
    COMM_NO_ONLINE("Comm no online", FEEDBACK_ERROR),
    TRAN_TYPE_INCORRECT("Transaction Type Incorrect", FEEDBACK_USER_ACTION),
    APP_NO_SUPPORT("App no support", FEEDBACK_ERROR),
    APP_NOT_SELECT("App not select", FEEDBACK_ERROR),
    LANG_NOT_SELECT("Language not selected", FEEDBACK_ERROR),
    TERM_DATA_NOT_PRESENCED("Terminal data not present", FEEDBACK_ERROR),
    CVM_TYPE_UNKNOWN("CVM Type unknown", FEEDBACK_ERROR),
    CVM_AIP_NOT_SUPPORTED("CVm AIP not supported", FEEDBACK_ERROR),
    CVM_TAG_8E_MISSING("CVM Tag 8E missing", FEEDBACK_ERROR),
    CVM_TAG_8E_FORMAT_ERROR("CVM Tag 8E Format error", FEEDBACK_ERROR),
    CVM_CODE_IS_NOT_SUPPORTED("CVM is not supported", FEEDBACK_ERROR),
    CVM_COND_CODE_IS_NOT_SUPPORTED("CVM Conditon Code is not supported", FEEDBACK_ERROR),
    CVM_NO_MORE("CVM No More", FEEDBACK_ERROR),
    CTLS_TERMINATE("Contactless Terminated", FEEDBACK_USER_ACTION),
    /**
     * MANUAL_ENTRY_FAILED carries the same message, so get("Storing of card failed") returns this
     * constant.
     */
    TOKENIZATION_FAILED("Storing of card failed", FEEDBACK_ERROR),
    MANUAL_ENTRY_FAILED("Storing of card failed", FEEDBACK_ERROR),
    MANUAL_ENTRY_VALIDATION("Card and expiration date are required", FEEDBACK_USER_ACTION),
    MANUAL_ENTRY_CARD_REQUIRED("Card required", FEEDBACK_USER_ACTION),
    MANUAL_ENTRY_EXPIRATION_DATE_REQUIRED("Expiration date required", FEEDBACK_USER_ACTION),

    /**
     * TIMEOUT and RETRY_TAP repeat messages of TIMEOUT_ERROR_RESPONSE and
     * CONTACTLESS_RETRY_MESSAGE, so get resolves those texts to the earlier constants.
     */
    TIMEOUT("TIME OUT", FEEDBACK_USER_ACTION),
    RETRY_TAP("RETRY TAP", FEEDBACK_USER_ACTION),
    CONTACTLESS_FALLBACK_TO_CONTACT("CONTACTLESS FAILED. FALLBACK TO CONTACT", FEEDBACK_USER_ACTION),
    CARD_INSERTED("CARD INSERTED", FEEDBACK_USER_ACTION),
    CONTACTLESS_LIMIT_EXCEEDED("AMOUNT IS OVER MAXIMUM LIMIT ALLOWED FOR TAP", FEEDBACK_USER_ACTION),
    CARD_READ_ERROR("CARD READ ERROR", FEEDBACK_USER_ACTION),
    SEE_PHONE("SEE PHONE", FEEDBACK_USER_ACTION),

    /**
     * Fallback for both lookups and the only constant with FEEDBACK_TYPE_UNKNOWN. get("UNKNOWN")
     * also finds it through the normal scan.
     */
    UNKNOWN("UNKNOWN", FEEDBACK_TYPE_UNKNOWN);

    /**
     * Assigned only in the constructor. Each enum constant is a single shared instance, so any
     * later change here would be seen by every user of that constant.
     */
    private String displayMessage;
    private FeedbackType feedbackType;

    /**
     * Runs once per constant while the enum class initializes, in declaration order.
     */
    Feedback(String displayMessage, FeedbackType feedbackType) {
        this.displayMessage = displayMessage;
        this.feedbackType = feedbackType;
    }

    /**
     * This exact string is what get compares against, including case and any trailing spaces.
     */
    public String getDisplayMessage() {
        return displayMessage;
    }

    public FeedbackType getFeedbackType() {
        return feedbackType;
    }

    /**
     * Translates an integer error code into a constant through a chain of independent if
     * statements that are all evaluated, with no early return. Because the listed codes are
     * distinct, at most one assignment happens. For example, 20517 sets CARD_COM_ERROR, while
     * 20501 matches nothing, leaving null, which becomes UNKNOWN. If a code were ever listed
     * twice, the later if would win.
     */
    public static Feedback convertIDTechError(int errorCode) {
        Feedback feedback = null;
        // The only mapping whose target is declared before the block of converted constants.
        if (errorCode == 20534)
            feedback = CARD_BLOCKED;
        if (errorCode == 18)
            feedback = TRANSACTION_CANCELED;
        if (errorCode == 122)
            feedback = CTLS_TWO_CARDS;
        if (errorCode == 126)
            feedback = CTLS_TERMINATE;
        if (errorCode == 125)
            feedback = CTLS_TERMINATE_TRY_ANOTHER;
        if (errorCode == 130)
            feedback = REQUEST_SIGNATURE;
        if (errorCode == 131)
            feedback = FALLBACK_TO_CONTACT;
        if (errorCode == 132)
            feedback = FALLBACK_TO_OTHER;
        if (errorCode == 8193)
            feedback = MEMORY_NOT_ENOUGH;
        if (errorCode == 12290)
            feedback = SMARTCARD_FAIL;
        if (errorCode == 12291)
            feedback = SMARTCARD_INIT_FAILED;
        if (errorCode == 12292)
            feedback = FALLBACK_SITUATION;
        if (errorCode == 12293)
            feedback = SMARTCARD_ABSENT;
        if (errorCode == 12294)
            feedback = SMARTCARD_TIMEOUT;
        // The codes in this run are not contiguous. A value that is skipped, such as 20485 or
        // 20488, matches no branch and ends as UNKNOWN.
        if (errorCode == 20481)
            feedback = PARSING_TAGS_FAILED;
        if (errorCode == 20482)
            feedback = CARD_DATA_ELEMENT_DUPLICATE;

        if (errorCode == 20483)
            feedback = DATA_FORMAT_INCORRECT;
        if (errorCode == 20484)
            feedback = APP_NO_TERM;
        if (errorCode == 20486)
            feedback = AMANDATORY_OBJECT_MISSING;
        if (errorCode == 20487)
            feedback = APP_SELECTION_RETRY;
        if (errorCode == 20489)
            feedback = CARD_REJECTED;
        if (errorCode == 20496)
            feedback = AIP_NOT_RECEIVED;
        if (errorCode == 20497)
            feedback = AFL_NOT_RECEIVED;
        if (errorCode == 20498)
            feedback = AFL_LEN_OUT_OF_RANGE;
        if (errorCode == 20499)
            feedback = SFI_OUT_OF_RANGE;
        if (errorCode == 20500)
            feedback = AFL_INCORRECT;
        if (errorCode == 20503)
            feedback = ISS_COD_TBL_OUT_OF_RANGE;
        if (errorCode == 20504)
            feedback = CRYPTOGRAM_TYPE_INCORRECT;
        if (errorCode == 20505)
            feedback = PSE_BY_CARD_NOT_SUPPORTED;
        if (errorCode == 20516)
            feedback = LEN_INCORRECT;
        if (errorCode == 20517)
            feedback = CARD_COM_ERROR;
        if (errorCode == 20518)
            feedback = TSC_NOT_INCREASED;
        if (errorCode == 20519)
            feedback = HASH_INCORRECT;
        if (errorCode == 20520)
            feedback = ARC_NOT_PRESENCED;
        if (errorCode == 20521)
            feedback = ARC_INVALID;
        if (errorCode == 20528)
            feedback = COMM_NO_ONLINE;
        if (errorCode == 20529)
            feedback = TRAN_TYPE_INCORRECT;
        if (errorCode == 20530)
            feedback = APP_NO_SUPPORT;
        if (errorCode == 20531)
            feedback = APP_NOT_SELECT;
        if (errorCode == 20532)
            feedback = LANG_NOT_SELECT;
        if (errorCode == 20533)
            feedback = TERM_DATA_NOT_PRESENCED;
        // Codes 24577 through 24583 form a contiguous run that maps in order onto the seven CVM
        // constants.
        if (errorCode == 24577)
            feedback = CVM_TYPE_UNKNOWN;
        if (errorCode == 24578)
            feedback = CVM_AIP_NOT_SUPPORTED;
        if (errorCode == 24579)
            feedback = CVM_TAG_8E_MISSING;
        if (errorCode == 24580)
            feedback = CVM_TAG_8E_FORMAT_ERROR;
        if (errorCode == 24581)
            feedback = CVM_CODE_IS_NOT_SUPPORTED;
        if (errorCode == 24582)
            feedback = CVM_COND_CODE_IS_NOT_SUPPORTED;
        if (errorCode == 24583)
            feedback = CVM_NO_MORE;
        // Mapping 65535 explicitly gives the same result as an unmatched code, since both end as
        // UNKNOWN.
        if (errorCode == 65535)
            feedback = UNKNOWN;

        // Turns the no-match case, including negative or any other unlisted value, into UNKNOWN,
        // so this method never returns null.
        if (feedback == null) {
            return UNKNOWN;
        } else {
            return feedback;
        }
    }

    /**
     * Finds the first constant whose display message equals the argument exactly, using
     * case-sensitive String.equals. For example, "Card read error" returns
     * GENERIC_CARD_READ_ERROR_RESPONSE, but "card read error" returns UNKNOWN.
     */
    public static Feedback get(String feedbackDisplayMessage) {
        // Null and empty input return UNKNOWN without scanning. No constant declares an empty
        // message, so the scan could not match anyway.
        if(feedbackDisplayMessage == null || feedbackDisplayMessage.equals("")){
            return UNKNOWN;
        }

        // Linear scan in declaration order. values() returns a new array on each call, so the cost
        // grows with the number of constants.
        for (Feedback feedback : Feedback.values()) {
            // Each constant's message comes from a non-null literal, so calling equals on it
            // cannot throw here.
            if (feedback.getDisplayMessage().equals(feedbackDisplayMessage)) {
                return feedback;
            }
        }
        // Reached when no message matches, for example with text that differs only in spacing or
        // case.
        return UNKNOWN;
    }

}
