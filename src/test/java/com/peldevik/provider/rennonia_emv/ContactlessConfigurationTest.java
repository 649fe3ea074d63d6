package com.peldevik.provider.rennonia_emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.idtechproducts.device.SimulatedReader;
import com.peldevik.provider.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactlessConfigurationTest extends AppTestBase {

    @Test
    public void unconfiguredReaderIsConfiguredAtTheNextConnection() {
        autoPairUnconfiguredReader();
        reconnect();
        idle();
        await("connection", () -> count("SCa", "appEvent: didSetupEMV('true');") == 2);

        assertEquals(Arrays.asList("group:", "aid:", "aid:", "capk:", "capk:"), kinds(reader.getMemory()));
        assertEquals(0, activity.getRennoniaDeviceFacade().getCardReaderService().getDevice().isContactlessConfigured());
        assertTrue(reader.isContactlessEnabled());
        assertTrue(logged("FirebaseAnalytics", "contactless configured"));
    }

    @Test
    public void refusedAidStopsTheConfiguration() {
        autoPairUnconfiguredReader();
        reconnect();
        reader.refuseApplicationData(0x0A);
        idle();
        await("connection", () -> count("SCa", "appEvent: didSetupEMV('true');") == 2);

        assertEquals(Arrays.asList("group:"), kinds(reader.getMemory()));
        assertTrue(logged("SCa", "handleConfigurationErrors: 10 Configure contactless aid Visa failed."));
        assertTrue(logged("SCa", "feedback: Configuring Contactless Application Ids failed"));
        assertFalse(reader.isContactlessEnabled());
    }

    /**
     * An auto-paired reader without the configured keys: the facade schedules their configuration.
     */
    private void autoPairUnconfiguredReader() {
        storeKeysAndNumber();
        start();
        awaitJs("didSetupEMV('true');");
        assertTrue(logged("FirebaseAnalytics", "will configure contactless"));
        assertTrue(reader.getMemory().isEmpty());
    }

    /**
     * The reader goes out of range and comes back; auto-pairing connects it when the main looper
     * runs.
     */
    private void reconnect() {
        reader.switchOff();
        reader = SimulatedReader.switchOn(SERIAL_NUMBER, FIRMWARE);
    }

    private static List<String> kinds(List<String> memory) {
        List<String> kinds = new ArrayList<>();
        for (String entry : memory)
            kinds.add(entry.substring(0, entry.indexOf(':') + 1));
        return kinds;
    }
}
