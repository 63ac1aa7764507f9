/*
 * Robolectric tests that drive the static Selrotia API against a local EventCollector and check
 * either what reached the collector or what is still queued in RequestStore. Tests with a 5-second
 * interval poll the collector; those with 600 seconds never reach a flush, so they count stored
 * rows instead. Every start goes through the start helper, which records the time that tearDown
 * waits on before stopping Selrotia and closing the database and the collector.
 */
package com.selrotia.androidsdk;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.selrotia.collector.EventCollector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelrotiaTest {
    private Application app;
    private EventCollector collector;
    private long lastStart;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh collector on a free port for each test.
        collector = new EventCollector(0);
    }

    @After
    public void tearDown() throws Exception {
        // Lets the delayed add events of the last start run before the next test starts Selrotia.
        Thread.sleep(Math.max(0, lastStart + 5500 - System.currentTimeMillis()));
        Selrotia.stop(app);
        RequestStore.getInstance(app).close();
        collector.stop();
    }

    private SelrotiaConfig config(int flushIntervalSeconds) {
        SelrotiaConfig config = new SelrotiaConfig(new SelrotiaEnvironment(collector.getEndpoint()));
        config.flushIntervalSeconds = flushIntervalSeconds;
        return config;
    }

    private Selrotia start(String applicationId, SelrotiaConfig config) throws SelrotiaException {
        // Set before start is called, so a start that throws still counts.
        lastStart = System.currentTimeMillis();
        return Selrotia.start(app, "tracker", applicationId, "sender", config);
    }

    private void runRegistrationService() {
        // Takes the next service intent Robolectric recorded from startService, so each call uses
        // up one request.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(SelrotiaRegistrationIntentService.class, intent).create().handleIntent();
    }

    /**
     * fields are name/value pairs, and the type and every pair must match. Values are compared as
     * strings, so an expected "2" matches the number 2, and an expected null matches a field that
     * is absent or JSON null.
     */
    private static boolean matches(JSONObject event, String type, String... fields) {
        JSONObject data = event.optJSONObject("data");
        boolean matches = type.equals(event.optString("type"));
        for (int i = 0; i < fields.length; i += 2) {
            matches &= String.valueOf(fields[i + 1]).equals(String.valueOf(data.opt(fields[i])));
        }
        return matches;
    }

    /**
     * Scans every received event each round, for up to 40 rounds of 500 ms (about 20 s), and
     * returns the data of the first match; since the whole list is scanned, successive calls do
     * not check arrival order.
     */
    private JSONObject awaitEvent(String type, String... fields) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            for (JSONObject event : collector.getEvents()) {
                if (matches(event, type, fields)) {
                    return event.optJSONObject("data");
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no " + type + " event with " + String.join(", ", fields) + " in " + collector.getEvents());
    }

    /**
     * Applies matches to each stored body parsed as JSON, counting rows not yet sent.
     */
    private int queued(String type, String... fields) throws Exception {
        int count = 0;
        for (RequestStore.Request request : RequestStore.getInstance(app).getRequests()) {
            count += matches(new JSONObject(request.body), type, fields) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startRefusesBadArgumentsAndKeepsIdsAcrossRestart() throws Exception {
        SelrotiaConfig good = config(5);
        // Each row breaks one rule: an empty tracker ID, a null application ID, an empty sender
        // ID, a null config or a 4-second interval; after each refusal, Selrotia must stay
        // stopped.
        Object[][] refused = {
                {"", "app", "sender", good}, {"tracker", null, "sender", good}, {"tracker", "app", "", good},
                {"tracker", "app", "sender", null}, {"tracker", "app", "sender", config(4)}};
        for (Object[] arguments : refused) {
            try {
                Selrotia.start(app, (String) arguments[0], (String) arguments[1], (String) arguments[2], (SelrotiaConfig) arguments[3]);
                fail("started with " + java.util.Arrays.toString(arguments));
            } catch (SelrotiaException expected) {
                assertFalse(Selrotia.isStarted());
            }
        }
        // buildJSONEvent is called directly, only to read the vuid and installation_id, which must
        // come back the same after stop and start.
        JSONObject first = start("app", good).buildJSONEvent(SelrotiaProductEvent.createDetail("p"));
        assertTrue(Selrotia.isStarted());
        try {
            start("app", good);
            fail("started twice");
        } catch (SelrotiaException expected) {
        }
        Selrotia.stop(app);
        JSONObject second = start("app", good).buildJSONEvent(SelrotiaProductEvent.createDetail("p"));
        assertEquals(first.getJSONObject("data").getString("vuid"), second.getJSONObject("data").getString("vuid"));
        assertEquals(first.getJSONObject("data").getString("installation_id"), second.getJSONObject("data").getString("installation_id"));
    }

    @Test
    public void applicationIdChangeRemovesTokenUnderOldId() throws Exception {
        // Token t1 is saved under application a1 and customer c1; after two restarts, the second
        // under a2, exactly one remove of t1 tagged with a1 and c1 must be queued.
        start("a1", config(600)).setPreference(Selrotia.SELROTIA_REGISTERED_TOKEN_KEY, "t1");
        Selrotia.setCustomerId("c1");
        Selrotia.stop(app);
        start("a1", config(600));
        Selrotia.stop(app);
        start("a2", config(600));
        assertEquals(1, queued("push_token", "action", "remove", "token", "t1", "token_app_id", "a1", "customer_id", "c1"));
    }

    @Test
    public void registrationServiceSendsTokenForCustomer() throws Exception {
        Selrotia selrotia = start("app", config(5));
        Selrotia.setCustomerId("c1");
        // The saved preference then holds the token the service registered; changing the customer
        // must move it from c1 to c2.
        runRegistrationService();
        String token = selrotia.getPreference(Selrotia.SELROTIA_REGISTERED_TOKEN_KEY);
        awaitEvent("push_token", "action", "add", "token", token, "customer_id", "c1");
        Selrotia.setCustomerId("c2");
        awaitEvent("push_token", "action", "remove", "token", token, "customer_id", "c1");
        awaitEvent("push_token", "action", "add", "token", token, "customer_id", "c2");
    }

    @Test
    public void setCustomerIdMovesEventsAndSurvivesRestart() throws Exception {
        start("app", config(5));
        Selrotia.setAdvertisingId("ad1");
        Selrotia.setCustomerId("c1");
        Selrotia.setCustomerId("c2");
        // The advertising ID follows the customer: moving from anonymous to c1 keeps the vuid, and
        // moving from c1 to c2 gets a new one.
        String anonymousVuid = awaitEvent("advertising_id", "action", "add", "customer_id", null).getString("vuid");
        awaitEvent("advertising_id", "action", "remove", "customer_id", null);
        awaitEvent("advertising_id", "action", "add", "customer_id", "c1", "vuid", anonymousVuid);
        awaitEvent("advertising_id", "action", "remove", "customer_id", "c1", "vuid", anonymousVuid);
        assertNotEquals(anonymousVuid, awaitEvent("advertising_id", "action", "add", "customer_id", "c2").getString("vuid"));

        Selrotia.stop(app);
        // After the restart, customer c2 is still set and stamped on new events.
        start("app", config(5));
        Selrotia.sendDetail("p1");
        awaitEvent("detail", "product_id", "p1", "customer_id", "c2");
    }

    @Test
    public void anonymizeMovesEventsToNewVuid() throws Exception {
        Selrotia selrotia = start("app", config(5));
        selrotia.setPreference(Selrotia.SELROTIA_REGISTERED_TOKEN_KEY, "t1");
        Selrotia.setCustomerId("c1");
        Selrotia.setAdvertisingId("ad1");
        // anonymize removes the token and the advertising ID under c1, re-adds the advertising ID
        // anonymously with a new vuid, and clears the stored customer ID.
        Selrotia.anonymize();
        String vuid = awaitEvent("push_token", "action", "remove", "token", "t1", "customer_id", "c1").getString("vuid");
        awaitEvent("advertising_id", "action", "remove", "advertising_id", "ad1", "customer_id", "c1", "vuid", vuid);
        assertNotEquals(vuid, awaitEvent("advertising_id", "action", "add", "advertising_id", "ad1", "customer_id", null).getString("vuid"));
        assertNull(selrotia.getPreference("customerId"));
    }

    @Test
    public void setAdvertisingIdStoresAndReplacesIt() throws Exception {
        Selrotia selrotia = start("app", config(5));
        Selrotia.setAdvertisingId("ad1");
        // Each change removes the previous ID and adds the new one; null removes it and clears the
        // preference.
        Selrotia.setAdvertisingId("ad2");
        assertEquals("ad2", selrotia.getPreference("advertisingId"));
        Selrotia.setAdvertisingId(null);
        assertNull(selrotia.getPreference("advertisingId"));
        awaitEvent("advertising_id", "action", "add", "advertising_id", "ad1");
        awaitEvent("advertising_id", "action", "remove", "advertising_id", "ad1");
        awaitEvent("advertising_id", "action", "add", "advertising_id", "ad2");
        awaitEvent("advertising_id", "action", "remove", "advertising_id", "ad2");
    }

    @Test
    public void productEventsReachServerWithCommonFields() throws Exception {
        start("app", config(5));
        Selrotia.setCustomerId("c1");
        Selrotia.sendDetail("p1");
        Selrotia.sendAddToCart("p2", 2);
        Selrotia.sendRemoveFromCart("p3", 1);
        // Besides product_id, the app, platform, SDK version and installation ID fields and the
        // vuid and ts keys come from the SDK, not from SelrotiaProductEvent.
        JSONObject detail = awaitEvent("detail", "product_id", "p1", "customer_id", "c1", "app_id", "app", "platform", "android",
                "selrotia_mobile_sdk_version", "2.1.0", "installation_id", Selrotia.InstallationId.id(app));
        assertTrue(detail.has("vuid") && detail.has("ts"));
        awaitEvent("add_to_cart", "product_id", "p2", "quantity", "2");
        awaitEvent("remove_from_cart", "product_id", "p3", "quantity", "1");
    }

    @Test
    public void pushOpenedSendsMetadata() throws Exception {
        start("app", config(5));
        Bundle data = new Bundle();
        // The z_pm string is what becomes push_metadata.
        data.putString("z_pm", "campaign-1");
        Selrotia.pushOpened(data);
        awaitEvent("push_open", "push_metadata", "campaign-1");
    }

    @Test
    public void callsThatChangeNothingQueueNothing() throws Exception {
        start("app", config(600));
        Selrotia.setCustomerId(null);
        Selrotia.setAdvertisingId(null);
        Selrotia.setAdvertisingId("ad1");
        Selrotia.setAdvertisingId("ad1");
        Selrotia.setCustomerId("c1");
        Selrotia.setCustomerId("c1");
        Bundle wrongType = new Bundle();
        wrongType.putInt("z_pm", 1);
        Selrotia.pushOpened(null);
        Selrotia.pushOpened(new Bundle());
        Selrotia.pushOpened(wrongType);
        // The three expected rows come from the first setAdvertisingId("ad1") and the first
        // setCustomerId("c1"); repeats, nulls and bundles without a string z_pm must add none.
        assertEquals(3, RequestStore.getInstance(app).getRequests().size());
    }

    @Test
    public void tokenEventsFollowTokenRules() throws Exception {
        SelrotiaConfig unmanaged = config(600);
        unmanaged.managePushTokens = false;
        // Three phases share the token t1 saved here. With managePushTokens off, no push_token
        // event is queued; with defaults, the token moves to c1 and out again on anonymize but is
        // never sent anonymously; with collectTokenWhenAnonymous, the registration service
        // replaces t1 anonymously.
        start("app", unmanaged).setPreference(Selrotia.SELROTIA_REGISTERED_TOKEN_KEY, "t1");
        Selrotia.setCustomerId("c1");
        Selrotia.anonymize();
        assertEquals(0, queued("push_token"));
        Selrotia.stop(app);

        start("app", config(600));
        Selrotia.setCustomerId("c1");
        Selrotia.anonymize();
        assertEquals(1, queued("push_token", "action", "add", "customer_id", "c1"));
        assertEquals(1, queued("push_token", "action", "remove", "customer_id", "c1"));
        assertEquals(0, queued("push_token", "customer_id", null));
        Selrotia.stop(app);

        SelrotiaConfig anonymous = config(600);
        anonymous.collectTokenWhenAnonymous = true;
        start("app", anonymous);
        runRegistrationService();
        // The second run gets the same token, finds it saved and queues nothing, so each count
        // stays at 1.
        runRegistrationService();
        assertEquals(1, queued("push_token", "action", "remove", "token", "t1", "customer_id", null));
        assertEquals(1, queued("push_token", "action", "add", "customer_id", null));
    }

    @Test
    public void failedSendIsKeptAndSentLaterInOrder() throws Exception {
        int port = collector.getPort();
        // Stopping frees the port so sends fail; the new collector reuses it, and the stored
        // endpoint, port included, reaches it.
        collector.stop();
        start("app", config(5));
        Selrotia.sendDetail("p1");
        Selrotia.sendDetail("p2");
        // 6.5 s passes the first flush at 5 s, whose failed POSTs must leave both rows stored.
        Thread.sleep(6500);
        assertEquals(2, RequestStore.getInstance(app).getRequests().size());

        collector = new EventCollector(port);
        awaitEvent("detail", "product_id", "p2");
        List<String> products = new ArrayList<>();
        for (JSONObject event : collector.getEvents()) {
            products.add(event.getJSONObject("data").getString("product_id"));
        }
        // Both arrive only once the collector is back, oldest first, and the store ends empty.
        assertEquals(List.of("p1", "p2"), products);
        assertEquals(0, RequestStore.getInstance(app).getRequests().size());
    }
}
