/*
 * Checks the contactless configurators against FakeReader, a ReaderConfigurable that records each
 * set call by kind and answers with queued return and status codes. configure() builds the chosen
 * configurator from JSON made by mobileDevice() and key(), whose items are numbered from 0. Counts
 * of recorded calls therefore show how many tries each item got. The tests cover retries per item,
 * the result for an empty list, and how a failed removal affects keys and AIDs. They also cover
 * how ContactlessConfigurator skips steps the request marks done and resumes from the step that
 * failed.
 */
package com.rennonia.idtech.android.config.reader.contactless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.idtechproducts.device.ResDataStruct;
import com.rennonia.idtech.android.Logger;
import com.rennonia.idtech.android.LoggingManager;
import com.rennonia.idtech.android.config.reader.domain.CaPublicKey;
import com.rennonia.idtech.android.config.reader.domain.ConfigurationRequest;
import com.rennonia.idtech.android.config.reader.domain.ConfigurationResult;
import com.rennonia.idtech.android.config.reader.domain.IDtechContactlessGroup;
import com.rennonia.idtech.android.config.reader.domain.MobileContactlessAid;
import com.rennonia.idtech.android.config.reader.domain.MobileDeviceResponse;
import com.rennonia.idtech.android.family.ReaderConfigurable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactlessConfiguratorsTest {
    /**
     * The kinds configure() is run with; anything but group or aid falls through to the CA public
     * keys.
     */
    private static final String[] KINDS = {"group", "aid", "capk"};

    @Test
    public void eachConfiguratorTriesEachItemUntilReturnAndStatusAreZero() throws JSONException {
        for (String kind : KINDS) {
            // A zero return with a nonzero status fails, and so does the reverse; the third try succeeds
            FakeReader reader = new FakeReader().answer(0, 1).answer(1, 0);
            assertTrue(kind, configure(kind, reader, 1).isSuccess());
            assertEquals(kind, 3, reader.sets(kind));

            // The first item that fails stops the list, with the last try's return code
            reader = new FakeReader().answer(0, 4).answer(0, 4).answer(9, 4);
            ConfigurationResult result = configure(kind, reader, 2);
            assertFalse(kind, result.isSuccess());
            assertEquals(kind, Integer.valueOf(9), result.getIdTechCommandReturnCode());
            assertEquals(kind, 3, reader.sets(kind));

            // With no items nothing is set, and the result is a failure whose return code is null.
            result = configure(kind, new FakeReader(), 0);
            assertFalse(kind, result.isSuccess());
            assertNull(kind, result.getIdTechCommandReturnCode());
        }
    }

    @Test
    public void failedRemovalStopsTheKeysButNotTheAids() throws JSONException {
        FakeReader reader = new FakeReader();
        // Both remove-all calls answer 7, a nonzero code.
        reader.removeAnswer = 7;
        ConfigurationResult keys = configure("capk", reader, 2);
        assertEquals(Integer.valueOf(7), keys.getIdTechCommandReturnCode());
        // The key configurator stops at the failed removal, before any key is written.
        assertEquals(0, reader.sets("capk"));

        // The AID configurator goes on writing despite the same removal answer, so both AIDs are
        // set.
        assertTrue(configure("aid", reader, 2).isSuccess());
        assertEquals(2, reader.sets("aid"));
    }

    @Test
    public void configuratorSkipsConfiguredStepsAndReportsTheFailingOne() throws JSONException {
        ConfigurationRequest request = new ConfigurationRequest();
        request.setConfigureContactless(true);
        // Groups are marked done, so the first run starts at the AIDs.
        request.setContactlessGroupsConfigured(true);
        // Three answers with return 5 use up the three tries of aid0, so aid1 and the keys are
        // never reached.
        FakeReader reader = new FakeReader().answer(5, 0).answer(5, 0).answer(5, 0);

        new ContactlessConfigurator(reader, mobileDeviceResponse(2)).configure(request);
        assertEquals(Arrays.asList("aid", "aid", "aid"), reader.calls);
        assertEquals(Integer.valueOf(5), reader.errorCode);
        // configure() reports the failure through handleConfigurationErrors, naming the failing
        // item by its name in the JSON.
        assertEquals("Configure contactless aid aid0 failed.", reader.errorMessage);
        // The AID step stays unmarked, and that is why the second run redoes it.
        assertFalse(request.isContactlessAidsConfigured());

        // Run again, only the steps not yet done are redone
        assertTrue(new ContactlessConfigurator(reader, mobileDeviceResponse(2)).configureContactless(request).isSuccess());
        // The second run adds two AID sets and two key sets and still no group sets, because the
        // request keeps the groups marked done.
        assertEquals(Arrays.asList("aid", "aid", "aid", "aid", "aid", "capk", "capk"), reader.calls);
    }

    @Test
    public void caPublicKeyIsOrderedInTheReadersLayout() throws JSONException {
        // From key(0): RID A000000003, index 92, hash and key algorithms 01 each, and the 20-byte
        // hash. Then the exponent 03 widened to four bytes, the modulus length as two bytes (0002)
        // and the modulus C1D2, all in upper-case hex.
        assertEquals("A00000000392" + "0101" + "AB".repeat(20) + "00000003" + "0002" + "C1D2", new CaPublicKey(key(0)).getOrderedValuesForContactless());
    }

    /**
     * Builds the configurator for kind over the first items entries of mobileDevice(items) and
     * runs it once on the given reader.
     */
    private static ConfigurationResult configure(String kind, FakeReader reader, int items) throws JSONException {
        JSONObject mobileDevice = mobileDevice(items);
        Logger logger = reader.getLogger();
        if (kind.equals("group")) {
            List<IDtechContactlessGroup> groups = new ArrayList<>();
            for (int i = 0; i < items; i++)
                groups.add(new IDtechContactlessGroup(mobileDevice.getJSONArray("idtechContactlessGroups").getJSONObject(i)));
            return new ContactlessGroupConfigurator(reader, groups, logger).configure();
        } else if (kind.equals("aid")) {
            List<MobileContactlessAid> aids = new ArrayList<>();
            for (int i = 0; i < items; i++)
                aids.add(new MobileContactlessAid(mobileDevice.getJSONArray("idTechContactlessAids").getJSONObject(i)));
            return new ContactlessAidConfigurator(reader, aids, logger).configure();
        }
        List<CaPublicKey> keys = new ArrayList<>();
        for (int i = 0; i < items; i++)
            keys.add(new CaPublicKey(key(i)));
        return new ContactlessCaPublicKeysConfigurator(reader, keys, logger).configure();
    }

    private static MobileDeviceResponse mobileDeviceResponse(int items) throws JSONException {
        // Wraps the device JSON as payload.mobileDevice, the shape MobileDeviceResponse is built
        // from here.
        return new MobileDeviceResponse(new JSONObject().put("payload", new JSONObject().put("mobileDevice", mobileDevice(items))));
    }

    private static JSONObject mobileDevice(int items) throws JSONException {
        JSONArray groups = new JSONArray();
        JSONArray aids = new JSONArray();
        JSONArray keys = new JSONArray();
        // Every item gets the same configuration TLV; only names and group numbers differ, so a
        // failure is told apart by name.
        for (int i = 0; i < items; i++) {
            groups.put(new JSONObject().put("group", "" + i).put("name", "group" + i).put("configurationTlv", "FFE40100"));
            aids.put(new JSONObject().put("name", "aid" + i).put("configurationTlv", "9f0607a0000000031010"));
            keys.put(key(i));
        }
        return new JSONObject().put("idtechContactlessGroups", groups).put("idTechContactlessAids", aids).put("contactlessCaPublicKeys", keys);
    }

    private static JSONObject key(int i) throws JSONException {
        // The index is the text 9 followed by 2 + i: key(0) has 92 and key(1) has 93.
        return new JSONObject().put("name", "key" + i).put("rid", "A000000003").put("index", "9" + (2 + i))
                .put("hashAlgorithm", "01").put("keyAlgorithm", "01").put("hash", "ab".repeat(20))
                .put("exponent", "03").put("modulus", "c1d2");
    }

    /**
     * A reader that answers each set with the queued return and status codes, then with success.
     */
    private static class FakeReader implements ReaderConfigurable {
        /**
         * Queued return and status code pairs, taken oldest first by set().
         */
        private final Deque<int[]> answers = new ArrayDeque<>();
        /**
         * The kind of each set call in the order made; removals and retrievals are not recorded.
         */
        private final List<String> calls = new ArrayList<>();
        /**
         * Returned by both remove-all calls; 0 unless a test sets it.
         */
        private int removeAnswer;
        /**
         * The last values passed to handleConfigurationErrors; they stay null until a configurator
         * reports an error.
         */
        private Integer errorCode;
        private String errorMessage;

        /**
         * Queues one answer and returns this so answers can be chained.
         */
        FakeReader answer(int returnCode, int statusCode) {
            answers.add(new int[]{returnCode, statusCode});
            return this;
        }

        int sets(String kind) {
            int sets = 0;
            for (String call : calls)
                if (call.equals(kind))
                    sets++;
            return sets;
        }

        private int set(String kind, ResDataStruct cResp) {
            calls.add(kind);
            // An empty queue means success, so a reader built without answers succeeds on every
            // set.
            int[] answer = answers.isEmpty() ? new int[]{0, 0} : answers.poll();
            // The status code goes into the response and the return code is returned, so a try can
            // fail through either one.
            cResp.statusCode = answer[1];
            return answer[0];
        }

        @Override
        public int ctls_setConfigurationGroup(byte[] Group_id_data, ResDataStruct cResp) {
            return set("group", cResp);
        }

        @Override
        public int ctls_removeAllApplicationData() {
            return removeAnswer;
        }

        @Override
        public int ctls_setApplicationData(byte[] Application_data, ResDataStruct cResp) {
            return set("aid", cResp);
        }

        @Override
        public int ctls_removeAllCAPK() {
            return removeAnswer;
        }

        @Override
        public int ctls_retrieveCAPK(byte[] CAPK, ResDataStruct cResp) {
            // Retrievals answer 0 and leave cResp as it is.
            return 0;
        }

        @Override
        public int ctls_setCAPK(byte[] CAPK, ResDataStruct cResp) {
            return set("capk", cResp);
        }

        @Override
        public int ctls_retrieveCAPKList(ResDataStruct cResp) {
            return 0;
        }

        @Override
        public Logger getLogger() {
            // A fresh Logger on each call.
            return new Logger();
        }

        @Override
        public LoggingManager getLoggingManager() {
            return new LoggingManager(null, false);
        }

        @Override
        public void handleConfigurationErrors(Integer idTechCommandReturnCode, String message) {
            // Only the last error is kept; each report overwrites the one before.
            errorCode = idTechCommandReturnCode;
            errorMessage = message;
        }
    }
}
