/*
 * Holds the flags a contactless configuration run works from: whether to configure contactless at
 * all, and one flag for each of the three steps (groups, AIDs and CA public keys) that has already
 * succeeded. All four are plain booleans that start false. A new request therefore neither asks
 * for contactless nor marks any step as done until a setter is called.
 */
package com.rennonia.idtech.android.config.reader.domain;

/**
 * What to configure on the reader, and which contactless steps have already succeeded.
 */
public class ConfigurationRequest {
    private boolean configureContactless;
    private boolean contactlessGroupsConfigured;
    private boolean contactlessAidsConfigured;
    private boolean contactlessCapkConfigured;

    public boolean isConfigureContactless() {
        return configureContactless;
    }

    public void setConfigureContactless(boolean configureContactless) {
        this.configureContactless = configureContactless;
    }

    public boolean isContactlessGroupsConfigured() {
        return contactlessGroupsConfigured;
    }

    public void setContactlessGroupsConfigured(boolean contactlessGroupsConfigured) {
        this.contactlessGroupsConfigured = contactlessGroupsConfigured;
    }

    public boolean isContactlessAidsConfigured() {
        return contactlessAidsConfigured;
    }

    public void setContactlessAidsConfigured(boolean contactlessAidsConfigured) {
        this.contactlessAidsConfigured = contactlessAidsConfigured;
    }

    public boolean isContactlessCapkConfigured() {
        return contactlessCapkConfigured;
    }

    public void setContactlessCapkConfigured(boolean contactlessCapkConfigured) {
        this.contactlessCapkConfigured = contactlessCapkConfigured;
    }
}
