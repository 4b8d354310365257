/*
 * Bridges the web layer to a location foreground service and to one-shot position lookups. load
 * registers two callbacks on LocationForegroundService that turn its position and action events
 * into the JS events locationUpdate and locationAction, so those events reach JS only after the
 * plugin has loaded. startTracking checks permissions, gathers the call options plus the WebView
 * cookies for apiBase, and starts the service with a START_LOCATION intent. stopTracking sends
 * STOP_LOCATION to the same service. getCurrentPosition tries the fused provider's last known
 * location and falls back to getLocationFromManager when that yields nothing or fails.
 */
package de.norvitor.meet;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

/**
 * Capacitor Plugin for background location tracking.
 *
 * JS API:
 *   LocationTracking.startTracking({ duration: 30, sessionId, apiBase })
 *   LocationTracking.stopTracking()
 *   LocationTracking.addListener('locationUpdate', (data) => { ... })
 *   LocationTracking.getCurrentPosition()
 */
@CapacitorPlugin(
    name = "LocationTracking",
    permissions = {
        @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
        @Permission(alias = "coarseLocation", strings = { Manifest.permission.ACCESS_COARSE_LOCATION }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class LocationTrackingPlugin extends Plugin {
    private static final String TAG = "LocationTracking";

    // The callbacks are handed to static setters on the service class, so no service instance has
    // to exist when they are registered.
    @Override
    public void load() {
        // Each update becomes a locationUpdate event with lat, lng and accuracy keys, the same
        // keys that getCurrentPosition resolves with.
        LocationForegroundService.setLocationUpdateListener((lat, lng, accuracy) -> {
            JSObject data = new JSObject();
            data.put("lat", lat);
            data.put("lng", lng);
            data.put("accuracy", accuracy);
            notifyListeners("locationUpdate", data);
        });

        // Forwards the service's action string unchanged as the action field of a locationAction
        // event.
        LocationForegroundService.setLocationActionListener(action -> {
            JSObject data = new JSObject();
            data.put("action", action);
            notifyListeners("locationAction", data);
            Log.d(TAG, "Dispatched locationAction to JS: " + action);
        });
    }

    /**
     * Start background location tracking via foreground service.
     * Params: { duration: number (min), sessionId: string, apiBase: string, messageId: string, channelType: string }
     */
    @PluginMethod
    public void startTracking(PluginCall call) {
        // Permission requests need an activity, so without one the call is rejected before
        // anything else happens.
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity not available");
            return;
        }

        // Request notification permission on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The notification permission is only asked for, not awaited; tracking continues
            // whether or not the user grants it.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        2001);
            }
        }

        // Check location permission
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Coarse location is requested together with fine, but only fine location is checked.
            // Without it the call is rejected at once, so JS must call startTracking again after
            // the user grants the permission.
            ActivityCompat.requestPermissions(activity,
                    new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    2002);
            call.reject("Standortberechtigung erforderlich");
            return;
        }

        // Missing options fall back to a 15-minute duration and empty strings. An empty apiBase
        // also means no cookies are read.
        int duration = call.getInt("duration", 15);
        String sessionId = call.getString("sessionId", "");
        String apiBase = call.getString("apiBase", "");
        String messageId = call.getString("messageId", "");
        String channelType = call.getString("channelType", "");

        Log.d(TAG, "startTracking: duration=" + duration + "min sessionId=" + sessionId + " messageId=" + messageId);

        // Get cookies from the WebView's CookieManager for background API auth
        String cookies = "";
        // The WebView's cookies for apiBase are passed to the service so its background requests
        // can carry the session. Any failure leaves cookies empty, and tracking still starts.
        try {
            if (!apiBase.isEmpty()) {
                String c = CookieManager.getInstance().getCookie(apiBase);
                if (c != null) cookies = c;
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read cookies: " + e.getMessage());
        }

        // All options travel as intent extras on a START_LOCATION action. On Android O and later
        // the service is started with startForegroundService, where a background-started service
        // must go foreground; before that, startService is used.
        Intent serviceIntent = new Intent(getContext(), LocationForegroundService.class);
        serviceIntent.setAction("de.norvitor.meet.START_LOCATION");
        serviceIntent.putExtra("duration", duration);
        serviceIntent.putExtra("sessionId", sessionId);
        serviceIntent.putExtra("apiBase", apiBase);
        serviceIntent.putExtra("cookies", cookies);
        serviceIntent.putExtra("messageId", messageId);
        serviceIntent.putExtra("channelType", channelType);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(serviceIntent);
        } else {
            getContext().startService(serviceIntent);
        }

        // Resolves as soon as the start intent is sent, not when the first position arrives;
        // positions come later through locationUpdate events.
        call.resolve();
    }

    /**
     * Stop tracking and remove the foreground notification.
     */
    @PluginMethod
    public void stopTracking(PluginCall call) {
        Log.d(TAG, "stopTracking");

        // Stopping goes through the same service with a STOP_LOCATION action rather than
        // stopService, so the service receives the stop as an ordinary start command.
        Intent serviceIntent = new Intent(getContext(), LocationForegroundService.class);
        serviceIntent.setAction("de.norvitor.meet.STOP_LOCATION");
        getContext().startService(serviceIntent);

        call.resolve();
    }

    /**
     * Get current device position (one-shot).
     * Uses FusedLocationProviderClient if available, falls back to LocationManager.
     */
    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        // Only fine location is checked, and unlike startTracking no permission request is made
        // here.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            call.reject("Standortberechtigung erforderlich");
            return;
        }

        // Try FusedLocationProviderClient first (needs Google Play Services)
        try {
            // Play Services are used only when isGooglePlayServicesAvailable reports SUCCESS. Any
            // exception thrown in this block drops through to the LocationManager path.
            GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
            if (gaa.isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                FusedLocationProviderClient fusedClient =
                    LocationServices.getFusedLocationProviderClient(getContext());

                // getLastLocation returns a cached fix and may yield null. A null result and a
                // failed task both end in getLocationFromManager.
                fusedClient.getLastLocation()
                    .addOnSuccessListener(location -> {
                        if (location != null) {
                            JSObject result = new JSObject();
                            result.put("lat", location.getLatitude());
                            result.put("lng", location.getLongitude());
                            result.put("accuracy", location.getAccuracy());
                            call.resolve(result);
                        } else {
                            // FusedLocation returned null, try LocationManager
                            getLocationFromManager(call);
                        }
                    })
                    .addOnFailureListener(e -> getLocationFromManager(call));

                // Returns at once because the call is settled later from the task listeners, so
                // the fallback below must not run as well.
                return;
            }
        } catch (Exception e) {
            Log.d(TAG, "Play Services not available, using LocationManager fallback");
        }

        // Fallback: Android LocationManager (works without Google Play Services)
        getLocationFromManager(call);
    }

    // Prefers the last GPS fix and asks the network provider only when GPS has none; the two fixes
    // are not compared by accuracy or age. Resolves with the same lat, lng and accuracy keys as
    // the fused path. Rejects when the system service is unavailable or no provider has a cached
    // fix.
    private void getLocationFromManager(PluginCall call) {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            call.reject("Standort nicht verfügbar");
            return;
        }

        // Try GPS first, then Network
        Location gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        Location best = gpsLoc != null ? gpsLoc : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (best != null) {
            JSObject result = new JSObject();
            result.put("lat", best.getLatitude());
            result.put("lng", best.getLongitude());
            result.put("accuracy", best.getAccuracy());
            call.resolve(result);
        } else {
            call.reject("Standort nicht verfügbar");
        }
    }
}
