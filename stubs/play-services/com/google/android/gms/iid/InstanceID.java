// Stand-in for Google Play services' instance ID, with the GCM push service behind it, neither of
// which is on this host. It hands out a random token for each sender ID and the same one again
// for as long as the process lives.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();

    private final Map<String, String> tokens = new HashMap<>();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (!tokens.containsKey(authorizedEntity)) {
            tokens.put(authorizedEntity, UUID.randomUUID().toString());
        }
        return tokens.get(authorizedEntity);
    }
}
