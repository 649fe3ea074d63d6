/*
 * Sends each contactless configuration group in a list to a reader through
 * ContactlessGroupConfigurable, one at a time in list order. Each group's configuration TLV string
 * is converted to bytes with Common.getByteArray. It is then set with a fixed number of retries,
 * sleeping before every attempt. Unlike the AID and key configurators, nothing is removed from the
 * reader first. The first group that fails stops the run, and its result is returned.
 */
package com.rennonia.idtech.android.config.reader.contactless;

import com.rennonia.idtech.android.Logger;
import com.rennonia.idtech.android.config.domain.Constants;
import com.rennonia.idtech.android.config.reader.domain.ConfigurationResult;
import com.rennonia.idtech.android.config.reader.domain.IDtechContactlessGroup;
import com.idtechproducts.device.Common;
import com.idtechproducts.device.ResDataStruct;

import java.util.List;

public class ContactlessGroupConfigurator {

    private List<IDtechContactlessGroup> iDtechContactlessGroups;
    private ContactlessGroupConfigurable contactlessGroupConfigurable;
    private Logger logger;

    public ContactlessGroupConfigurator(ContactlessGroupConfigurable contactlessGroupConfigurable, List<IDtechContactlessGroup> iDtechContactlessGroups, Logger logger) {
        this.contactlessGroupConfigurable = contactlessGroupConfigurable;
        this.iDtechContactlessGroups = iDtechContactlessGroups;
        this.logger = logger;
    }

    /**
     * A null or empty list returns a result with a null code and a message. Otherwise result comes
     * from at least one configureGroup call and is either the first failure or the last success.
     */
    public ConfigurationResult configure() {
        ConfigurationResult result = null;
        if (iDtechContactlessGroups == null || iDtechContactlessGroups.isEmpty()) {
            contactlessGroupConfigurable.getLoggingManager().request("error", "No contactless groups to configure");
            return new ConfigurationResult(null, "No contactless groups to configure");
        }
        for (IDtechContactlessGroup iDtechContactlessGroup : iDtechContactlessGroups) {
            logger.d("RENNONIA", "Attempt to configure contactless group:" + iDtechContactlessGroup.getGroup() + " name:" + iDtechContactlessGroup.getName());
            contactlessGroupConfigurable.getLoggingManager().request("info", "Attempt to configure contactless group:" + iDtechContactlessGroup.getGroup() + " name:" + iDtechContactlessGroup.getName());
            result = configureGroup(iDtechContactlessGroup);
            if (!result.isSuccess()) {
                break;
            }
        }
        return result;
    }

    /**
     * An attempt counts only if the return value and the response status code are both 0. A fresh
     * ResDataStruct each time keeps an old status from being read again. For example, with RETRIES
     * at 3 and every call returning 1, the method sleeps three times and returns a failure
     * carrying 1.
     */
    ConfigurationResult configureGroup(IDtechContactlessGroup iDtechContactlessGroup) {
        byte[] groupValues = groupValuesAsByteArray(iDtechContactlessGroup.getConfigurationTlv());
        boolean success = false;
        int result = 0;
        for (int i = 0; i < Constants.RETRIES; i++) {
            delay();
            ResDataStruct cResp = new ResDataStruct();
            result = contactlessGroupConfigurable.ctls_setConfigurationGroup(groupValues, cResp);
            if (result == 0 && cResp.statusCode == 0) {
                logger.d("RENNONIA", "Successfully configured contactless group " + iDtechContactlessGroup.getName());
                contactlessGroupConfigurable.getLoggingManager().request("info", "Successfully configured contactless group " + iDtechContactlessGroup.getName());
                success = true;
                break;
            }
        }
        if (success) {
            return new ConfigurationResult(true);
        } else {
            String message = "Set contactless configuration group " + iDtechContactlessGroup.getName() + " Failed.";
            logger.d("RENNONIA", "Failed to configure contactless group:" + iDtechContactlessGroup.getGroup() + " name:" + iDtechContactlessGroup.getName());
            return new ConfigurationResult(result, message);
        }
    }

    public byte[] groupValuesAsByteArray(String groupValues) {
        return Common.getByteArray(groupValues);
    }

    /**
     * An interrupt ends the wait early, and the next attempt goes ahead.
     */
    void delay() {
        try {
            Thread.sleep(Constants.RETRY_DELAY_IN_MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }
}
