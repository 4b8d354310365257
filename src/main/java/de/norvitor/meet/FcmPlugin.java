package de.norvitor.meet;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Capacitor plugin to expose the FCM token to JavaScript.
 * <p>
 * JS calls `FcmPlugin.getToken()` which returns the current FCM token.
 */
@CapacitorPlugin(name = "FcmPlugin")
public class FcmPlugin extends Plugin {

    @Override
    public void load() {
        // Wire the FcmService token callback to notify JS listeners
        // whenever a new FCM token is obtained (e.g. on token refresh).
        FcmService.tokenCallback = token -> {
            JSObject data = new JSObject();
            data.put("token", token);
            notifyListeners("fcmToken", data);
        };
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        // Check if FirebaseApp is initialized (may not be on emulators without Play Services)
        try {
            // getInstance throws IllegalStateException when the default app is not initialized.
            // The error code lets JS tell this case apart from token failures.
            FirebaseApp.getInstance();
        } catch (IllegalStateException e) {
            call.reject("Firebase nicht verfügbar (Emulator ohne Play Services?)", "FIREBASE_NOT_AVAILABLE");
            return;
        }

        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> {
                JSObject ret = new JSObject();
                ret.put("token", token);
                call.resolve(ret);
            })
            .addOnFailureListener(e -> {
                // This rejection carries no error code, unlike the not-available case.
                call.reject("FCM Token konnte nicht abgerufen werden: " + e.getMessage());
            });
    }
}
