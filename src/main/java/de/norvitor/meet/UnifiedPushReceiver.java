/*
 * Handles UnifiedPush distributor callbacks: endpoint and unregistration events go to the static
 * callbacks the plugin installs, and each push message is parsed as JSON and routed by its fields.
 * A "call_type" of "incoming" raises a full-screen call notification. "cancel" clears call
 * notifications, closes the call activity and broadcasts the cancel to the app. An "event" of
 * "dismiss-notification" cancels notifications by tag, and anything else becomes a regular
 * notification through NotificationHelper. Incoming-call and regular messages are dropped while
 * MainActivity.isInForeground is set, whereas cancel and dismiss always run.
 */
package de.norvitor.meet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import org.json.JSONObject;
import org.unifiedpush.android.connector.FailedReason;
import org.unifiedpush.android.connector.MessagingReceiver;
import org.unifiedpush.android.connector.data.PushEndpoint;
import org.unifiedpush.android.connector.data.PushMessage;

/**
 * Receives UnifiedPush events from the distributor.
 * Messages are parsed as JSON and displayed as local Android notifications.
 */
public class UnifiedPushReceiver extends MessagingReceiver {

    /**
     * Id source for regular notifications, starting at 1000 and advanced only when one is shown;
     * being static, it restarts at 1000 with each new process.
     */
    private static int notificationId = 1000;

    private static final String CALL_CHANNEL_ID = "incoming_calls";
    private static final String INCOMING_CALL_TAG = "incoming_call";
    /**
     * Paired with INCOMING_CALL_TAG, this fixed id names the one call notification, so a new
     * incoming call replaces the previous one and the cancel branch finds it by the same pair.
     */
    static final int INCOMING_CALL_NOTIF_ID = 1002;

    /** Set by UnifiedPushPlugin to forward the endpoint to JS. */
    static EndpointCallback endpointCallback;

    /** Set by UnifiedPushPlugin to notify JS about unregistration. */
    static UnregisteredCallback unregisteredCallback;

    interface EndpointCallback {
        void onNewEndpoint(String endpoint);
    }

    interface UnregisteredCallback {
        void onUnregistered();
    }

    @Override
    public void onNewEndpoint(Context context, PushEndpoint endpoint, String instance) {
        // Only the URL string is forwarded; the instance argument is dropped.
        String endpointUrl = endpoint.getUrl();
        Log.d("UnifiedPush", "New endpoint: " + endpointUrl);
        // The callback stays null until the plugin's load has run; in that case the endpoint is
        // only logged.
        if (endpointCallback != null) {
            endpointCallback.onNewEndpoint(endpointUrl);
        }
    }

    @Override
    public void onRegistrationFailed(Context context, FailedReason reason, String instance) {
        // A failure is only logged and JS gets no event for it, although register has already
        // resolved.
        Log.e("UnifiedPush", "Registration failed: " + reason);
    }

    @Override
    public void onUnregistered(Context context, String instance) {
        Log.d("UnifiedPush", "Unregistered");
        if (unregisteredCallback != null) {
            unregisteredCallback.onUnregistered();
        }
    }

    @Override
    public void onMessage(Context context,
                          PushMessage message,
                          String instance) {
        // The payload bytes are decoded with the platform default charset, and the full text is
        // logged.
        String raw = new String(message.getContent());
        Log.d("UnifiedPush", "Message received: " + raw);

        try {
            // Content that is not JSON throws here, lands in the catch at the end and shows
            // nothing.
            JSONObject json = new JSONObject(raw);

            // --- Incoming call notification ---
            String callType = json.optString("call_type", "");
            // Routing uses "call_type", while the call's own kind is read later from "callType"
            // inside showIncomingCallNotification.
            if ("incoming".equals(callType)) {
                if (MainActivity.isInForeground) {
                    Log.d("UnifiedPush", "App in foreground, skipping call notification");
                    return;
                }
                showIncomingCallNotification(context, json);
                return;
            }

            // --- Cancel an incoming call notification ---
            if ("cancel".equals(callType)) {
                NotificationManager nm = (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels the call notification by the same tag and id pair it was posted with.
                nm.cancel(INCOMING_CALL_TAG, INCOMING_CALL_NOTIF_ID);
                // Also dismiss regular call-started and sip-incoming-call notifications
                StatusBarNotification[] active = nm.getActiveNotifications();
                // Other call notifications are matched by their tag strings, and every active
                // notification carrying one of those two tags is removed, whatever its id.
                for (StatusBarNotification sbn : active) {
                    String tag = sbn.getTag();
                    if ("dm-call-started".equals(tag) || "sip-incoming-call".equals(tag)) {
                        nm.cancel(tag, sbn.getId());
                    }
                }
                // Dismiss the fullscreen incoming call Activity
                IncomingCallActivity.dismissIfActive();
                // Notify WebView/JS about the cancel
                Intent cancelBroadcast = new Intent("de.norvitor.meet.CANCEL_INCOMING_CALL");
                context.sendBroadcast(cancelBroadcast);
                return;
            }

            // --- Dismiss a specific notification by tag ---
            String event = json.optString("event", "");
            if ("dismiss-notification".equals(event)) {
                // A missing or empty "tag" turns the message into a no-op, yet it still returns
                // and is never shown as a regular notification.
                String targetTag = json.optString("tag", null);
                if (targetTag != null && !targetTag.isEmpty()) {
                    NotificationManager nmDismiss = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    StatusBarNotification[] activeNotifications = nmDismiss.getActiveNotifications();
                    for (StatusBarNotification sbn : activeNotifications) {
                        if (targetTag.equals(sbn.getTag())) {
                            nmDismiss.cancel(sbn.getTag(), sbn.getId());
                        }
                    }
                }
                return;
            }

            // --- Regular message notification ---
            // Skip if the app is in the foreground
            if (MainActivity.isInForeground) {
                Log.d("UnifiedPush", "App in foreground, skipping notification");
                return;
            }

            // Only "title" has a non-empty fallback, so a message without "title" is always shown;
            // the check below fails only when "title" is sent as "" and "body" is empty or absent.
            String title   = json.optString("title", "3DNS Meet");
            String body    = json.optString("body", "");
            String channelId   = json.optString("channelId", null);
            String channelType = json.optString("channelType", null);
            String spaceId     = json.optString("spaceId", null);
            String navPath     = json.optString("navPath", null);
            String threadId    = json.optString("threadId", null);

            if (!title.isEmpty() || !body.isEmpty()) {
                // event is "" when the message had none; the post-increment means the first
                // notification uses id 1000 and the next uses 1001.
                NotificationHelper.showNotification(
                        context, title, body, event, channelId, channelType, spaceId, navPath, threadId,
                        notificationId++
                );
            }
        } catch (Exception e) {
            Log.e("UnifiedPush", "Failed to parse message", e);
        }
    }

    /**
     * Show a full-screen incoming call notification using CallStyle.
     */
    private void showIncomingCallNotification(Context context, JSONObject json) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create high-priority call channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CALL_CHANNEL_ID, "Eingehende Anrufe",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Benachrichtigungen für eingehende Anrufe");
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            nm.createNotificationChannel(channel);
        }

        String callerName = json.optString("callerName", "Eingehender Anruf");
        String callType   = json.optString("callType", "dm");
        // "sip" only changes the content text below, and any other value is passed on to the
        // activity unchanged.
        boolean isSip = "sip".equals(callType);

        // Full-screen intent — launches the incoming call Activity
        Intent fullScreenIntent = new Intent(context, IncomingCallActivity.class);
        fullScreenIntent.putExtra("callerName", callerName);
        fullScreenIntent.putExtra("callType", callType);
        putIfPresent(fullScreenIntent, json, "dmChannelId");
        putIfPresent(fullScreenIntent, json, "callerId");
        putIfPresent(fullScreenIntent, json, "callerAvatar");
        putIfPresent(fullScreenIntent, json, "callId");
        putIfPresent(fullScreenIntent, json, "roomName");
        putIfPresent(fullScreenIntent, json, "phoneNumber");
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP removes
        // activities above an existing instance of IncomingCallActivity.
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent fullScreenPending = PendingIntent.getActivity(
                context, 0, fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Auto-answer: same activity but with autoAnswer=true
        Intent answerIntent = new Intent(context, IncomingCallActivity.class);
        // The autoAnswer extra, together with request code 1, is all that sets this intent apart
        // from the full-screen one.
        answerIntent.putExtra("autoAnswer", true);
        answerIntent.putExtra("callType", callType);
        answerIntent.putExtra("callerName", callerName);
        putIfPresent(answerIntent, json, "dmChannelId");
        putIfPresent(answerIntent, json, "callerId");
        putIfPresent(answerIntent, json, "callerAvatar");
        putIfPresent(answerIntent, json, "callId");
        putIfPresent(answerIntent, json, "roomName");
        putIfPresent(answerIntent, json, "phoneNumber");
        answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 0, 1 and 2 keep the PendingIntents apart; with the same code, the
        // full-screen and answer intents would match because extras don't count toward equality,
        // and FLAG_UPDATE_CURRENT would overwrite one's extras with the other's.
        PendingIntent answerPending = PendingIntent.getActivity(
                context, 1, answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Decline action — handled by IncomingCallReceiver
        Intent declineIntent = new Intent(context, IncomingCallReceiver.class);
        // The decline broadcast carries only callType, dmChannelId and callId, the values needed
        // to identify the call.
        declineIntent.setAction("de.norvitor.meet.ACTION_DECLINE_CALL");
        declineIntent.putExtra("callType", callType);
        putIfPresent(declineIntent, json, "dmChannelId");
        putIfPresent(declineIntent, json, "callId");
        PendingIntent declinePending = PendingIntent.getBroadcast(
                context, 2, declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // CallStyle requires a Person for the caller, whose name also appears as the notification
        // title.
        Person caller = new Person.Builder()
                .setName(callerName)
                .setImportant(true)
                .build();

        // setOngoing with setAutoCancel(false) keeps the notification until it is cancelled by tag
        // and id, as in the cancel branch of onMessage.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(callerName)
                .setContentText(isSip ? "SIP-Anruf" : "Anruf")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(fullScreenPending, true)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePending, answerPending));

        nm.notify(INCOMING_CALL_TAG, INCOMING_CALL_NOTIF_ID, builder.build());
    }

    private static void putIfPresent(Intent intent, JSONObject json, String key) {
        // Absent or empty values add no extra, so the receiving side sees the key as missing
        // rather than as "".
        String val = json.optString(key, null);
        if (val != null && !val.isEmpty()) {
            intent.putExtra(key, val);
        }
    }
}
