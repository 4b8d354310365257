/*
 * Checks the two push plugins from the page's side. UnifiedPushPlugin is run against a distributor
 * that the App helper installs, and register is refused when there is none. The endpoint and
 * unregistration messages the distributor sends back with the registration token become
 * pushEndpoint and pushUnregistered events. FcmPlugin passes a new token from FcmService on to the
 * page and refuses getToken when Firebase is not set up.
 */
package de.norvitor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** UnifiedPushPlugin with a distributor app, and FcmPlugin up to Google's token servers. */
@RunWith(RobolectricTestRunner.class)
public class PushPluginsTest {

    @Test
    public void registrationNeedsADistributor() throws Exception {
        App app = App.launch();

        JSONObject none = app.call("UnifiedPushPlugin", "getDistributors").getJSONObject("data");
        // With no distributor the count is 0 and the list is an empty string.
        assertEquals(0, none.getInt("count"));
        assertEquals("", none.getString("distributors"));
        JSONObject refused = app.call("UnifiedPushPlugin", "register");
        assertFalse(refused.getBoolean("success"));
        assertEquals("Kein UnifiedPush-Distributor installiert. Bitte ntfy installieren.",
            App.error(refused));
    }

    @Test
    public void registerGivesTheEndpointAndUnregisterEndsIt() throws Exception {
        // Installed before launch, and getDistributors then lists it.
        App.installDistributor();
        App app = App.launch();
        // Both listeners are registered before anything is sent, so the first recorded event of
        // each kind comes from the messages below.
        String endpoints = app.listen("UnifiedPushPlugin", "pushEndpoint");
        String unregistered = app.listen("UnifiedPushPlugin", "pushUnregistered");

        assertEquals(App.DISTRIBUTOR, app.call("UnifiedPushPlugin", "getDistributors").getJSONObject("data").getString("distributors"));
        JSONObject registered = app.call("UnifiedPushPlugin", "register").getJSONObject("data");
        assertEquals(App.DISTRIBUTOR, registered.getString("distributor"));
        // The distributor's messages carry this token, which ties them to the registration.
        String token = App.registrationToken();
        assertNotNull(token);

        App.fromDistributor("org.unifiedpush.android.connector.NEW_ENDPOINT", token,
            new Intent().putExtra("endpoint", "https://push.example/up/abc"));
        App.await(endpoints, 1);
        assertEquals("https://push.example/up/abc", App.events(endpoints).get(0).getString("endpoint"));

        // The distributor ends the registration
        App.fromDistributor("org.unifiedpush.android.connector.UNREGISTERED", token, new Intent());
        App.await(unregistered, 1);

        // The app ends it: the distributor is told
        app.call("UnifiedPushPlugin", "register");
        String again = App.registrationToken();
        assertTrue(app.call("UnifiedPushPlugin", "unregister").getBoolean("success"));
        boolean told = false;
        // Every broadcast sent so far is scanned, and one UNREGISTER naming the current token is
        // enough.
        for (Intent sent : shadowOf(App.context()).getBroadcastIntents()) {
            told |= "org.unifiedpush.android.distributor.UNREGISTER".equals(sent.getAction())
                && again.equals(sent.getStringExtra("token"));
        }
        assertTrue(told);
    }

    @Test
    public void aNewFcmTokenReachesThePage() throws Exception {
        App app = App.launch();
        String tokens = app.listen("FcmPlugin", "fcmToken");

        // The NEW_TOKEN intent is handed to the service in the form Firebase delivers it.
        Robolectric.setupService(FcmService.class).handleIntent(
            new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-1"));

        App.await(tokens, 1);
        assertEquals("fcm-token-1", App.events(tokens).get(0).getString("token"));
    }

    /** The token itself comes from Google's servers; here Firebase is not set up and the call says so. */
    @Test
    public void getTokenWithoutFirebaseIsRefusedWithItsCode() throws Exception {
        App app = App.launch();

        JSONObject answer = app.call("FcmPlugin", "getToken");
        assertFalse(answer.getBoolean("success"));
        assertEquals("FIREBASE_NOT_AVAILABLE", answer.getJSONObject("error").getString("code"));
    }
}
