/*
 * Checks that an auto-paired reader whose contactless configuration is missing and overdue gets
 * configured at a second connection. On success the reader's memory holds one group, then two
 * AIDs, then two keys, and contactless is enabled. When the reader refuses an AID, only the group
 * remains, the error and the feedback are logged, and contactless stays off.
 */
package com.peldevik.provider.rennonia_emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldevik.provider.AppTestBase;
import com.peldevik.provider.utility.PreferencesHelper;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactlessConfigurationTest extends AppTestBase {

    @Test
    public void unconfiguredReaderIsConfiguredAtTheNextConnection() {
        autoPairUnconfiguredReader();
        // Two didSetupEMV('true') calls mean two connections: the auto-pairing at start and the
        // pairing again that carries the configuration.
        await("connection", () -> count("SCa", "appEvent: didSetupEMV('true');") == 2);

        assertEquals(Arrays.asList("group:", "aid:", "aid:", "capk:", "capk:"), kinds(reader.getMemory()));
        assertEquals(0, activity.getRennoniaDeviceFacade().getCardReaderService().getDevice().isContactlessConfigured());
        assertTrue(reader.isContactlessEnabled());
        assertTrue(logged("FirebaseAnalytics", "contactless configured"));
    }

    @Test
    public void refusedAidStopsTheConfiguration() {
        // Makes the reader answer AID writes with return code 0x0A, which the log below shows in
        // decimal as 10.
        reader.refuseApplicationData(0x0A);
        autoPairUnconfiguredReader();
        await("connection", () -> count("SCa", "appEvent: didSetupEMV('true');") == 2);

        assertEquals(Arrays.asList("group:"), kinds(reader.getMemory()));
        assertTrue(logged("SCa", "handleConfigurationErrors: 10 Configure contactless aid Visa failed."));
        assertTrue(logged("SCa", "feedback: Configuring Contactless Application Ids failed"));
        assertFalse(reader.isContactlessEnabled());
    }

    /**
     * An auto-paired reader without the configured keys, never configured before: the facade
     * schedules their configuration and pairs the reader again.
     */
    private void autoPairUnconfiguredReader() {
        storeKeysAndNumber();
        // An epoch of 0 makes the last contactless attempt look long past, overriding the current
        // time the setup stored.
        PreferencesHelper.getInstance().setLong(PreferencesHelper.KEY_EMV_LAST_CONTACTLESS_UPDATE_EPOCH, 0L);
        start();
        awaitJs("didSetupEMV('true');");
        assertTrue(logged("FirebaseAnalytics", "will configure contactless"));
    }

    private static List<String> kinds(List<String> memory) {
        List<String> kinds = new ArrayList<>();
        // Keeps each memory entry up to and including its first colon, such as "group:" or "aid:".
        // An entry without a colon gives indexOf -1 and so an empty string.
        for (String entry : memory)
            kinds.add(entry.substring(0, entry.indexOf(':') + 1));
        return kinds;
    }
}
