/*
 * Receives Android share intents, either one stream, several streams, or plain text, when the
 * plugin loads or a new intent reaches the activity, and keeps the result as a list of entries in
 * pendingFiles. Shared streams are copied into a "shared_files" cache directory under
 * random-prefixed names, and each entry records name, MIME type, size and the copied path; shared
 * text becomes one entry holding the text inline. Every share replaces the list and, when the list
 * is not empty, emits "shareReceived" to JS listeners. JS can later re-read the list, fetch a
 * copied file as base64 by its path, or clear both the list and the directory.
 */
package de.norvitor.meet;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * JS reaches these methods and listens for events under the name "ShareReceiver".
 */
@CapacitorPlugin(name = "ShareReceiver")
public class ShareReceiverPlugin extends Plugin {
    private static final String TAG = "ShareReceiver";
    /**
     * State shared by intent handling and the plugin methods; it holds only the latest share and
     * is cleared before each new one.
     */
    private final List<JSObject> pendingFiles = new ArrayList<>();

    /**
     * Handles the case where the share intent itself launched the activity.
     */
    @Override
    public void load() {
        // Process any share intent from the launching activity
        Activity activity = getActivity();
        if (activity != null) {
            handleShareIntent(activity.getIntent());
        }
    }

    /**
     * Handles shares that arrive while the activity already exists.
     */
    @Override
    protected void handleOnNewIntent(Intent intent) {
        handleShareIntent(intent);
    }

    private void handleShareIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        String type = intent.getType();
        // Both an action and a MIME type are required; any action other than the two send actions
        // passes this check but yields nothing below.
        if (action == null || type == null) return;

        List<Uri> uris = new ArrayList<>();
        String sharedText = null;

        // A stream wins over text: EXTRA_TEXT is read only when no stream is attached.
        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) uris.add(uri);
            if (uris.isEmpty()) {
                sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // For multiple items only streams are taken; any text extra is ignored.
            ArrayList<Uri> multiUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (multiUris != null) uris.addAll(multiUris);
        }

        // Nothing usable was found, so the intent is left unchanged.
        if (uris.isEmpty() && (sharedText == null || sharedText.isEmpty())) return;

        if (!uris.isEmpty()) {
            Log.d(TAG, "Received " + uris.size() + " shared file(s)");
            processUris(uris);
        } else {
            Log.d(TAG, "Received shared text: " + sharedText.substring(0, Math.min(50, sharedText.length())));
            processText(sharedText);
        }

        // Clear the share data so the intent is not processed again
        intent.setAction(null);
        // With the action and extras removed, a later call on this same intent returns at the
        // null-action check.
        intent.removeExtra(Intent.EXTRA_STREAM);
        intent.removeExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Unlike processUris this does not empty the temp directory, so files copied by an earlier
     * share stay there until the next file share or clearSharedFiles.
     */
    private void processText(String text) {
        // Shared text → pass as file-like object with isText flag
        pendingFiles.clear();

        JSObject entry = new JSObject();
        entry.put("name", "shared_text");
        entry.put("mimeType", "text/plain");
        // Counts UTF-16 chars, not bytes.
        entry.put("size", text.length());
        entry.put("isText", true);
        entry.put("text", text);
        pendingFiles.add(entry);

        JSObject notifyData = new JSObject();
        notifyData.put("files", new JSArray(pendingFiles));
        notifyListeners("shareReceived", notifyData);
    }

    private void processUris(List<Uri> uris) {
        // Emptying the directory first leaves on disk only the files of the current share.
        clearTempDir();
        pendingFiles.clear();

        ContentResolver resolver = getContext().getContentResolver();

        for (Uri uri : uris) {
            try {
                String displayName = queryDisplayName(resolver, uri);
                String mimeType = resolver.getType(uri);
                if (mimeType == null) mimeType = "application/octet-stream";
                long size = querySize(resolver, uri);

                // Copy to app cache for later retrieval
                String uniqueName = UUID.randomUUID().toString().substring(0, 8) + "_"
                        + new File(String.valueOf(displayName)).getName();
                // The display name comes from the sending app. getName keeps only its last path
                // segment, and the canonical-path check rejects any result outside tempDir. A
                // rejected name throws into the catch below, so only that URI is skipped.
                File tempDir = getTempDir();
                File destFile = new File(tempDir, uniqueName);
                if (!destFile.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
                    throw new Exception("Invalid file name: " + displayName);
                }
                copyUriToFile(resolver, uri, destFile);

                JSObject entry = new JSObject();
                entry.put("name", displayName);
                entry.put("mimeType", mimeType);
                // A size of 0 or -1 from the provider falls back to the length of the copied file.
                entry.put("size", size > 0 ? size : destFile.length());
                entry.put("path", destFile.getAbsolutePath());
                pendingFiles.add(entry);
            } catch (Exception e) {
                // A failed URI is logged and left out, and the remaining URIs are still processed.
                Log.e(TAG, "Failed to process shared URI: " + uri, e);
            }
        }

        // If every URI failed, no event is sent and the list stays empty.
        if (!pendingFiles.isEmpty()) {
            JSObject notifyData = new JSObject();
            notifyData.put("files", new JSArray(pendingFiles));
            notifyListeners("shareReceived", notifyData);
        }
    }

    /**
     * Returns the list as it stands now; it is empty after clearSharedFiles or when no share has
     * been handled.
     */
    @PluginMethod
    public void getSharedFiles(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("files", new JSArray(pendingFiles));
        call.resolve(ret);
    }

    @PluginMethod
    public void getFileData(PluginCall call) {
        String filePath = call.getString("path");
        if (filePath == null || filePath.isEmpty()) {
            call.reject("path is required");
            return;
        }

        // The path is used as given; the whole file is read into memory and returned as base64,
        // about 4/3 of its size.
        File file = new File(filePath);
        if (!file.exists()) {
            call.reject("File not found: " + filePath);
            return;
        }

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = fis.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
            }

            // NO_WRAP keeps the base64 string free of line breaks.
            String base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            JSObject ret = new JSObject();
            ret.put("data", base64);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to read file: " + e.getMessage());
        }
    }

    @PluginMethod
    public void clearSharedFiles(PluginCall call) {
        clearTempDir();
        pendingFiles.clear();
        call.resolve();
    }

    private File getTempDir() {
        File dir = new File(getContext().getCacheDir(), "shared_files");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Deletes only the directory's direct entries; listFiles returns null when the directory
     * cannot be read, and then nothing is deleted.
     */
    private void clearTempDir() {
        File dir = getTempDir();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    /**
     * Returns "shared_file" when there is no cursor, row or column, or when the query throws. A
     * null column value is returned as null, which becomes the file-name part "null" and a null
     * entry name.
     */
    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        String name = "shared_file";
        try (Cursor cursor = resolver.query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    name = cursor.getString(idx);
                }
            }
        } catch (Exception ignored) {}
        return name;
    }

    /**
     * Returns -1 when the provider gives no size, a null size, or the query throws.
     */
    private long querySize(ContentResolver resolver, Uri uri) {
        long size = -1;
        try (Cursor cursor = resolver.query(uri,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (idx >= 0 && !cursor.isNull(idx)) {
                    size = cursor.getLong(idx);
                }
            }
        } catch (Exception ignored) {}
        return size;
    }

    private void copyUriToFile(ContentResolver resolver, Uri uri, File dest) throws Exception {
        // The output file is created before the null check, so a URI that cannot be opened leaves
        // an empty file behind; try-with-resources closes both streams.
        try (InputStream is = resolver.openInputStream(uri);
             FileOutputStream fos = new FileOutputStream(dest)) {
            if (is == null) throw new Exception("Cannot open input stream for " + uri);
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
        }
    }
}
