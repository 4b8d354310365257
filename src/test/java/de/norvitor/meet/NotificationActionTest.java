/*
 * Presses the mark-read and reply buttons of message notifications the way the system sends their
 * PendingIntents. It then checks the requests a ChatServer receives and how the notification
 * changes. The message helper launches the app, logs it in when a server is given, pauses it and
 * clears older notifications before an FCM push, so the only active notification is the new one.
 * Requests carry the Bearer token from logging in, and the request path depends on the
 * channelType, dm or channel.
 */
package de.norvitor.meet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "Gelesen" and "Antworten" buttons of message notifications, pressed as the system delivers them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {
    private final NotificationManager nm = App.context().getSystemService(NotificationManager.class);

    /** A logged-in app behind another one gets a message. */
    private StatusBarNotification message(ChatServer server, String event, String channelId, String channelType) {
        App app = App.launch();
        // A null server skips logging in, which leaves the app without credentials.
        if (server != null) app.logIn(server.url());
        // Paused so that the app is behind, since PushTest shows no message notification is posted
        // while the app is in front.
        app.controller.pause();
        // Clears notifications left by earlier launches in the same test, so index 0 is this
        // message.
        nm.cancelAll();
        App.fcm("event", event, "title", "Anna", "body", "Hallo", "channelId", channelId, "channelType", channelType);
        return nm.getActiveNotifications()[0];
    }

    private static void reply(Notification notification, String text) throws Exception {
        // Button 1 is Antworten with its RemoteInput, and button 0 is Gelesen.
        Notification.Action reply = notification.actions[1];
        Intent typed = new Intent();
        Bundle results = new Bundle();
        results.putCharSequence(NotificationHelper.KEY_REPLY_TEXT, text);
        // Puts the typed text into the fill-in intent under the reply key, in the form the system
        // uses for a typed reply.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        // The fill-in intent is merged into the action's intent, which is how the receiver finds
        // the text.
        reply.actionIntent.send(App.context(), 0, typed);
        App.idle();
    }

    private static void markRead(Notification notification) throws Exception {
        notification.actions[0].actionIntent.send();
        App.idle();
    }

    @Test
    public void replyPostsTheTextAndConfirmsItInTheMessagesChannel() throws Exception {
        try (ChatServer server = new ChatServer()) {
            StatusBarNotification sbn = message(server, "dm-message", "42", "dm");

            reply(sbn.getNotification(), "Bis \"gleich\"");

            ChatServer.Request sent = server.next();
            assertEquals("POST /api/dm/42/messages", sent.method + " " + sent.path);
            assertEquals("Bearer token-1", sent.authorization);
            // The quotes in the reply are escaped in the JSON body.
            assertEquals("{\"content\":\"Bis \\\"gleich\\\"\"}", sent.body);
            // The notification keeps its tag and id while its text turns into the confirmation. It
            // stays in the messages channel and is removed afterwards.
            App.waitFor(() -> {
                Notification shown = shadowOf(nm).getNotification(sbn.getTag(), sbn.getId());
                return shown != null && "Antwort gesendet".equals(shown.extras.getString(Notification.EXTRA_TEXT));
            });
            assertEquals("push_messages_v2", shadowOf(nm).getNotification(sbn.getTag(), sbn.getId()).getChannelId());
            App.waitFor(() -> shadowOf(nm).getNotification(sbn.getTag(), sbn.getId()) == null);
        }
    }

    @Test
    public void aReplyTheServerDidNotTakeIsNotConfirmed() throws Exception {
        ChatServer server = new ChatServer();
        StatusBarNotification sbn = message(server, "dm-message", "42", "dm");
        // Closed before replying, so the request cannot reach a server.
        server.close();

        reply(sbn.getNotification(), "Hallo");

        // Hallo was the original body, so the wait ends once the notification has been rewritten.
        App.waitFor(() -> !"Hallo".equals(shadowOf(nm).getNotification(sbn.getTag(), sbn.getId()).extras.getString(Notification.EXTRA_TEXT)));
        assertEquals("Antwort nicht gesendet", shadowOf(nm).getNotification(sbn.getTag(), sbn.getId()).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void markReadTellsTheServerAndRemovesTheNotification() throws Exception {
        try (ChatServer server = new ChatServer()) {
            StatusBarNotification sbn = message(server, "new-message", "c9", "channel");

            markRead(sbn.getNotification());

            ChatServer.Request sent = server.next();
            // channelType channel gives /channels/c9/read, while dm gives /dm/42/read.
            assertEquals("PUT /api/channels/c9/read", sent.method + " " + sent.path);
            assertEquals("Bearer token-1", sent.authorization);
            App.waitFor(() -> nm.getActiveNotifications().length == 0);
        }
    }

    @Test
    public void dmsAndChannelsHaveTheirOwnPaths() throws Exception {
        try (ChatServer server = new ChatServer()) {
            markRead(message(server, "dm-message", "42", "dm").getNotification());
            ChatServer.Request read = server.next();
            assertEquals("PUT /api/dm/42/read", read.method + " " + read.path);

            reply(message(server, "new-message", "c9", "channel").getNotification(), "Hallo");
            ChatServer.Request sent = server.next();
            // A channel reply goes to /messages/channel/c9, while a dm reply goes to
            // /dm/42/messages.
            assertEquals("POST /api/messages/channel/c9", sent.method + " " + sent.path);
        }
    }

    @Test
    public void withoutCredentialsNothingIsSent() throws Exception {
        try (ChatServer server = new ChatServer()) {
            StatusBarNotification sbn = message(null, "dm-message", "42", "dm");

            markRead(sbn.getNotification());
            reply(sbn.getNotification(), "Hallo");

            // A fixed wait is used, because a request that never arrives cannot be polled for.
            App.pause(200);
            assertEquals(0, server.waiting());
            // The message stays because mark-read sent nothing.
            assertEquals(1, nm.getActiveNotifications().length);
        }
    }
}
