/*
 * Lists the five kinds a feedback message can be given, one of them unknown.
 */
package com.rennonia.idtech.android.domain;

/**
 * Classifies a Feedback message.
 */
public enum FeedbackType {
    FEEDBACK_INFO,
    FEEDBACK_ERROR,
    FEEDBACK_USER_ACTION,
    FEEDBACK_CONFIGURATION,
    FEEDBACK_TYPE_UNKNOWN
}
