/*
 * Runs only for the decline action and works in a fixed order. It first clears the call on the
 * device by cancelling the notification and finishing any open call screen. It then reads the
 * server address and token from NativeAuthBridgePlugin's preferences. Last, it posts the decline
 * on a background thread, with goAsync keeping the broadcast open until that request ends.
 */
package de.norvitor.meet;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

/**
 * Declines an incoming call from its notification or from IncomingCallActivity: removes the call
 * notification and screen, then tells the server with the credentials NativeAuthBridgePlugin
 * stored.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    private static final String TAG = "IncomingCallReceiver";
    static final String ACTION_DECLINE_CALL = "de.norvitor.meet.ACTION_DECLINE_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver is also reached for other intents, so anything but the decline action
        // returns before touching the notification or the network.
        if (!ACTION_DECLINE_CALL.equals(intent.getAction())) return;

        // The tag and id under which the push handlers post the incoming call
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The dismissal comes before the credential check, so the ringing stops even when no
        // request can be sent.
        nm.cancel("incoming_call", UnifiedPushReceiver.INCOMING_CALL_NOTIF_ID);
        IncomingCallActivity.dismissIfActive();

        SharedPreferences prefs = context.getSharedPreferences(
            NativeAuthBridgePlugin.PREFS_NAME, Context.MODE_PRIVATE
        );
        String serverUrl = prefs.getString(NativeAuthBridgePlugin.KEY_SERVER_URL, "");
        String authToken = prefs.getString(NativeAuthBridgePlugin.KEY_AUTH_TOKEN, "");
        // Both reads default to an empty string, so a missing key and an empty stored value both
        // skip the request.
        if (serverUrl.isEmpty() || authToken.isEmpty()) {
            Log.w(TAG, "No auth credentials stored, decline not sent");
            return;
        }

        JSONObject body = new JSONObject();
        try {
            // Absent values are left out
            body.putOpt("callType", intent.getStringExtra("callType"));
            body.putOpt("dmChannelId", intent.getStringExtra("dmChannelId"));
            body.putOpt("callId", intent.getStringExtra("callId"));
        } catch (Exception ignored) {}

        // goAsync lets onReceive return while the thread works; the finally below must call finish
        // on every path, or the broadcast stays pending.
        final PendingResult result = goAsync();
        new Thread(() -> {
            try {
                // Only the status code is logged; a failed or non-2xx reply is not retried.
                int code = NotificationActionReceiver.makeRequest(
                    "POST", serverUrl + "/api/calls/decline", authToken, body.toString());
                Log.d(TAG, "Decline response: " + code);
            } catch (Exception e) {
                Log.e(TAG, "Decline failed: " + e.getMessage());
            } finally {
                result.finish();
            }
        }).start();
    }
}
