/*
 * On the IntentService worker thread, gets the push token for the configured sender ID. When it
 * differs from the saved one, it sends a remove event for the old token and an add event for the
 * new one for the current customer, then saves the new token.
 */
package com.selrotia.androidsdk;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

// Asks GCM for this device's push token and moves the customer's token events to it when it changed.
public class SelrotiaRegistrationIntentService extends IntentService {
    private static final String TAG = "SelrotiaRegistration";
    private static final String GCM_SCOPE = "GCM";

    public SelrotiaRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Selrotia selrotia = Selrotia.getInstance();
            String token = InstanceID.getInstance(this).getToken(selrotia.getSenderId(), GCM_SCOPE);
            String registeredToken = selrotia.getPreference(Selrotia.SELROTIA_REGISTERED_TOKEN_KEY);
            // A token equal to the saved one sends nothing, so a repeat run changes nothing; a
            // null saved token never matches.
            if (token.equals(registeredToken)) {
                Log.d(TAG, "token " + token + " is already registered");
                return;
            }
            Log.i(TAG, "registered with GCM, token " + token);
            Selrotia.sendRemoveTokenEvent(registeredToken, selrotia.getCustomerId());
            Selrotia.sendAddTokenEvent(token, selrotia.getCustomerId());
            // Saved only after both sends; if anything above throws, the catch skips this, the old
            // token stays and the next run retries.
            selrotia.setPreference(Selrotia.SELROTIA_REGISTERED_TOKEN_KEY, token);
        } catch (IOException | SelrotiaException e) {
            Log.e(TAG, "failed to register with GCM", e);
        }
    }
}
