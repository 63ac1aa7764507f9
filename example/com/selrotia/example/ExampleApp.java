/*
 * Drives the SDK as an app would: starts it against a local event collector, sets a customer,
 * sends a product detail and an add-to-cart event, runs the push registration service by hand,
 * then waits for events to arrive and prints them.
 */
package com.selrotia.example;

import android.app.Application;
import android.content.Intent;

import com.selrotia.androidsdk.Selrotia;
import com.selrotia.androidsdk.SelrotiaConfig;
import com.selrotia.androidsdk.SelrotiaEnvironment;
import com.selrotia.androidsdk.SelrotiaRegistrationIntentService;
import com.selrotia.collector.EventCollector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

// An app's use of the SDK, run under Robolectric against the event collector from stubs/.
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        EventCollector collector = new EventCollector(0);
        Application application = RuntimeEnvironment.getApplication();

        SelrotiaConfig config = new SelrotiaConfig(new SelrotiaEnvironment(collector.getEndpoint()));
        // Five seconds gives a flush timer with a 5000 ms first delay and period, so the first
        // POSTs go out about 5 s after start.
        config.flushIntervalSeconds = 5;
        Selrotia.start(application, "example-tracker", "example-app", "example-sender", config);
        Selrotia.setCustomerId("customer-42");
        Selrotia.sendDetail("product-7");
        Selrotia.sendAddToCart("product-7", 2);

        // The host's part: Android would run the registration service that start() asked for.
        Intent intent = shadowOf(application).getNextStartedService();
        // handleIntent runs onHandleIntent on this thread, so the token events are queued before
        // the wait below begins.
        Robolectric.buildIntentService(SelrotiaRegistrationIntentService.class, intent).create().handleIntent();

        // Polls every 500 ms for at most 30 rounds, about 15 s, and stops early once four events
        // have arrived.
        for (int i = 0; i < 30 && collector.getEvents().size() < 4; i++) {
            Thread.sleep(500);
        }
        System.out.println("The collector received " + collector.getEvents().size() + " events:");
        for (JSONObject event : collector.getEvents()) {
            System.out.println("  " + event);
        }
        collector.stop();
    }
}
