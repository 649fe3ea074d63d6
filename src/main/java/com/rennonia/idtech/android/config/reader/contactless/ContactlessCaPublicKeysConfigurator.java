/*
 * Replaces the contactless CA public keys on a reader through ContactlessCaPublicKeyConfigurable.
 * It removes all existing keys, then sets each key from the list in order. Each key's string from
 * getOrderedValuesForContactless is converted to bytes and sent with retries, sleeping before
 * every attempt. The first key that fails ends the run, and its result is returned.
 */
package com.rennonia.idtech.android.config.reader.contactless;

import com.rennonia.idtech.android.Logger;
import com.rennonia.idtech.android.config.domain.Constants;
import com.rennonia.idtech.android.config.reader.domain.CaPublicKey;
import com.rennonia.idtech.android.config.reader.domain.ConfigurationResult;
import com.idtechproducts.device.Common;
import com.idtechproducts.device.ResDataStruct;

import java.util.List;
import java.util.Locale;

public class ContactlessCaPublicKeysConfigurator {

    private List<CaPublicKey> caPublicKeys;
    private ContactlessCaPublicKeyConfigurable contactlessCaPublicKeyConfigurable;
    private Logger logger;

    public ContactlessCaPublicKeysConfigurator(ContactlessCaPublicKeyConfigurable contactlessCaPublicKeyConfigurable, List<CaPublicKey> caPublicKeys, Logger logger) {
        this.contactlessCaPublicKeyConfigurable = contactlessCaPublicKeyConfigurable;
        this.caPublicKeys = caPublicKeys;
        this.logger = logger;
    }

    /**
     * A null or empty list returns a result with a null code and a message. A nonzero return from
     * removing all keys aborts at once with that code, so no key is set unless the removal
     * succeeded. This differs from the AID configurator, which only logs a failed removal.
     */
    public ConfigurationResult configure() {
        ConfigurationResult result = null;
        if (caPublicKeys == null || caPublicKeys.isEmpty()) {
            contactlessCaPublicKeyConfigurable.getLoggingManager().request("error", "No ca public keys to configure");
            return new ConfigurationResult(null, "No ca public keys to configure");
        }
        contactlessCaPublicKeyConfigurable.getLoggingManager().request("info", "ContactlessCaPublicKeysConfigurator:configuring");
        int resultInt = contactlessCaPublicKeyConfigurable.ctls_removeAllCAPK();
        if (resultInt == 0) {
            contactlessCaPublicKeyConfigurable.getLoggingManager().request("info", "ContactlessCaPublicKeysConfigurator:Successfully removed all contactless CAPKS");
        } else {
            contactlessCaPublicKeyConfigurable.getLoggingManager().request("error", "ContactlessCaPublicKeysConfigurator:Failed to remove all contactless Capks.");
            return new ConfigurationResult(resultInt,"Failed to remove all contactless Capks.");
        }
        for (CaPublicKey caPublicKey : caPublicKeys) {
            contactlessCaPublicKeyConfigurable.getLoggingManager().request("info", "Attempt to configure contactless caPublicKey " + caPublicKey.getName());
            result = configureCaPublicKey(caPublicKey);
            if (!result.isSuccess()) {
                break;
            }
        }
        return result == null ? new ConfigurationResult(true) : result;
    }

    /**
     * Success needs both the return value and the status code at 0. Each failed attempt logs the
     * status code as two uppercase hex digits under Locale.US; for example, a status of 10 prints
     * as 0A. When all retries fail, the returned result holds the last return value, which may be
     * 0 if only the status code was nonzero.
     */
    ConfigurationResult configureCaPublicKey(CaPublicKey caPublicKey) {
        String payload = caPublicKey.getOrderedValuesForContactless();
        logger.d("RENNONIA", "contactless public key " + payload);
        byte[] valuesAsByteArray = Common.getByteArray(payload);
        boolean success = false;
        int result = 0;
        for (int i = 0; i < Constants.RETRIES; i++) {
            delay();
            ResDataStruct cResp = new ResDataStruct();
            result = contactlessCaPublicKeyConfigurable.ctls_setCAPK(valuesAsByteArray, cResp);
            if (result == 0 && cResp.statusCode == 0) {
                logger.d("RENNONIA", "Successfully configured contactless caPublicKey " + caPublicKey.getName());
                contactlessCaPublicKeyConfigurable.getLoggingManager().request("info", "Successfully configured contactless caPublicKey " + caPublicKey.getName());
                success = true;
                break;
            } else {
                contactlessCaPublicKeyConfigurable.getLoggingManager().request("error", "Failed to configure contactless caPublicKey " + caPublicKey.getName() + " Contactless capk statuscode" + String.format(Locale.US, "%02X ", cResp.statusCode));
                logger.d("RENNONIA", " Contactless capk statuscode" + String.format(Locale.US, "%02X ", cResp.statusCode));
            }
        }
        if (success) {
            return new ConfigurationResult(true);
        } else {
            String message = "Contactless Ca Public Key " + caPublicKey.getName() + " Failed.";
            logger.d("RENNONIA", message);
            return new ConfigurationResult(result, message);
        }
    }

    /**
     * Sleeps RETRY_DELAY_IN_MILLISECONDS before every set attempt, including the first; an
     * interrupt just ends the wait early.
     */
    void delay() {
        try {
            Thread.sleep(Constants.RETRY_DELAY_IN_MILLISECONDS);
        } catch (InterruptedException e) {
        }
    }
}
