package com.peldevik.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.peldevik.provider.utility.LogHelper;
import com.peldevik.provider.utility.PreferencesHelper;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The start example: the app starts as Android starts it and is driven as the web app drives it,
 * from the business keys through setup, pairing and contactless configuration to a payment of
 * 12.50. Prints each JavaScript call the app made.
 */
public class AppStartTest extends AppTestBase {

    @Test
    public void keysSetupPairingAndPayment() throws Exception {
        // A fresh install: contactless has never been configured
        PreferencesHelper.getInstance().setLong(PreferencesHelper.KEY_EMV_LAST_CONTACTLESS_UPDATE_EPOCH, 0L);
        start();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals(string(R.string.web_app_url), shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getRennoniaDeviceFacade());
        assertEquals("", PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_EMV_NUMBER));
        LogHelper.getInstance().logFirebaseEvent(LogHelper.FirebaseEMVLogging.Feedback, "started");
        assertTrue(logged("FirebaseAnalytics", "AW_EMVFeedback"));

        web("rennonia-emv-case:");
        assertEquals("isEMVCase();", shadowOf(webView).getLastEvaluatedJavascript());

        web("rennonia-emv-business-key:RK1:business-key:BK1");
        assertEquals("RK1", PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_RENNONIA_BUSINESS_KEY));
        assertEquals("BK1", PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_BUSINESS_KEY));

        // Dormant: the number is kept, and nothing pairs
        web("rennonia-emv-dormant:");
        enterEMVNumber("12345");
        assertEquals("12345", activity.getRennoniaDeviceFacade().getEMVNumber());
        assertFalse(activity.getRennoniaDeviceFacade().isDevicePairing());

        web("rennonia-emv-setup:");
        awaitJs("didSetupEMV('true');");
        assertTrue(js().contains("didTransmitEMVNumber('12345:" + FIRMWARE + "');"));
        assertEquals(string(R.string.device_ready), message(dialog()));
        assertEquals("12345", PreferencesHelper.getInstance().getString(PreferencesHelper.KEY_EMV_NUMBER));
        assertTrue(logged("FirebaseAnalytics", "AW_EMVPairingTime"));
        // The reader is paired again to take its contactless configuration
        await("contactless configuration", () -> logged("FirebaseAnalytics", "contactless configured"));

        String first = pay("4111111111111111", "1111");
        String second = pay("5555555555554444", "4444");
        assertNotEquals(first, second);

        for (String call : js())
            System.out.println("JavaScript: " + call);
    }

    /**
     * A payment of 12.50 with a presented card; returns the card's token.
     */
    private String pay(String cardNumber, String lastFour) throws Exception {
        int before = js().size();
        startPayment();
        assertEquals(string(R.string.device_getting_ready), message(dialog()));
        assertFalse(dialog().isShowing());
        assertTrue(reader.presentCard(cardNumber, "2812"));
        await("token", () -> js().size() > before && js().get(js().size() - 1).startsWith("continueFromEMV("));
        String call = js().get(js().size() - 1);
        JSONObject token = new JSONObject(call.substring("continueFromEMV(".length(), call.length() - 2));
        assertEquals(lastFour, token.getString("Last4"));
        return token.getString("MobileJWT");
    }
}
