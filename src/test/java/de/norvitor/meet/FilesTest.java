/*
 * Exercises the file plugins under Robolectric. ShareReceiver copies shared content URIs and
 * shared text into app files for the page. FileDownload and AppUpdater hand requests to the
 * shadowed DownloadManager. VideoConverter picks, reads, converts and cleans files in its own
 * cache directory. Input files are written to external storage and offered through the app's
 * FileProvider, so the code under test reads them as content URIs. Calls that answer later use
 * send with App.await; the others are read from call's data or through App.error.
 */
package de.norvitor.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Pair;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Files in and out: ShareReceiver, FileDownload, AppUpdater and VideoConverter. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * Each test starts from its own process state before launching the app.
     */
    @Before
    public void newProcess() {
        App.newProcess();
    }

    /** A file another app offers through a content URI. */
    private static Uri offered(String name, String content) throws Exception {
        // The file sits in the app's external Downloads directory but is handed out as a content
        // URI. The receiver must then resolve name and size through the provider rather than a
        // path.
        File dir = App.context().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return FileProvider.getUriForFile(App.context(), "de.norvitor.meet.fileprovider", file);
    }

    private static String read(String path) throws Exception {
        // Decodes as UTF-8, the same charset offered writes with.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void aShareThatStartsTheAppIsKeptForThePage() throws Exception {
        // The share is the launch intent itself, so it arrives before the page asks;
        // getSharedFiles then returns what was kept.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, offered("notes.txt", "Hallo"));
        App app = App.launch(share);

        JSONArray files = app.call("ShareReceiver", "getSharedFiles").getJSONObject("data").getJSONArray("files");
        assertEquals(1, files.length());
        JSONObject file = files.getJSONObject(0);
        assertEquals("notes.txt", file.getString("name"));
        assertEquals("text/plain", file.getString("mimeType"));
        // The size is in bytes: "Hallo" is 5 bytes in UTF-8.
        assertEquals(5, file.getInt("size"));
        // The returned path points to a local copy with the same content, readable as a plain
        // file.
        assertEquals("Hallo", read(file.getString("path")));
        // getFileData returns the content Base64-encoded, and decoding it gives "Hallo" back.
        String data = app.call("ShareReceiver", "getFileData", new JSONObject().put("path", file.getString("path")))
            .getJSONObject("data").getString("data");
        assertEquals("Hallo", new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));

        // Clearing empties the list and also deletes the copy on disk.
        app.call("ShareReceiver", "clearSharedFiles");
        assertEquals(0, app.call("ShareReceiver", "getSharedFiles").getJSONObject("data").getJSONArray("files").length());
        assertFalse(new File(file.getString("path")).exists());
    }

    @Test
    public void sharesToTheRunningAppReachThePage() throws Exception {
        App app = App.launch();
        // Registered before the new intents, so both shares are captured.
        String received = app.listen("ShareReceiver", "shareReceived");

        // A running app receives shares through newIntent. The multiple share becomes one event
        // whose files keep the order of the extra list.
        app.controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(offered("a.txt", "A"), offered("b.txt", "B")))));
        // A single share with no file is text
        app.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Schau mal"));

        // There is one event per intent, in arrival order.
        App.await(received, 2);
        JSONArray files = App.events(received).get(0).getJSONArray("files");
        assertEquals("a.txt", files.getJSONObject(0).getString("name"));
        assertEquals("B", read(files.getJSONObject(1).getString("path")));
        // The text share becomes a single entry flagged isText that carries the text instead of a
        // path.
        JSONObject text = App.events(received).get(1).getJSONArray("files").getJSONObject(0);
        assertTrue(text.getBoolean("isText"));
        assertEquals("Schau mal", text.getString("text"));

        // A missing path and an unknown path are reported as errors, and the second message names
        // the path.
        assertEquals("path is required", App.error(app.call("ShareReceiver", "getFileData")));
        assertEquals("File not found: /nichts", App.error(app.call("ShareReceiver", "getFileData",
            new JSONObject().put("path", "/nichts"))));
    }

    @Test
    public void downloadsGoToDownloadsWithTheLoginCookie() throws Exception {
        App app = App.launch();
        // A session cookie is stored for the host, so the download request can carry it.
        CookieManager.getInstance().setCookie("https://app.example", "session=abc");
        DownloadManager downloads = App.context().getSystemService(DownloadManager.class);

        // Without fileName the name comes from the URL's last segment. With fileName it replaces
        // that segment, here "7", which has no usable name.
        long first = app.call("FileDownload", "download", new JSONObject().put("url", "https://app.example/files/Bericht.pdf"))
            .getJSONObject("data").getLong("id");
        long second = app.call("FileDownload", "download", new JSONObject()
            .put("url", "https://app.example/files/7").put("fileName", "Liste.csv")).getJSONObject("data").getLong("id");

        // Each call queues its own request under its own id.
        assertNotEquals(first, second);
        ShadowDownloadManager.ShadowRequest report = shadowOf(shadowOf(downloads).getRequest(first));
        // The request targets the public Download folder, carries the stored cookie as a Cookie
        // header, and keeps its notification visible after completion.
        assertTrue(report.getDestination().getPath().endsWith("/Download/Bericht.pdf"));
        assertTrue(report.getRequestHeaders().contains(new Pair<>("Cookie", "session=abc")));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, report.getNotificationVisibility());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(second)).getDestination().getPath().endsWith("/Download/Liste.csv"));

        // Without a url the call fails before anything is queued.
        assertEquals("url is required", App.error(app.call("FileDownload", "download")));
    }

    @Test
    public void theAppUpdaterDownloadsAndInstallsTheApk() throws Exception {
        App app = App.launch();
        DownloadManager downloads = App.context().getSystemService(DownloadManager.class);
        JSONObject version = app.call("AppUpdater", "getCurrentVersion").getJSONObject("data");
        // The version name and code come from the package as this build declares it.
        assertEquals("1.0", version.getString("versionName"));
        assertEquals(1, version.getInt("versionCode"));
        // Both calls fail early: one has no url, and the other asks to install before any
        // download.
        assertEquals("url is required", App.error(app.call("AppUpdater", "downloadUpdate")));
        assertEquals("No downloaded APK found. Call downloadUpdate() first.",
            App.error(app.call("AppUpdater", "installUpdate")));

        String progress = app.listen("AppUpdater", "downloadProgress");
        // send is used because the answer comes only once the download has completed.
        String download = app.send("AppUpdater", "downloadUpdate", new JSONObject().put("url", "https://app.example/app.apk"));
        // The request may not be queued yet when send returns, so the test polls until one exists.
        App.waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
        // The single queued request is looked up under id 0, and the completion broadcast uses the
        // same id.
        long id = 0;
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(id));
        // The APK goes to the app's own external Downloads directory under a fixed name, the same
        // file installUpdate opens later.
        File apk = new File(App.context().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "3dns-meet-update.apk");
        assertEquals(Uri.fromFile(apk), request.getDestination());
        // 50 of 200 bytes yields a progress event with percent 25, that is 50 * 100 / 200.
        request.setTotalSize(200);
        request.setBytesSoFar(50);
        App.await(progress, 1);
        assertEquals(25, App.events(progress).get(0).getInt("percent"));

        // Setting the status alone does not end the call; the completion broadcast carrying the id
        // does, answering with completed true.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        App.context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        assertTrue(App.await(download, 1).get(0).getJSONObject("data").getBoolean("completed"));

        // The shadow only records requests, so the file is written at the expected path here;
        // install needs an existing file.
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        app.call("AppUpdater", "installUpdate");
        // The installer is started for the package-archive MIME type on a content URI with read
        // permission granted, so it can open the app's file.
        Intent install = shadowOf(App.context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void videoConverterPicksReadsAndCleansOnlyItsOwnFiles() throws Exception {
        App app = App.launch();

        // The answer comes only after the picker activity returns.
        String pick = app.send("VideoConverter", "pickMedia", new JSONObject());
        // finishStartedActivity returns the intent it answered. The picked name contains a space
        // and parentheses.
        Intent picker = app.finishStartedActivity(Activity.RESULT_OK, new Intent().setData(offered("Urlaub (1).MP4", "video")));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        JSONObject picked = App.await(pick, 1).get(0).getJSONObject("data");
        assertTrue(picked.getBoolean("isVideo"));
        // "Urlaub (1).MP4" becomes "Urlaub__1_.MP4": the space and each parenthesis turn into an
        // underscore, and the case is kept. Whatever precedes the first underscore is not checked.
        assertTrue(picked.getString("path"), picked.getString("path").endsWith("_Urlaub__1_.MP4"));

        String data = app.call("VideoConverter", "readFile", new JSONObject().put("path", picked.getString("path")))
            .getJSONObject("data").getString("data");
        assertEquals("video", new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
        // "video_converter2" shares the leading characters of the converter's own
        // "video_converter" directory. Rejecting it shows that the check does not stop at a string
        // prefix.
        String outside = new File(App.context().getCacheDir(), "video_converter2/x").getPath();
        assertEquals("Access denied: " + outside, App.error(app.call("VideoConverter", "readFile",
            new JSONObject().put("path", outside))));
        // Two ".." steps from the picked file leave the converter's directory. This is refused
        // too, and only the start of the message is checked.
        String traversal = picked.getString("path") + "/../../secret";
        assertTrue(App.error(app.call("VideoConverter", "readFile", new JSONObject().put("path", traversal))).startsWith("Access denied"));

        // Cleanup removes the one file picked here and reports deleted 1.
        assertEquals(1, app.call("VideoConverter", "cleanup").getJSONObject("data").getInt("deleted"));
        assertFalse(new File(picked.getString("path")).exists());

        // A cancelled picker ends the pending call with the error "cancelled".
        String cancelled = app.send("VideoConverter", "pickMedia", new JSONObject());
        app.finishStartedActivity(Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", App.error(App.await(cancelled, 1).get(0)));

        // convert checks its input before starting: a missing inputPath and a missing file each
        // give their own error.
        assertEquals("inputPath is required", App.error(app.call("VideoConverter", "convert")));
        assertEquals("Input file not found: /nichts.mp4", App.error(app.call("VideoConverter", "convert",
            new JSONObject().put("inputPath", "/nichts.mp4"))));
    }

    @Test
    public void convertTurnsAVideoIntoAnMp4() throws Exception {
        App app = App.launch();
        // The clip from the test resources is copied into the converter's own directory.
        File dir = new File(App.context().getCacheDir(), "video_converter");
        dir.mkdirs();
        File clip = new File(dir, "clip.mp4");
        try (InputStream in = getClass().getResourceAsStream("/clip.mp4")) {
            Files.copy(in, clip.toPath());
        }

        // endMs 500 limits the conversion to the first 500 ms of the clip.
        JSONObject converted = App.await(app.send("VideoConverter", "convert",
            new JSONObject().put("inputPath", clip.getPath()).put("endMs", 500)), 1).get(0).getJSONObject("data");

        File output = new File(converted.getString("outputPath"));
        // The output lands in the same directory, and the reported size matches the file length.
        assertEquals(dir, output.getParentFile());
        assertEquals(output.length(), converted.getLong("size"));
        // Bytes 4 to 7 of an MP4 hold the type of its first box, "ftyp", read here as ASCII.
        assertEquals("ftyp", new String(Files.readAllBytes(output.toPath()), 4, 4, StandardCharsets.US_ASCII));

        // A cancelled conversion ends its call
        String cancelled = app.send("VideoConverter", "convert", new JSONObject().put("inputPath", clip.getPath()));
        // cancelConvert during the running conversion ends its pending call with "cancelled".
        app.call("VideoConverter", "cancelConvert");
        assertEquals("cancelled", App.error(App.await(cancelled, 1).get(0)));
    }

    /** These inputs are not videos: the size the converter works out is what is checked. */
    @Test
    public void convertScalesDownToTheLimitsOnlyAndRunsOneAtATime() throws Exception {
        App app = App.launch();
        File dir = new File(App.context().getCacheDir(), "video_converter");
        dir.mkdirs();
        // Each row holds width, height, rotation and the expected Scaling log line, or null for
        // none. 2000x1000 keeps its ratio: width 1920, height 1000 * 1920 / 2000 = 960. Rotation
        // 90 swaps 2160x3840 to 3840x2160 before scaling. The last row logs no Scaling line.
        String[][] cases = {
            {"3840", "2160", "0", "Scaling 3840x2160 → 1920x1080"},
            {"2000", "1000", "0", "Scaling 2000x1000 → 1920x960"},
            {"2160", "3840", "90", "Scaling 3840x2160 → 1920x1080"},
            {"1920", "1080", "90", null},
        };
        for (String[] c : cases) {
            // The input's metadata gives the converter these dimensions and this rotation.
            File input = video(dir, c[0], c[1], c[2]);
            // The log is cleared so that only this conversion's line is found, and the last
            // Scaling line wins.
            ShadowLog.clear();
            App.await(app.send("VideoConverter", "convert", new JSONObject().put("inputPath", input.getPath())), 1);
            String scaling = null;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoConverter")) {
                if (item.msg.startsWith("Scaling")) scaling = item.msg;
            }
            assertEquals(c[3], scaling);
        }

        // A 640x480 input is converted twice in a row.
        JSONObject input = new JSONObject().put("inputPath", video(dir, "640", "480", "0").getPath());
        app.send("VideoConverter", "convert", input);
        // Sent immediately, while the first conversion is still running, so it is refused.
        String second = app.send("VideoConverter", "convert", input);
        assertEquals("Conversion already in progress", App.error(App.await(second, 1).get(0)));
        // Cancelling the running conversion and cleaning up both report success.
        assertTrue(app.call("VideoConverter", "cancelConvert").getBoolean("success"));
        assertTrue(app.call("VideoConverter", "cleanup").getBoolean("success"));
    }

    private static File video(File dir, String width, String height, String rotation) throws Exception {
        // The name encodes the values, so each case gets its own input path.
        File input = new File(dir, width + "x" + height + "r" + rotation + ".mp4");
        Files.write(input.toPath(), new byte[]{0});
        // The shadow retriever reports these strings for this path, so a one-byte file is seen
        // with the given dimensions and rotation.
        ShadowMediaMetadataRetriever.addMetadata(input.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(input.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        ShadowMediaMetadataRetriever.addMetadata(input.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
        return input;
    }
}
