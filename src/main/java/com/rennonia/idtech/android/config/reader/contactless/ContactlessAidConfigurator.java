/*
 * Loads a list of contactless AIDs into a reader through a ContactlessAidConfigurable. It first
 * clears all application data on the reader, then sends each AID's configuration TLV as bytes.
 * Each send is retried a fixed number of times, with a delay before every attempt. Processing
 * stops at the first AID that fails and returns that failure; otherwise it returns the last AID's
 * success. Progress goes to both the debug Logger and the configurable's logging manager.
 */
package com.rennonia.idtech.android.config.reader.contactless;

import com.rennonia.idtech.android.Logger;
import com.rennonia.idtech.android.config.domain.Constants;
import com.rennonia.idtech.android.config.reader.domain.ConfigurationResult;
import com.rennonia.idtech.android.config.reader.domain.MobileContactlessAid;
import com.idtechproducts.device.Common;
import com.idtechproducts.device.ResDataStruct;

import java.util.List;

public class ContactlessAidConfigurator {

    private List<MobileContactlessAid> mobileContactlessAids;
    private ContactlessAidConfigurable contactlessAidConfigurable;
    private Logger logger;

    public ContactlessAidConfigurator(ContactlessAidConfigurable contactlessAidConfigurable, List<MobileContactlessAid> mobileContactlessAids, Logger logger) {
        this.contactlessAidConfigurable = contactlessAidConfigurable;
        this.mobileContactlessAids = mobileContactlessAids;
        this.logger = logger;
    }

    /**
     * A null or empty list returns a result built with a null code and a message, and the reader
     * is never touched. A nonzero return or an exception from the removal is only logged, and the
     * AID loop still runs. Because the list is non-empty past the first check, result is assigned
     * at least once before it is returned.
     */
    public ConfigurationResult configure() {
        ConfigurationResult result = null;
        if (mobileContactlessAids == null || mobileContactlessAids.isEmpty()) {
            contactlessAidConfigurable.getLoggingManager().request("error", "No contactless aids to configure");
            return new ConfigurationResult(null, "No contactless aids to configure");
        }
        contactlessAidConfigurable.getLoggingManager().request("info", "ContactlessAidConfigurator:configuring");
        try {
            int resultInt = contactlessAidConfigurable.ctls_removeAllApplicationData();
            if (resultInt == 0) {
                contactlessAidConfigurable.getLoggingManager().request("info", "Removed all Contactless Application Data");
            } else {
                contactlessAidConfigurable.getLoggingManager().request("error", "Could not remove all ctls app data");
            }
        } catch (Exception e) {
            contactlessAidConfigurable.getLoggingManager().request("error", "Could not remove all ctls app data2");
        }
        contactlessAidConfigurable.getLoggingManager().request("info", "ContactlessAidConfigurator:begin configuring each contactless aid");
        for (MobileContactlessAid aid : mobileContactlessAids) {
            logger.d("RENNONIA", "Attempt to configure contactless aid " + aid.getName());
            contactlessAidConfigurable.getLoggingManager().request("info", "Attempt to configure contactless aid " + aid.getName());
            result = configureAid(aid);
            if (!result.isSuccess()) {
                break;
            }
        }
        return result;
    }

    /**
     * The TLV string is upper-cased before Common.getByteArray converts it. An attempt counts only
     * when both the return value and the response status code are 0. A new ResDataStruct per
     * attempt keeps an earlier status from being read again. If all attempts fail, the failure
     * carries the last return value, which is 0 when only the status code was nonzero. For
     * example, with RETRIES at 3 and the device accepting on the second call, two delays occur and
     * a true result is returned.
     */
    ConfigurationResult configureAid(MobileContactlessAid aid) {
        byte[] aidValues = aidValuesAsByteArray(aid.getConfigurationTlv().toUpperCase());
        boolean success = false;
        int result = 0;
        for (int i = 0; i < Constants.RETRIES; i++) {
            delay();
            ResDataStruct cResp = new ResDataStruct();
            result = contactlessAidConfigurable.ctls_setApplicationData(aidValues, cResp);
            if (result == 0 && cResp.statusCode == 0) {
                logger.d("RENNONIA", "Successfully configured contactless aid " + aid.getName());
                contactlessAidConfigurable.getLoggingManager().request("info", "Successfully configured contactless aid " + aid.getName());
                success = true;
                break;
            }
        }
        if (success) {
            return new ConfigurationResult(true);
        } else {
            String message = "Configure contactless aid " + aid.getName() + " failed.";
            logger.d("RENNONIA", message);
            return new ConfigurationResult(result, message);
        }
    }

    public byte[] aidValuesAsByteArray(String aidValues) {
        return Common.getByteArray(aidValues);
    }

    /**
     * Runs before every attempt, including the first; an interrupt just ends the wait early.
     */
    void delay() {
        try {
            Thread.sleep(Constants.RETRY_DELAY_IN_MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }

}
