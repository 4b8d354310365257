/*
 * Receives Firebase Cloud Messaging events. New tokens go to the static tokenCallback, which
 * FcmPlugin sets. Data messages are routed by their fields in a fixed order: call_type "incoming"
 * posts a full-screen call-style notification, "cancel" tears down every call notification and the
 * call screen, event "dismiss-notification" removes entries by tag, and anything else becomes a
 * regular notification through NotificationHelper. Incoming calls and regular messages are both
 * dropped while MainActivity reports being in the foreground. The incoming call notification uses
 * a fixed tag and an id shared with UnifiedPushReceiver, so the cancel branch can remove it by
 * that pair.
 */
package de.norvitor.meet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase Cloud Messaging service.
 * <p>
 * Handles:
 * - Token refresh (notify JS listeners via FcmPlugin)
 * - Incoming call and call cancel messages
 * - Dismissing notifications by tag
 * - Other data messages (show native Android notification)
 */
public class FcmService extends FirebaseMessagingService {
    private static final String TAG = "FCM";

    /** Static callback so FcmPlugin can receive token refresh events. */
    static TokenCallback tokenCallback;

    interface TokenCallback {
        void onNewToken(String token);
    }

    /**
     * Static counter for regular notifications. Each one shown takes the next id, so they stack
     * instead of replacing each other: the first is 2000, the next 2001. The counter restarts at
     * 2000 in a new process.
     */
    private static int notificationId = 2000;

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "New token: " + token);
        if (tokenCallback != null) {
            tokenCallback.onNewToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Message received from: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        // call_type is checked before event, so a message carrying both is handled as a call.
        String callType = data.get("call_type");

        if ("incoming".equals(callType)) {
            // While the app is in the foreground no call notification is posted; the message is
            // dropped here.
            if (MainActivity.isInForeground) {
                Log.d(TAG, "App in foreground, skipping call notification");
                return;
            }
            showIncomingCallNotification(data);
            return;
        }

        if ("cancel".equals(callType)) {
            // Removes the incoming call notification by the same tag and id pair that
            // showIncomingCallNotification posts with.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancel the incoming call notification from this FCM handler
            nm.cancel("incoming_call", UnifiedPushReceiver.INCOMING_CALL_NOTIF_ID);
            // Also cancel other call-related notifications
            StatusBarNotification[] active = nm.getActiveNotifications();
            // Active notifications are scanned for two other call tags, and every entry with
            // either tag is cancelled whatever its id.
            for (StatusBarNotification sbn : active) {
                String tag = sbn.getTag();
                if ("dm-call-started".equals(tag) || "sip-incoming-call".equals(tag)) {
                    nm.cancel(tag, sbn.getId());
                }
            }
            // Finish IncomingCallActivity if it's currently showing
            IncomingCallActivity.dismissIfActive();
            // Broadcast the cancellation
            sendBroadcast(new Intent("de.norvitor.meet.CANCEL_INCOMING_CALL"));
            return;
        }

        // dismiss-notification: cancel existing notification by tag (no new one shown)
        String event = data.containsKey("event") ? data.get("event") : "";
        if ("dismiss-notification".equals(event)) {
            String notifTag = data.get("tag");
            // A missing or empty tag makes this a no-op; the message still ends here and shows
            // nothing.
            if (notifTag != null && !notifTag.isEmpty()) {
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                StatusBarNotification[] active = nm.getActiveNotifications();
                for (StatusBarNotification sbn : active) {
                    if (notifTag.equals(sbn.getTag())) {
                        nm.cancel(sbn.getTag(), sbn.getId());
                    }
                }
            }
            return;
        }

        // If the app is in the foreground, skip the system notification.
        if (MainActivity.isInForeground) {
            Log.d(TAG, "App in foreground, skipping notification");
            return;
        }

        // Show a native notification for the message
        String title = data.containsKey("title") ? data.get("title") : "3DNS Meet";
        String body = data.containsKey("body") ? data.get("body") : "";
        String channelId = data.get("channelId");
        String channelType = data.get("channelType");
        String spaceId = data.get("spaceId");
        String navPath = data.get("navPath");
        String threadId = data.get("threadId");

        // The default title is non-empty, so a notification is skipped only when the message sends
        // an empty title and no body or an empty one.
        if (!title.isEmpty() || !body.isEmpty()) {
            NotificationHelper.showNotification(
                this, title, body,
                event, channelId, channelType, spaceId, navPath, threadId,
                notificationId++
            );
        }
    }

    private void showIncomingCallNotification(Map<String, String> data) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create the incoming call channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "incoming_calls",
                "Eingehende Anrufe",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Benachrichtigungen für eingehende Anrufe");
            channel.enableVibration(true);
            // The pattern alternates off and on times in milliseconds: start at once, vibrate 1 s,
            // pause 0.5 s, vibrate 1 s.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            nm.createNotificationChannel(channel);
        }

        String callerName = data.getOrDefault("callerName", "Eingehender Anruf");
        String callType = data.getOrDefault("callType", "dm");
        // Only callType "sip" gets the SIP label; any other value, including the "dm" default,
        // shows the plain call label.
        String callLabel = "sip".equals(callType) ? "SIP-Anruf" : "Anruf";

        // Build intents for full-screen activity
        Intent fullScreenIntent = new Intent(this, IncomingCallActivity.class);
        fullScreenIntent.putExtra("callerName", callerName);
        fullScreenIntent.putExtra("callType", callType);
        // Optional fields are copied only when present, so the activity can tell missing keys from
        // empty strings.
        if (data.containsKey("dmChannelId")) fullScreenIntent.putExtra("dmChannelId", data.get("dmChannelId"));
        if (data.containsKey("callerId")) fullScreenIntent.putExtra("callerId", data.get("callerId"));
        if (data.containsKey("callerAvatar")) fullScreenIntent.putExtra("callerAvatar", data.get("callerAvatar"));
        if (data.containsKey("callId")) fullScreenIntent.putExtra("callId", data.get("callId"));
        if (data.containsKey("roomName")) fullScreenIntent.putExtra("roomName", data.get("roomName"));
        if (data.containsKey("phoneNumber")) fullScreenIntent.putExtra("phoneNumber", data.get("phoneNumber"));
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The full-screen and accept intents target the same activity with no action, and extras
        // do not make PendingIntents distinct. Request codes 0 and 1 keep them separate; with a
        // shared code, FLAG_UPDATE_CURRENT would let the second overwrite the first's extras.
        PendingIntent fullScreenPending = PendingIntent.getActivity(
            this, 0, fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Accept intent
        Intent acceptIntent = new Intent(this, IncomingCallActivity.class);
        // This extra is the only thing that separates the accept tap from merely opening the
        // full-screen screen.
        acceptIntent.putExtra("autoAnswer", true);
        acceptIntent.putExtra("callType", callType);
        acceptIntent.putExtra("callerName", callerName);
        if (data.containsKey("dmChannelId")) acceptIntent.putExtra("dmChannelId", data.get("dmChannelId"));
        if (data.containsKey("callerId")) acceptIntent.putExtra("callerId", data.get("callerId"));
        if (data.containsKey("callerAvatar")) acceptIntent.putExtra("callerAvatar", data.get("callerAvatar"));
        if (data.containsKey("callId")) acceptIntent.putExtra("callId", data.get("callId"));
        if (data.containsKey("roomName")) acceptIntent.putExtra("roomName", data.get("roomName"));
        if (data.containsKey("phoneNumber")) acceptIntent.putExtra("phoneNumber", data.get("phoneNumber"));
        acceptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent acceptPending = PendingIntent.getActivity(
            this, 1, acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Decline intent (broadcast to IncomingCallReceiver)
        Intent declineIntent = new Intent(this, IncomingCallReceiver.class);
        // Decline needs only enough to identify the call, so caller display fields are left out.
        declineIntent.setAction("de.norvitor.meet.ACTION_DECLINE_CALL");
        declineIntent.putExtra("callType", callType);
        if (data.containsKey("dmChannelId")) declineIntent.putExtra("dmChannelId", data.get("dmChannelId"));
        if (data.containsKey("callId")) declineIntent.putExtra("callId", data.get("callId"));

        PendingIntent declinePending = PendingIntent.getBroadcast(
            this, 2, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Build CallStyle notification
        Person caller = new Person.Builder()
            .setName(callerName)
            .setImportant(true)
            .build();

        // Ongoing, not auto-cancelled, maximum priority with a full-screen intent: the
        // notification stays until the cancel branch or the call screen removes it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "incoming_calls")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(callerName)
            .setContentText(callLabel)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(fullScreenPending, true)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePending, acceptPending));

        // A fixed tag and id mean a newer incoming call replaces the one already shown rather than
        // adding a second.
        nm.notify("incoming_call", UnifiedPushReceiver.INCOMING_CALL_NOTIF_ID, builder.build());
    }
}
