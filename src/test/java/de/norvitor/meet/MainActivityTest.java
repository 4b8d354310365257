package de.norvitor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start: the README's start command runs this and prints what was loaded. */
    @Test
    public void launchRegistersThePluginsAndLoadsTheWebApp() {
        App app = App.launch();
        String url = shadowOf(app.webView()).getLastLoadedUrl();
        System.out.println("Loaded: " + url);
        TreeSet<String> plugins = new TreeSet<>();
        for (String id : new String[]{"CallNotification", "AudioRouting", "VoicePlayback", "ThemeBridge",
                "ScreenCapture", "ShareReceiver", "UnifiedPushPlugin", "FcmPlugin", "VideoConverter",
                "NativeAuthBridgePlugin", "Biometric", "LocationTracking", "FileDownload", "AppUpdater"}) {
            if (app.activity.getBridge().getPlugin(id) != null) plugins.add(id);
        }
        System.out.println("Plugins (" + plugins.size() + "): " + String.join(", ", plugins));

        assertEquals("https://app.example", url.replaceAll("/$", ""));
        assertEquals(14, plugins.size());
    }

    @Test
    public void apiRequestsBypassTheBridgeAndOthersGoThroughIt() throws Exception {
        App app = App.launch();
        WebViewClient client = shadowOf(app.webView()).getWebViewClient();
        File file = new File(app.activity.getCacheDir(), "note.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        assertNull(client.shouldInterceptRequest(app.webView(), request("https://app.example/api/channels")));
        // Capacitor serves the app's own files to the page
        WebResourceResponse served = client.shouldInterceptRequest(app.webView(),
            request("https://app.example/_capacitor_file_" + file.getAbsolutePath()));
        assertEquals("hello", new String(served.getData().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
