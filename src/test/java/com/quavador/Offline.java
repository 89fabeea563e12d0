/*
 * Gives tests the Robolectric application after clearing the shadowed ConnectivityManager's active
 * network, so any connectivity check finds none.
 */
package com.quavador;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

/**
 * The app of a test, without a network: device registration then stops before it posts anywhere.
 */
public final class Offline {
    private Offline() {
    }

    public static Context app() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return context;
    }
}
