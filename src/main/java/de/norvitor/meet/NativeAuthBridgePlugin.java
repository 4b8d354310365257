package de.norvitor.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Stores Meet credentials (serverUrl + authToken) in SharedPreferences
 * so native components can make API calls without the WebView.
 */
@CapacitorPlugin(name = "NativeAuthBridgePlugin")
public class NativeAuthBridgePlugin extends Plugin {

    static final String PREFS_NAME = "meet_native_auth";
    static final String KEY_SERVER_URL = "serverUrl";
    static final String KEY_AUTH_TOKEN = "authToken";

    // Pending navigation path from notification tap — polled by JS
    static volatile String pendingNavPath = null;

    @PluginMethod
    public void storeCredentials(PluginCall call) {
        String serverUrl = call.getString("serverUrl", "");
        String authToken = call.getString("authToken", "");

        getContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SERVER_URL, serverUrl)
            .putString(KEY_AUTH_TOKEN, authToken)
            .apply();

        call.resolve();
    }

    @PluginMethod
    public void clearCredentials(PluginCall call) {
        getContext()
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply();

        call.resolve();
    }

    /**
     * Returns and clears pending navigation path (set when user taps a notification
     * and the app opens).
     */
    @PluginMethod
    public void getPendingNavigation(PluginCall call) {
        String path = pendingNavPath;
        // Also check the launch intent if the plugin field is empty
        if (path == null || path.isEmpty()) {
            Activity activity = getActivity();
            Intent intent = activity != null ? activity.getIntent() : null;
            path = intent != null ? intent.getStringExtra("navPath") : null;
        }
        JSObject result = new JSObject();
        if (path != null && !path.isEmpty()) {
            result.put("navPath", path);
            pendingNavPath = null;
            // Clear extra from intent so it doesn't fire again
            Activity activity = getActivity();
            if (activity != null && activity.getIntent() != null) {
                activity.getIntent().removeExtra("navPath");
            }
        }
        call.resolve(result);
    }
}
