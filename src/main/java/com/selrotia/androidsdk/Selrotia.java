package com.selrotia.androidsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Selrotia {
    private static final String TAG = "Selrotia";
    private static final String SELROTIA_APPLICATION_ID_KEY = "applicationId";
    private static final String SELROTIA_CUSTOMER_ID_KEY = "customerId";
    private static final String SELROTIA_ADVERTISING_ID_KEY = "advertisingId";
    private static final String SELROTIA_VUID_KEY = "vuid";
    static final String SELROTIA_REGISTERED_TOKEN_KEY = "registeredToken";

    private final String senderId;
    private final Context context;
    private final String trackerId;
    private final String applicationId;
    private final SelrotiaConfig config;
    private final RequestStore requestStore;

    private static boolean isStarted = false;
    private static Selrotia INSTANCE = null;

    private String customerId;
    private String advertisingId;
    private String vuid;
    private String installationId;

    private Selrotia(Context context, String trackerId, String applicationId, String senderId, SelrotiaConfig config) {
        this.context = context;
        this.trackerId = trackerId;
        this.applicationId = applicationId;
        this.senderId = senderId;
        this.config = new SelrotiaConfig(config);
        this.requestStore = RequestStore.getInstance(context);
        this.customerId = getPreference(SELROTIA_CUSTOMER_ID_KEY);
        this.advertisingId = getPreference(SELROTIA_ADVERTISING_ID_KEY);

        // The first start with no stored VUID generates one and persists it. Later starts reuse it
        // until it is regenerated.
        vuid = getPreference(SELROTIA_VUID_KEY);
        if (vuid == null) {
            regenerateVuid();
        }
    }

    // Constructor only for testing; takes no context and uses the test environment.
    private Selrotia(String trackerId, String applicationId, String senderId, String customerId, String advertisingId) {
        this.context = null;
        this.installationId = "TESTING_INSTALLATION_ID";
        this.trackerId = trackerId;
        this.applicationId = applicationId;
        this.senderId = senderId;
        this.config = new SelrotiaConfig(SelrotiaEnvironment.TEST);
        this.customerId = customerId;
        this.advertisingId = advertisingId;
        this.requestStore = null;
    }

    synchronized static Selrotia getInstance() throws SelrotiaException {
        throwIfNotStarted();
        return INSTANCE;
    }

    public synchronized static Selrotia start(Context context, String trackerId, String applicationId, String senderId, SelrotiaConfig config) throws SelrotiaException {
        Log.i(TAG, "starting Selrotia");
        if (isStarted) {
            throw new SelrotiaException("Selrotia has already been started");
        }
        if (trackerId == null || trackerId.isEmpty()) {
            throw new SelrotiaException("empty tracker ID provided");
        }
        if (applicationId == null || applicationId.isEmpty()) {
            throw new SelrotiaException("empty application ID provided");
        }
        if (senderId == null || senderId.isEmpty()) {
            throw new SelrotiaException("empty GCM sender ID provided");
        }
        if (config == null) {
            throw new SelrotiaException("missing configuration");
        }
        // The minimum is 5 seconds. For example, 4 is rejected and 5 is accepted.
        if (config.flushIntervalSeconds < 5) {
            throw new SelrotiaException("flush interval must be at least 5 seconds");
        }
        // isStarted and INSTANCE must both be set before updateCustomerAfterStartup runs, because
        // the token senders it calls go through getInstance() and would throw otherwise.
        isStarted = true;
        INSTANCE = new Selrotia(context, trackerId, applicationId, senderId, config);
        try {
            INSTANCE.setInstallationId(InstallationId.id(context));
        } catch (IOException e) {
            throw new SelrotiaException("failed to get installation id");
        }
        INSTANCE.updateCustomerAfterStartup();

        InstanceID.getInstance(context);
        if (checkPlayServices(context)) {
            Log.d(TAG, "starting registration intent service to register with GCM");
            context.startService(new Intent(context, SelrotiaRegistrationIntentService.class));
        }
        HttpRequestFlusher.getInstance(context).start();
        return INSTANCE;
    }

    /**
     * Calling this when not started is a no-op. Stored preferences and the installation file are
     * kept.
     */
    synchronized static void stop(Context context) {
        if (isStarted) {
            HttpRequestFlusher.getInstance(context).stop();
            context.stopService(new Intent(context, SelrotiaRegistrationIntentService.class));
            INSTANCE = null;
            isStarted = false;
        }
    }

    private void regenerateVuid() {
        vuid = UUID.randomUUID().toString();
        setPreference(SELROTIA_VUID_KEY, vuid);
    }

    public static boolean isStarted() {
        return isStarted;
    }

    /**
     * Stop tracking the current user as a customer.
     * <p/>
     * Sends the token removal and advertising ID removal events. Also removes the customer ID and regenerates
     * the VUID. The token and advertising ID are then added as anonymous (VUID-only) customers.
     *
     * @throws SelrotiaException If Selrotia has not been started.
     */
    public synchronized static void anonymize() throws SelrotiaException {
        // The remove events must go out while the old customer ID and VUID are still set.
        // Advertising ID events carry no customer ID of their own, so buildJSONEvent fills it in
        // from the current customerId and vuid at send time. The add events after the reset then
        // attach to the new anonymous VUID.
        throwIfNotStarted();
        Selrotia instance = Selrotia.getInstance();

        String deviceToken = instance.getPreference(SELROTIA_REGISTERED_TOKEN_KEY);
        String oldCustomerId = instance.customerId;
        sendRemoveTokenEvent(deviceToken, oldCustomerId);
        sendRemoveAdvertisingIdEvent(instance.advertisingId);
        instance.customerId = null;
        instance.regenerateVuid();
        sendAddTokenEvent(deviceToken, null);
        sendAddAdvertisingIdEvent(instance.advertisingId);
        // The stored customer ID is removed only if there was one. The in-memory ID is cleared
        // unconditionally above.
        if (oldCustomerId != null) {
            Log.d(TAG, "removing customer ID " + oldCustomerId + " from local storage");
            instance.setPreference(SELROTIA_CUSTOMER_ID_KEY, null);
        }
    }

    /**
     * Attach future events to this customer ID.
     * <p/>
     * This will cause the pending token and advertising ID to be removed from the old customer ID (null
     * in the case that the previous customer ID was null), then set to the new customer ID. The VUID is
     * regenerated when the previous customer ID was non-null.
     * <p/>
     * This method is a no-op if the provided customer ID matches the existing one.
     *
     * @param customerId The unique identifier used by the Selrotia database for this customer.
     * @throws SelrotiaException If Selrotia has not been started.
     */
    public synchronized static void setCustomerId(String customerId) throws SelrotiaException {
        throwIfNotStarted();
        Selrotia instance = Selrotia.getInstance();

        String deviceToken = instance.getPreference(SELROTIA_REGISTERED_TOKEN_KEY);
        String oldCustomerId = instance.customerId;
        // This is a null-aware equality check. Null to null and an unchanged ID both return before
        // any event is sent.
        if ((customerId == null && oldCustomerId == null) || (customerId != null && customerId.equals(oldCustomerId))) {
            Log.d(TAG, "setting customer ID to " + customerId + " is a no-op; it's already set");
            return;
        }

        sendRemoveTokenEvent(deviceToken, oldCustomerId);
        sendRemoveAdvertisingIdEvent(instance.advertisingId);
        instance.customerId = customerId;
        // The VUID is regenerated only when leaving a known customer. Going from anonymous to a
        // customer keeps the VUID, so earlier anonymous events stay linked to it.
        if (oldCustomerId != null) {
            instance.regenerateVuid();
        }

        sendAddTokenEvent(deviceToken, customerId);
        sendAddAdvertisingIdEvent(instance.advertisingId);
        // The customer ID is stored, so a restart reads it back; clearing to null removes it.
        Log.d(TAG, "storing customer ID " + customerId + " in local storage");
        instance.setPreference(SELROTIA_CUSTOMER_ID_KEY, customerId);
    }

    /**
     * Store and send the advertising ID to Selrotia.
     *
     * @param advertisingId The advertising id
     * @throws SelrotiaException If Selrotia has not been started.
     */
    public synchronized static void setAdvertisingId(String advertisingId) throws SelrotiaException {
        throwIfNotStarted();
        Selrotia instance = Selrotia.getInstance();

        String oldAdvertisingId = instance.advertisingId;
        instance.advertisingId = advertisingId;

        // There are three cases. Clearing a stored ID removes it. A new ID removes the old one
        // (skipped if null) and adds the new one. An unchanged ID does nothing.
        if (advertisingId == null) {
            if (oldAdvertisingId != null) {
                instance.setPreference(SELROTIA_ADVERTISING_ID_KEY, null);
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "removing advertising ID " + oldAdvertisingId + " from local storage");
                }
                sendRemoveAdvertisingIdEvent(oldAdvertisingId);
            }
        } else if (!advertisingId.equals(oldAdvertisingId)) {
            instance.setPreference(SELROTIA_ADVERTISING_ID_KEY, advertisingId);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "storing advertising ID " + advertisingId + " in local storage");
            }
            sendRemoveAdvertisingIdEvent(oldAdvertisingId);
            sendAddAdvertisingIdEvent(advertisingId);
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "setting advertising ID to " + advertisingId + " is a no-op; it's already set");
            }
        }
    }

    static void sendAddTokenEvent(String token, String customerId, String applicationId) throws SelrotiaException {
        if (getInstance().getConfig().managePushTokens) {
            // Nothing is sent for a null token. An anonymous (null customer) token is sent only
            // when collectTokenWhenAnonymous is set. The same rule gates removal, so toggling the
            // flag can leave an anonymous add without a matching remove.
            if (token != null && (getInstance().getConfig().collectTokenWhenAnonymous || customerId != null)) {
                Log.d(TAG, "sending add token event " + token);
                SelrotiaEvent addTokenPushEvent = new SelrotiaPushEvent(SelrotiaPushEvent.Action.ADD, applicationId, token);
                addTokenPushEvent.customerId(customerId);
                Selrotia.sendEvent(addTokenPushEvent);
            }
        }
    }

    static void sendAddTokenEvent(String token, String customerId) throws SelrotiaException {
        sendAddTokenEvent(token, customerId, getInstance().applicationId);
    }

    static void sendRemoveTokenEvent(String token, String customerId, String applicationId) throws SelrotiaException {
        if (getInstance().getConfig().managePushTokens) {
            if (token != null && (getInstance().getConfig().collectTokenWhenAnonymous || customerId != null)) {
                Log.d(TAG, "sending remove token event (customer ID: " + customerId + ", token: " + token + ", app ID: " + applicationId + ")");
                SelrotiaEvent removeTokenPushEvent = new SelrotiaPushEvent(SelrotiaPushEvent.Action.REMOVE, applicationId, token);
                removeTokenPushEvent.customerId(customerId);
                Selrotia.sendEvent(removeTokenPushEvent);
            }
        }
    }

    static void sendRemoveTokenEvent(String token, String customerId) throws SelrotiaException {
        sendRemoveTokenEvent(token, customerId, getInstance().applicationId);
    }

    private static void sendAddAdvertisingIdEvent(String advertisingId) throws SelrotiaException {
        if (advertisingId != null) {
            Selrotia.sendEvent(new SelrotiaAdvertisingIdManagement(SelrotiaAdvertisingIdManagement.Action.ADD, advertisingId));
        }
    }

    private static void sendRemoveAdvertisingIdEvent(String advertisingId) throws SelrotiaException {
        if (advertisingId != null) {
            Selrotia.sendEvent(new SelrotiaAdvertisingIdManagement(SelrotiaAdvertisingIdManagement.Action.REMOVE, advertisingId));
        }
    }

    public static void sendAddToCart(String productId, int quantity) throws SelrotiaException {
        Selrotia.sendEvent(SelrotiaProductEvent.createAddToCart(productId, quantity));
    }

    public static void sendDetail(String productId) throws SelrotiaException {
        Selrotia.sendEvent(SelrotiaProductEvent.createDetail(productId));
    }

    public static void sendRemoveFromCart(String productId, int quantity) throws SelrotiaException {
        Selrotia.sendEvent(SelrotiaProductEvent.createRemoveFromCart(productId, quantity));
    }

    /**
     * getInstance() throws SelrotiaException outside the try, so calling this before start()
     * propagates. A failure to queue the request is only logged, and the event is dropped.
     */
    public static void sendEvent(SelrotiaEvent event) throws SelrotiaException {
        // Printing to log is costly, so only printing the entire event if we are log level == DEBUG
        JSONObject jsonEvent = getInstance().buildJSONEvent(event);
        try {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "sending event: " + jsonEvent.toString());
            }
            getInstance().requestStore.saveRequest(Selrotia.getFullEndpoint(), jsonEvent.toString());
        } catch (SelrotiaException e) {
            Log.e(TAG, "failed to queue message " + event.toString() + " with " + e.getLocalizedMessage());
        }
    }

    /**
     * This mutates the passed event by adding the platform, version, ts, app_id, installation_id,
     * vuid and possibly customer_id fields. A JSONException is only printed, so the returned object
     * may lack "type" or "data".
     */
    JSONObject buildJSONEvent(SelrotiaEvent event) {
        event.addField("platform", "android");
        event.addField("selrotia_mobile_sdk_version", "2.1.0");
        // The timestamp is in whole seconds. For example, 12345678 ms becomes 12345.
        event.addField("ts", System.currentTimeMillis() / 1000);
        event.addField("app_id", applicationId);
        event.addField("installation_id", installationId);
        // An ID already on the event, such as the one token events set explicitly, wins over the
        // current customerId. The vuid, by contrast, is always overwritten.
        if (!event.getFields().containsKey("customer_id")) {
            event.customerId(customerId);
        }
        event.addField("vuid", vuid);
        JSONObject jsonEventRequest = new JSONObject();
        try {
            jsonEventRequest.put("type", event.eventType());
            jsonEventRequest.put("data", new JSONObject(event.getFields()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonEventRequest;
    }

    String getCustomerId() {
        return customerId;
    }

    String getTrackerId() {
        return trackerId;
    }

    String getApplicationId() {
        return applicationId;
    }

    String getSenderId() {
        return senderId;
    }

    SelrotiaConfig getConfig() {
        return config;
    }

    private void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    // If the application ID changed since the last start, remove the registered token
    // from the previous application ID, then remember the current one.
    private void updateCustomerAfterStartup() {
        // On the first start no app ID is stored, so nothing is removed. On a change, the token is
        // removed under the old app ID with the current customerId.
        String oldApplicationId = getPreference(SELROTIA_APPLICATION_ID_KEY);
        if (oldApplicationId != null && !oldApplicationId.equals(applicationId)) {
            Log.w(TAG, "app ID changed: " + oldApplicationId + " to " + applicationId);
            try {
                sendRemoveTokenEvent(getPreference(SELROTIA_REGISTERED_TOKEN_KEY), customerId, oldApplicationId);
            } catch (SelrotiaException e) {
                Log.e(TAG, "error while clearing token for old app ID", e);
            }
        }
        setPreference(SELROTIA_APPLICATION_ID_KEY, applicationId);

        // Send delayed ADD events so the stored token and advertising ID are registered.
        Timer timer = new Timer();
        // The task runs on the Timer's own thread after 5000 ms, outside the class lock. It reads
        // customerId, advertisingId and the stored token when it runs, so changes made in those 5
        // seconds are what gets sent. If stop() has run by then, getInstance() throws and the
        // SelrotiaException is only logged.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                String registeredToken = getPreference(SELROTIA_REGISTERED_TOKEN_KEY);
                try {
                    sendAddTokenEvent(registeredToken, customerId);
                    sendAddAdvertisingIdEvent(advertisingId);
                } catch (SelrotiaException e) {
                    Log.w(TAG, e.getMessage());
                }
            }
        }, 5000);
    }

    String getPreference(String name) {
        // Keys share the app's default SharedPreferences, so they are prefixed. For example,
        // "vuid" becomes "selrotia_vuid". apply() writes asynchronously, but later reads in this
        // process see the new value.
        name = String.format("selrotia_%s", name);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(name, null);
    }

    void setPreference(String name, String value) {
        name = String.format("selrotia_%s", name);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (value == null) {
            prefs.edit().remove(name).apply();
        } else {
            prefs.edit().putString(name, value).apply();
        }
    }

    public static synchronized void pushOpened(Bundle data) throws SelrotiaException {
        if (data == null || !data.containsKey("z_pm")) {
            Log.d(TAG, "not sending open for notification that is missing z_pm");
            return;
        }

        String pushMetadata = data.getString("z_pm");
        // Bundle.getString returns null when the value under "z_pm" is not a String, as well as
        // when it is null.
        if (pushMetadata == null) {
            Log.w(TAG, "not sending open for notification with null or wrongly typed push_metadata");
            return;
        }

        Log.i(TAG, "sending push open event");
        Selrotia.sendEvent(new SelrotiaPushEvent(pushMetadata));
    }

    private static boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        return resultCode == ConnectionResult.SUCCESS;
    }

    private static void throwIfNotStarted() throws SelrotiaException {
        if (!isStarted) {
            throw new SelrotiaException("Selrotia not started");
        }
    }

    /**
     * The environment endpoint is concatenated with "events" with no separator added.
     */
    private static String getFullEndpoint() throws SelrotiaException {
        return Selrotia.getInstance().getConfig().environment.getApiEndpoint() + "events";
    }

    // Persists a random installation ID in a file in the app's files directory.
    static class InstallationId {
        private static final String INSTALLATION_FILE_NAME = "SELROTIA_ANDROID_SDK";

        /**
         * The file is created once with a random UUID and reread on later starts, so the ID
         * survives restarts until the app's files are deleted.
         */
        synchronized static String id(Context context) throws IOException {
            File installation = new File(context.getFilesDir(), INSTALLATION_FILE_NAME);
            String sID;
            if (!installation.exists()) {
                sID = writeInstallationFile(installation);
            } else {
                sID = readInstallationFile(installation);
            }
            return sID;
        }

        private static String readInstallationFile(File installation)
                throws IOException {
            RandomAccessFile f = new RandomAccessFile(installation, "r");
            try {
                // The whole file is read as one string, using the same default charset that
                // writeInstallationFile uses. A UUID string is ASCII, so the round trip returns
                // the same text.
                byte[] bytes = new byte[(int) f.length()];
                f.readFully(bytes);
                return new String(bytes);
            } finally {
                f.close();
            }
        }

        private static String writeInstallationFile(File installation)
                throws IOException {
            FileOutputStream out = new FileOutputStream(installation);
            try {
                String sID = UUID.randomUUID().toString();
                out.write(sID.getBytes());
                return sID;
            } finally {
                out.close();
            }
        }
    }
}
