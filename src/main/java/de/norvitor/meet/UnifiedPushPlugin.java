/*
 * Bridges UnifiedPush registration to the web layer. load installs two static callbacks on
 * UnifiedPushReceiver, so the receiver's endpoint and unregistration events reach JS as
 * "pushEndpoint" and "pushUnregistered". register chooses and saves a distributor and starts
 * registration, but its endpoint only arrives later through that callback path. register and
 * unregister both use the same instance name, so they act on one shared registration.
 */
package de.norvitor.meet;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

import org.unifiedpush.android.connector.UnifiedPush;

/**
 * Capacitor plugin to register/unregister with a UnifiedPush distributor
 * (e.g. ntfy).
 */
@CapacitorPlugin(name = "UnifiedPushPlugin")
public class UnifiedPushPlugin extends Plugin {

    private static final String TAG = "UnifiedPushPlugin";
    /**
     * The single instance name used by register and unregister; the receiver does not pass the
     * instance on to JS.
     */
    private static final String DEFAULT_INSTANCE = "default";

    @Override
    public void load() {
        // Forward endpoint/unregistered events from UnifiedPushReceiver to JS
        UnifiedPushReceiver.endpointCallback = (endpoint) -> {
            JSObject data = new JSObject();
            data.put("endpoint", endpoint);
            notifyListeners("pushEndpoint", data);
            Log.d(TAG, "Endpoint forwarded to JS");
        };
        UnifiedPushReceiver.unregisteredCallback = () -> {
            notifyListeners("pushUnregistered", new JSObject());
            Log.d(TAG, "Unregistered event forwarded to JS");
        };
    }

    /**
     * Discover available distributors, save the first one found, and register.
     * The registration endpoint URL will be delivered asynchronously via
     * the "pushEndpoint" event (handled through UnifiedPushReceiver.onNewEndpoint).
     */
    @PluginMethod
    public void register(PluginCall call) {
        try {
            List<String> distributors = UnifiedPush.getDistributors(getContext());
            Log.d(TAG, "Available distributors: " + distributors);

            // With no distributor app there is nothing to register with, so the promise rejects
            // with a user-facing message.
            if (distributors.isEmpty()) {
                call.reject("Kein UnifiedPush-Distributor installiert. Bitte ntfy installieren.");
                return;
            }

            // Save the first available distributor
            String chosen = distributors.get(0);
            // Index 0 of the library's list is saved every time, replacing any distributor saved
            // by an earlier call.
            UnifiedPush.saveDistributor(getContext(), chosen);

            // Gateway is optional – passed along with the registration if provided
            String gateway = call.getString("gateway", "");
            // A missing key and an empty string both take the branch that passes null, so only a
            // non-empty gateway is handed to the library.
            if (gateway != null && !gateway.isEmpty()) {
                // saveDistributor already done above, now register with saved distributor
                UnifiedPush.register(getContext(), DEFAULT_INSTANCE, gateway, null);
            } else {
                UnifiedPush.register(getContext(), DEFAULT_INSTANCE, null, null);
            }

            // Resolving here reports only the chosen distributor; the endpoint URL follows
            // separately as a "pushEndpoint" event.
            JSObject result = new JSObject();
            result.put("distributor", chosen);
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Registration failed", e);
            call.reject("UnifiedPush-Registrierung fehlgeschlagen: " + e.getMessage());
        }
    }

    @PluginMethod
    public void unregister(PluginCall call) {
        try {
            // Completion is reported separately when the receiver's onUnregistered fires and
            // forwards "pushUnregistered".
            UnifiedPush.unregister(getContext(), DEFAULT_INSTANCE);
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Unregister failed", e);
            call.reject("Fehler beim Abmelden: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getDistributors(PluginCall call) {
        List<String> distributors = UnifiedPush.getDistributors(getContext());
        JSObject result = new JSObject();
        result.put("count", distributors.size());
        // Names are joined with commas, so ["a","b"] yields "a,b" with count 2, and an empty list
        // yields "" with count 0.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < distributors.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(distributors.get(i));
        }
        result.put("distributors", sb.toString());
        call.resolve(result);
    }
}
