/*
 * Sends each push twice, once as a Firebase data message and once as UnifiedPush JSON through a
 * registered distributor, and checks the notifications left behind. For messages the tests check
 * channel, tag, tap path and buttons; they also cover the call notification, its cancel and
 * dismissal. pushes lists both paths as Push values that take alternating keys and values. Each
 * loop clears notifications first, so only the result of that path is seen. newProcess runs before
 * every test, and tests that set MainActivity.isInForeground set it back before the next path.
 */
package de.norvitor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.unifiedpush.android.connector.UnifiedPush;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Pushes as Firebase and a UnifiedPush distributor deliver them, and the notifications they leave. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final NotificationManager nm = App.context().getSystemService(NotificationManager.class);

    /** The same message as JSON, as a UnifiedPush distributor delivers it. */
    private void unifiedPush(String... keyValues) {
        // Registers only while no token exists, so the first UnifiedPush message in a test sets up
        // the distributor and later messages reuse its token.
        if (App.registrationToken() == null) {
            App.installDistributor();
            UnifiedPush.saveDistributor(App.context(), App.DISTRIBUTOR);
            UnifiedPush.register(App.context(), "default", null, null);
        }
        try {
            JSONObject json = new JSONObject();
            // Keys and values alternate, so callers pass an even number of strings.
            for (int i = 0; i < keyValues.length; i += 2) json.put(keyValues[i], keyValues[i + 1]);
            // The JSON is sent as UTF-8 bytes with a fresh random id for each message.
            App.fromDistributor("org.unifiedpush.android.connector.MESSAGE", App.registrationToken(), new Intent()
                .putExtra("bytesMessage", json.toString().getBytes(StandardCharsets.UTF_8))
                .putExtra("id", UUID.randomUUID().toString()));
        } catch (Exception e) {
            // JSONException is a checked exception, and Push.send declares none.
            throw new AssertionError(e);
        }
    }

    /**
     * Lets App::fcm and this::unifiedPush be called the same way.
     */
    private interface Push {
        void send(String... keyValues);
    }

    /** Each rule holds for both push paths. */
    private List<Push> pushes() {
        List<Push> pushes = new ArrayList<>();
        pushes.add(App::fcm);
        pushes.add(this::unifiedPush);
        return pushes;
    }

    @Before
    public void newProcess() {
        App.newProcess();
    }

    @Test
    public void aMessagePushShowsAMessageNotification() {
        for (Push push : pushes()) {
            nm.cancelAll();
            push.send("event", "dm-message", "title", "Anna", "body", "Hallo", "channelId", "42", "channelType", "dm");

            // The tag joins event and channel, so dm-message and 42 give dm-message-42, and a dm
            // routes to /dm/42.
            StatusBarNotification sbn = only("dm-message-42");
            Notification n = sbn.getNotification();
            assertEquals("push_messages_v2", n.getChannelId());
            assertEquals("Anna", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Hallo", n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("/dm/42", navPath(n));
            assertEquals("Gelesen", n.actions[0].title.toString());
            assertEquals("Antworten", n.actions[1].title.toString());
        }
    }

    @Test
    public void notificationsFollowTheRulesForChannelTagPathAndThread() {
        for (Push push : pushes()) {
            nm.cancelAll();
            // Space s1, channel c9 and thread t7 give /space/s1/c9?thread=t7.
            push.send("event", "new-message", "title", "t", "channelId", "c9", "spaceId", "s1", "threadId", "t7");
            assertEquals("/space/s1/c9?thread=t7", navPath(only("new-message-c9").getNotification()));

            // Without the space there is no route, and the thread is dropped with it
            nm.cancelAll();
            push.send("event", "new-message", "title", "t", "channelId", "c9", "threadId", "t7");
            assertNull(navPath(only("new-message-c9").getNotification()));

            // A given path wins over the action's route
            nm.cancelAll();
            push.send("event", "dm-message", "title", "t", "channelId", "42", "navPath", "/dm/42/pinned");
            assertEquals("/dm/42/pinned", navPath(only("dm-message-42").getNotification()));

            // Other actions: general channel, the action as the tag, no buttons
            nm.cancelAll();
            // With no channelId, the tag is the event alone.
            push.send("event", "friend-request", "title", "t");
            Notification friend = only("friend-request").getNotification();
            assertEquals("push_other", friend.getChannelId());
            assertEquals("/dm", navPath(friend));
            assertNull(friend.actions);

            nm.cancelAll();
            push.send("event", "space-invite-pending", "title", "t");
            // A route may name an in-app action instead of a path.
            assertEquals("action:discover-spaces", navPath(only("space-invite-pending").getNotification()));

            // No action: no tag
            nm.cancelAll();
            push.send("title", "Hinweis");
            assertNull(only(null).getTag());
        }
    }

    @Test
    public void anIncomingCallShowsTheCallNotificationOnlyBehindTheApp() {
        for (Push push : pushes()) {
            nm.cancelAll();
            MainActivity.isInForeground = true;
            push.send("call_type", "incoming", "callerName", "Anna", "callType", "sip", "callId", "c1");
            assertEquals(0, nm.getActiveNotifications().length);

            MainActivity.isInForeground = false;
            push.send("call_type", "incoming", "callerName", "Anna", "callType", "sip", "callId", "c1");
            // Tag incoming_call with id 1002. The full-screen intent opens IncomingCallActivity
            // with the caller and the call id, and dmChannelId is absent when the push gave none.
            Notification call = shadowOf(nm).getNotification("incoming_call", 1002);
            assertEquals("incoming_calls", call.getChannelId());
            assertEquals("SIP-Anruf", call.extras.getString(Notification.EXTRA_TEXT));
            Intent screen = shadowOf(call.fullScreenIntent).getSavedIntent();
            assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
            assertEquals("Anna", screen.getStringExtra("callerName"));
            assertEquals("c1", screen.getStringExtra("callId"));
            assertFalse(screen.hasExtra("dmChannelId"));
        }
    }

    @Test
    public void aCancelRemovesTheCallNotificationsAndTellsTheApp() {
        for (Push push : pushes()) {
            nm.cancelAll();
            shadowOf(App.context()).clearBroadcastIntents();
            push.send("call_type", "incoming", "callerName", "Anna");
            // The cancel removes this dm-call-started notification too, while the one tagged other
            // survives.
            nm.notify("dm-call-started", 7, note());
            nm.notify("other", 8, note());

            push.send("call_type", "cancel");

            assertEquals(1, nm.getActiveNotifications().length);
            assertEquals("other", nm.getActiveNotifications()[0].getTag());
            boolean told = false;
            for (Intent sent : shadowOf(App.context()).getBroadcastIntents()) {
                told |= "de.norvitor.meet.CANCEL_INCOMING_CALL".equals(sent.getAction());
            }
            assertTrue(told);
        }
    }

    @Test
    public void dismissRemovesEveryNotificationWithTheTagAndEmptyMessagesShowNothing() {
        for (Push push : pushes()) {
            nm.cancelAll();
            // Two notifications share one tag under different ids, and the dismiss removes both,
            // leaving dm-message-43.
            nm.notify("dm-message-42", 1, note());
            nm.notify("dm-message-42", 2, note());
            nm.notify("dm-message-43", 3, note());

            push.send("event", "dismiss-notification", "tag", "dm-message-42");
            assertEquals(1, nm.getActiveNotifications().length);

            // An empty title and body post nothing.
            push.send("event", "dm-message", "title", "", "body", "", "channelId", "44");
            assertEquals(1, nm.getActiveNotifications().length);

            // In front, the page shows messages itself
            MainActivity.isInForeground = true;
            push.send("event", "dm-message", "title", "Anna", "channelId", "44");
            // Reset before the next push path runs.
            MainActivity.isInForeground = false;
            assertEquals(1, nm.getActiveNotifications().length);
        }
    }

    /**
     * A small icon is set because Android requires one for a posted notification.
     */
    private Notification note() {
        return new NotificationCompat.Builder(App.context(), "push_other").setSmallIcon(R.drawable.ic_notification).build();
    }

    /**
     * Requires exactly one active notification with the given tag, which may be null.
     */
    private StatusBarNotification only(String tag) {
        StatusBarNotification[] active = nm.getActiveNotifications();
        assertEquals(1, active.length);
        assertEquals(tag, active[0].getTag());
        return active[0];
    }

    /**
     * The navPath extra of the tap intent, which is null when the notification carries no path.
     */
    static String navPath(Notification n) {
        PendingIntent tap = n.contentIntent;
        assertNotNull(tap);
        return shadowOf(tap).getSavedIntent().getStringExtra("navPath");
    }
}
