/*
 * Drives four plugins through App, which posts each request to the bridge as the page's JavaScript
 * would and reads the replies from the scripts sent back to the WebView. Each test starts from
 * App.launch, which resets static state and brings up a new MainActivity. The checks then look at
 * the activity's views, shared preferences, started services and fragments. Robolectric shadows
 * set what the device reports, such as biometric support and hardware features.
 */
package de.norvitor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricManager;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** ThemeBridge, ScreenCapture, NativeAuthBridge and Biometric, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppPluginsTest {

    @Test
    public void themeBridgeColoursTheBarsAndGivesTheVersion() throws Exception {
        App app = App.launch();

        // The version and build come back as strings, so they are compared as strings.
        JSONObject version = app.call("ThemeBridge", "getAppVersion").getJSONObject("data");
        assertEquals("1.0", version.getString("version"));
        assertEquals("1", version.getString("build"));

        // A dark colour with darkIcons false is expected to switch night mode on, as checked three
        // lines down.
        app.call("ThemeBridge", "setStatusBarColor", new JSONObject().put("color", "#112233").put("darkIcons", false));
        // Runs the window changes the plugin posted to the main thread before the views are read.
        App.idle();
        // Edge to edge, the bars show the backgrounds under them
        assertEquals(Color.parseColor("#112233"), background(app.activity.findViewById(android.R.id.content)));
        assertEquals(Color.parseColor("#112233"), background(app.activity.getWindow().getDecorView()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // The second call sets navColor apart from the status colour: the content view takes the
        // status colour and the decor view takes navColor. With no darkIcons key, night mode ends
        // up off.
        app.call("ThemeBridge", "setStatusBarColor", new JSONObject().put("color", "#ffffff").put("navColor", "#000000"));
        App.idle();
        assertEquals(Color.WHITE, background(app.activity.findViewById(android.R.id.content)));
        assertEquals(Color.BLACK, background(app.activity.getWindow().getDecorView()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    private static int background(View view) {
        // The cast fails unless the background is a plain colour, so this also checks the kind of
        // background set.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** A refused permission; the capture itself is in CallNotificationTest, where the call service runs. */
    @Test
    public void screenCaptureAsksForPermissionAndStops() throws Exception {
        App app = App.launch();

        // send rather than call: the reply comes only after the permission activity returns, which
        // the next line brings about.
        String request = app.send("ScreenCapture", "requestScreenCapture", new JSONObject());
        // A cancelled result with no data is what the system returns when the user refuses
        // capture.
        app.finishStartedActivity(Activity.RESULT_CANCELED, null);
        assertEquals("Screen capture permission denied", App.error(App.await(request, 1).get(0)));

        // With no capture running, getFrame still succeeds, with seq 0 and no data key.
        JSONObject frame = app.call("ScreenCapture", "getFrame").getJSONObject("data");
        assertEquals(0, frame.getInt("seq"));
        assertFalse(frame.has("data"));

        app.call("ScreenCapture", "stopScreenCapture");
        // getNextStartedService returns the oldest service start not yet read, so this must be the
        // first start the test checks.
        Intent stop = shadowOf(App.context()).getNextStartedService();
        assertEquals(CallForegroundService.ACTION_STOP_SCREEN_SHARE, stop.getAction());
    }

    @Test
    public void nativeAuthBridgeStoresAndClearsTheCredentials() throws Exception {
        App app = App.launch();
        // Uses the same preferences name and keys that IncomingCallReceiver reads.
        SharedPreferences prefs = App.context().getSharedPreferences(NativeAuthBridgePlugin.PREFS_NAME, Context.MODE_PRIVATE);

        app.logIn("https://app.example");
        assertEquals("https://app.example", prefs.getString(NativeAuthBridgePlugin.KEY_SERVER_URL, null));
        assertEquals("token-1", prefs.getString(NativeAuthBridgePlugin.KEY_AUTH_TOKEN, null));

        app.call("NativeAuthBridgePlugin", "clearCredentials");
        // An empty map shows that clearCredentials removes every key, not just the two that were
        // checked.
        assertTrue(prefs.getAll().isEmpty());
    }

    /** A finger on the sensor is the device's: the test ends at the shown prompt. */
    @Test
    public void biometricReportsWhatTheDeviceHasAndShowsThePrompt() throws Exception {
        App app = App.launch();
        // The shadow of the system BiometricManager that the plugin queries, so the test can set
        // what it reports.
        ShadowBiometricManager biometrics = Shadow.extract(App.context().getSystemService(BiometricManager.class));

        // The hardware features are added one by one and never removed, so the answers show the
        // order of precedence: face over fingerprint over plain biometric.
        biometrics.setCanAuthenticate(false);
        JSONObject none = app.call("Biometric", "isAvailable").getJSONObject("data");
        assertFalse(none.getBoolean("available"));
        assertEquals("none", none.getString("biometryType"));

        biometrics.setCanAuthenticate(true);
        assertEquals("biometric", app.call("Biometric", "isAvailable").getJSONObject("data").getString("biometryType"));
        shadowOf(App.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        assertEquals("touchId", app.call("Biometric", "isAvailable").getJSONObject("data").getString("biometryType"));
        shadowOf(App.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FACE, true);
        assertEquals("faceId", app.call("Biometric", "isAvailable").getJSONObject("data").getString("biometryType"));

        // send, not call: the prompt waits for a user and gives no reply in this test.
        app.send("Biometric", "authenticate", new JSONObject().put("reason", "Entsperren"));
        // waitFor keeps advancing the main looper until androidx.biometric has added its fragment
        // to the activity.
        App.waitFor(() -> app.activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null);
        assertNotNull(app.activity.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
    }
}
