/*
 * Performs mark-read and reply actions from message notifications directly against the server API,
 * without opening the app. onReceive validates the channel extras and reads the server URL and
 * bearer token that NativeAuthBridgePlugin stores in SharedPreferences. It then hands the work to
 * a background thread kept alive by goAsync. handleMarkRead and handleReply build the endpoint
 * from channelType, call makeRequest, and then cancel or replace the notification identified by
 * notifTag and notifId. jsonEscape encodes the reply text for the request body.
 */
package de.norvitor.meet;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * BroadcastReceiver for notification action buttons.
 * Handles Mark-Read and Reply without launching the app.
 *
 * Credentials are read from SharedPreferences ("meet_native_auth")
 * which are written by NativeAuthBridgePlugin via the JS bridge.
 */
public class NotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = "NotifAction";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored before any extras or preferences are read.
        if (action == null) return;

        String channelId = intent.getStringExtra("channelId");
        String channelType = intent.getStringExtra("channelType");
        // A missing notifId defaults to 0, and that value is then used as the id of the
        // notification to cancel or replace.
        int notifId = intent.getIntExtra("notifId", 0);
        String notifTag = intent.getStringExtra("notifTag");

        if (channelId == null || channelType == null) {
            Log.w(TAG, "Missing channelId or channelType");
            return;
        }

        // Credentials come from the same preferences file and keys that storeCredentials writes
        // and clearCredentials empties. After clearCredentials both values read as empty and no
        // request is made.
        SharedPreferences prefs = context.getSharedPreferences(
            NativeAuthBridgePlugin.PREFS_NAME, Context.MODE_PRIVATE
        );
        String serverUrl = prefs.getString(NativeAuthBridgePlugin.KEY_SERVER_URL, "");
        String authToken = prefs.getString(NativeAuthBridgePlugin.KEY_AUTH_TOKEN, "");

        if (serverUrl.isEmpty() || authToken.isEmpty()) {
            Log.w(TAG, "No auth credentials stored");
            return;
        }

        // Run async work in a background thread (goAsync keeps receiver alive)
        final PendingResult result = goAsync();
        // Network calls cannot run on the main thread where onReceive runs, so the work moves to a
        // new thread. The PendingResult from goAsync keeps the broadcast alive until finish is
        // called in the finally block, even when an action throws.
        new Thread(() -> {
            try {
                // Only the two known action strings do any work; any other action goes straight to
                // finish.
                switch (action) {
                    case "de.norvitor.meet.ACTION_MARK_READ":
                        handleMarkRead(context, serverUrl, authToken, channelId, channelType, notifId, notifTag);
                        break;

                    case "de.norvitor.meet.ACTION_REPLY":
                        handleReply(context, intent, serverUrl, authToken, channelId, channelType, notifId, notifTag);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Action failed: " + e.getMessage(), e);
            } finally {
                result.finish();
            }
        }).start();
    }

    /**
     * Example: with channelType dm and channelId 42, the request is PUT S/api/dm/42/read, where S
     * is the stored server URL; every other channelType uses the channels path. The notification
     * is cancelled whatever the response, since request errors are only logged.
     */
    private void handleMarkRead(Context context, String serverUrl, String authToken,
                                String channelId, String channelType, int notifId, String notifTag) {
        String apiPath;
        if ("dm".equals(channelType)) {
            apiPath = serverUrl + "/api/dm/" + channelId + "/read";
        } else {
            apiPath = serverUrl + "/api/channels/" + channelId + "/read";
        }

        try {
            int code = makeRequest("PUT", apiPath, authToken, null);
            Log.d(TAG, "Mark read response: " + code);
        } catch (Exception e) {
            Log.e(TAG, "Mark read failed: " + e.getMessage());
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notifTag, notifId);
    }

    private void handleReply(Context context, Intent intent, String serverUrl, String authToken,
                             String channelId, String channelType, int notifId, String notifTag) {
        // getResultsFromIntent returns null when the intent carries no remote input. The text is
        // read under key_reply_text, which must match the key the reply action was built with. A
        // missing or empty reply returns without changing the notification.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput == null) return;

        CharSequence replyText = remoteInput.getCharSequence("key_reply_text");
        if (replyText == null || replyText.length() == 0) return;

        String apiPath;
        if ("dm".equals(channelType)) {
            apiPath = serverUrl + "/api/dm/" + channelId + "/messages";
        } else {
            apiPath = serverUrl + "/api/messages/channel/" + channelId;
        }

        // Example: a reply of say "hi" becomes the body {"content":"say \"hi\""}.
        String body = "{\"content\":" + jsonEscape(replyText.toString()) + "}";
        boolean sent = false;
        try {
            int code = makeRequest("POST", apiPath, authToken, body);
            Log.d(TAG, "Reply response: " + code);
            // Only a 2xx status counts as sent; an error status or an exception leaves sent false.
            sent = code >= 200 && code < 300;
        } catch (Exception e) {
            Log.e(TAG, "Reply failed: " + e.getMessage());
        }

        // Update notification to show the outcome
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The confirmation replaces the original notification by reusing its tag and id, and it is
        // posted in the messages channel.
        Notification confirm = new NotificationCompat.Builder(context, NotificationHelper.CHANNEL_ID_MESSAGES)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(sent ? "Antwort gesendet" : "Antwort nicht gesendet")
            .setAutoCancel(true)
            .build();
        nm.notify(notifTag, notifId, confirm);
        // A failure stays shown
        if (!sent) return;

        // Cancel after 1.5s
        try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
        // Reached only on success, after a 1.5 second pause on this background thread. That pause
        // also keeps the goAsync result open until the cancel is done.
        nm.cancel(notifTag, notifId);
    }

    /**
     * Make an HTTP request using java.net.HttpURLConnection.
     * Returns the HTTP response code.
     */
    static int makeRequest(String method, String urlString, String authToken, String body) throws Exception {
        // Sends the bearer token and a JSON content type, with 10 second connect and read
        // timeouts. A non-null body switches the connection to output and is written as UTF-8
        // before the status is read. getResponseCode returns error statuses such as 404 as numbers
        // rather than throwing, so callers must check the code. Connection failures and timeouts
        // do throw, and disconnect runs in either case.
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setRequestProperty("Authorization", "Bearer " + authToken);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(10_000);

            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Minimal JSON string escaping (no org.json dependency).
     */
    private String jsonEscape(String s) {
        // Wraps the text in quotes and escapes the quote, backslash, newline, carriage return and
        // tab characters; every other character is copied as is.
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        sb.append("\"");
        return sb.toString();
    }
}
