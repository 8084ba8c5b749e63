// Stand-in for Google Play services' GcmPubSub (com.google.android.gms.gcm): topic subscriptions, kept per
// install in SharedPreferences (there is no GCM server to tell).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class GcmPubSub {

    private static final String PREFS = "com.google.android.gms.gcm.pubsub";

    private final SharedPreferences mPreferences;

    private GcmPubSub(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    /**
     * The topic is stored locally, without blocking and without ever throwing IOException, where
     * the SDK call blocks on a network request and throws IOException when that request fails.
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IllegalArgumentException("invalid registration token: " + registrationToken);
        }
        if (topic == null || !topic.matches("/topics/[a-zA-Z0-9-_.~%]{1,900}")) {
            throw new IllegalArgumentException("invalid topic name: " + topic);
        }
        Set<String> topics = new HashSet<>(mPreferences.getStringSet(registrationToken, new HashSet<String>()));
        topics.add(topic);
        mPreferences.edit().putStringSet(registrationToken, topics).apply();
    }
}
