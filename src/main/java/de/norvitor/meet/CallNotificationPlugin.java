/*
 * Bridges the JavaScript call screen to CallForegroundService. startCall, updateCall, stopCall and
 * setMuteState each turn one call into a service Intent action and resolve as soon as it is sent,
 * not when the service has acted. load registers a listener that relays notification button taps
 * back to JavaScript as "callAction" events. dismissNotification removes tray entries by tag, and
 * getPendingCallAction hands out and clears a single stored action.
 */
package de.norvitor.meet;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * Capacitor plugin to start/stop the call foreground service.
 * <p>
 * Also dispatches native notification action button clicks (toggle-mute,
 * toggle-deaf, disconnect) back to the JS layer via the "callAction" event.
 */
@CapacitorPlugin(
    name = "CallNotification",
    permissions = @Permission(strings = {Manifest.permission.POST_NOTIFICATIONS}, alias = "notifications")
)
public class CallNotificationPlugin extends Plugin {
    private static final String TAG = "CallNotification";

    /**
     * Last pending call action, fetched and cleared by getPendingCallAction.
     */
    static volatile JSObject pendingCallAction = null;

    @Override
    public void load() {
        // Register callback so that when a notification action is tapped,
        // the action is dispatched to JavaScript as a "callAction" event.
        CallForegroundService.setCallActionListener(action -> {
            JSObject data = new JSObject();
            data.put("action", action);
            notifyListeners("callAction", data);
            Log.d(TAG, "Dispatched callAction to JS: " + action);
        });
    }

    @PluginMethod
    public void startCall(PluginCall call) {
        // Request POST_NOTIFICATIONS permission on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request only opens the system dialog; startCall does not wait for an answer and
            // starts the service either way.
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Requesting POST_NOTIFICATIONS permission");
                ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1001);
            }
        }

        String channelName = call.getString("channelName", "Sprachkanal");
        int participants = call.getInt("participants", 0);
        Log.d(TAG, "startCall: " + channelName + " (" + participants + " participants)");

        Intent serviceIntent = new Intent(getContext(), CallForegroundService.class);
        serviceIntent.setAction(CallForegroundService.ACTION_START);
        serviceIntent.putExtra("channelName", channelName);
        serviceIntent.putExtra("participants", participants);

        // From Android 8 a background start must use startForegroundService, which requires the
        // service to call startForeground soon after. ACTION_START does that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(serviceIntent);
        } else {
            getContext().startService(serviceIntent);
        }

        // Resolves once the intent is dispatched; the service runs asynchronously.
        call.resolve();
    }

    @PluginMethod
    public void updateCall(PluginCall call) {
        String channelName = call.getString("channelName", "Sprachkanal");
        int participants = call.getInt("participants", 0);

        Intent serviceIntent = new Intent(getContext(), CallForegroundService.class);
        serviceIntent.setAction(CallForegroundService.ACTION_UPDATE);
        serviceIntent.putExtra("channelName", channelName);
        serviceIntent.putExtra("participants", participants);

        // A plain start is used because the service is expected to be running already; the update
        // is stored there but only shown while it is in the foreground.
        getContext().startService(serviceIntent);
        call.resolve();
    }

    @PluginMethod
    public void stopCall(PluginCall call) {
        Intent serviceIntent = new Intent(getContext(), CallForegroundService.class);
        serviceIntent.setAction(CallForegroundService.ACTION_STOP);
        getContext().startService(serviceIntent);
        call.resolve();
    }

    @PluginMethod
    public void setMuteState(PluginCall call) {
        // Both extras are always sent, so a field missing from the JS call resets that flag to
        // false instead of keeping the service's value.
        boolean muted = call.getBoolean("muted", false);
        boolean deafened = call.getBoolean("deafened", false);

        Intent serviceIntent = new Intent(getContext(), CallForegroundService.class);
        serviceIntent.setAction(CallForegroundService.ACTION_SET_STATE);
        serviceIntent.putExtra("muted", muted);
        serviceIntent.putExtra("deafened", deafened);
        getContext().startService(serviceIntent);

        call.resolve();
    }

    /**
     * Dismiss a notification from the system tray by its tag.
     */
    @PluginMethod
    public void dismissNotification(PluginCall call) {
        String tag = call.getString("tag", null);

        // A null or empty tag is treated as nothing to dismiss and still resolves.
        if (tag == null || tag.isEmpty()) {
            call.resolve();
            return;
        }

        NotificationManager nm = (NotificationManager) getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);

        StatusBarNotification[] activeNotifications = nm.getActiveNotifications();
        // Every active notification of this app with a matching tag is cancelled, whatever its id,
        // so several entries sharing a tag all go.
        for (StatusBarNotification sbn : activeNotifications) {
            if (tag.equals(sbn.getTag())) {
                nm.cancel(sbn.getTag(), sbn.getId());
            }
        }

        call.resolve();
    }

    /**
     * Retrieve the last pending call action (from notification header buttons).
     * Returns and clears the stored action.
     */
    @PluginMethod
    public void getPendingCallAction(PluginCall call) {
        // The field is read once into a local, so the null check and the resolved value refer to
        // the same object even if it is reassigned meanwhile.
        JSObject action = pendingCallAction;
        if (action != null) {
            pendingCallAction = null;
            call.resolve(action);
        } else {
            JSObject result = new JSObject();
            // With nothing stored, the result still carries an "action" key set to null.
            result.put("action", null);
            call.resolve(result);
        }
    }
}
