// Stand-in for Firebase Remote Config (not served by any registry). It holds only what the app
// loads into it: the defaults SharedStaticFields.initializeApp parses from
// res/xml/remote_config_defaults.xml. There is no server, so a fetch completes with nothing new
// and the getters answer from the defaults.
package com.google.firebase.remoteconfig;

import android.content.Context;

import com.google.android.gms.internal.config.zzv;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    /** Guards the holder and the settings. */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /** The application context, for loading the defaults resource. */
    public final Context context;
    /** Which defaults resources were loaded, and the developer mode setting. */
    public final ConfigHolder configHolder = new ConfigHolder();

    private final Map<String, Map<String, String>> defaults = new HashMap<>();
    private final Map<String, Map<String, String>> fetched = new HashMap<>();
    private final Map<String, Map<String, String>> active = new HashMap<>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** @throws IllegalStateException before FirebaseApp is initialized */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /** Sets the defaults of a namespace, replacing the earlier ones. */
    public void setDefaults(Map<String, Object> values, String namespace) {
        Map<String, String> strings = new HashMap<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            strings.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        synchronized (this) {
            defaults.put(namespace, strings);
        }
    }

    /** Applies a changed developer mode; there is no fetch throttling here to lift. */
    public void c() {
    }

    /** Fetches: with no server, the fetch succeeds at once and brings no values. */
    public Task<Void> a(zzv request) {
        synchronized (this) {
            // Clearing leaves activateFetched nothing to apply, so it returns false and the
            // getters always answer from the defaults, where the real fetch brings the server's
            // values.
            fetched.clear();
        }
        return Task.forResult(null);
    }

    /** Activates the last fetched values; false when there were none. */
    public synchronized boolean activateFetched() {
        if (fetched.isEmpty()) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        return true;
    }

    public synchronized String getString(String key, String namespace) {
        String value = value(active, key, namespace);
        if (value == null) {
            value = value(defaults, key, namespace);
        }
        return value == null ? "" : value;
    }

    public boolean getBoolean(String key, String namespace) {
        String value = getString(key, namespace).trim().toLowerCase();
        // Accepts true, 1, yes and on; the real client also counts t and y as true.
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }

    public long getLong(String key, String namespace) {
        try {
            return Long.parseLong(getString(key, namespace).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String value(Map<String, Map<String, String>> values, String key, String namespace) {
        Map<String, String> space = values.get(namespace);
        return space == null ? null : space.get(key);
    }

    /** The loaded defaults resources by namespace, and the developer mode flag. */
    public static final class ConfigHolder {
        private final Map<String, Object> resources = new HashMap<>();
        private final long loadedAt = System.currentTimeMillis();
        private boolean developerMode;

        public synchronized Map<String, Object> zzr() {
            return resources;
        }

        /** Stamp that a loaded resource carries while it belongs to this process. */
        public long zzs() {
            return loadedAt;
        }

        public synchronized void zza(String namespace, Object resource) {
            resources.put(namespace, resource);
        }

        public synchronized void zza(boolean enabled) {
            developerMode = enabled;
        }

        public synchronized boolean isDeveloperModeEnabled() {
            return developerMode;
        }
    }
}
