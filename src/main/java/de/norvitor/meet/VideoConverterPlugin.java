/*
 * Copies picked images or videos into a private cache folder, re-encodes videos to H.264/AAC MP4
 * with the Media3 Transformer, and serves or deletes those cached files. pickMedia sends a content
 * URI to handlePickResult, which copies the bytes and probes video metadata; the returned path can
 * then go to convert, which may clip, downscale and cap the bitrate before exporting into the same
 * folder. The converting flag, currentTransformer and convertCall link convert, cancelConvert,
 * progress polling and handleOnDestroy, so only one export runs at a time. readFile only serves
 * files inside that folder, and cleanup or destroy empties it.
 */
package de.norvitor.meet;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * VideoConverterPlugin — Native Media Picker + Video Conversion (AndroidX Media3 Transformer)
 *
 * Features:
 *  - pickMedia(): SAF-Picker, liefert Datei lokal in App-Cache
 *  - convert(): Video-Konvertierung mit optionalem Clipping, Skalierung, Bitrate-Cap
 *  - cancelConvert(): Laufende Konvertierung abbrechen
 *  - cleanup(): Temporäre Dateien löschen
 */
@CapacitorPlugin(name = "VideoConverter")
public class VideoConverterPlugin extends Plugin {

    private static final String TAG = "VideoConverter";

    /** Aktiver Transformer (nur eine Konvertierung gleichzeitig) */
    private volatile Transformer currentTransformer = null;
    /** The kept-alive convert call of currentTransformer; used on the UI thread */
    private PluginCall convertCall = null;
    /**
     * Main-looper handler and its repeating poll task; stopProgressPolling sets both back to null,
     * so they are null whenever no poll is scheduled.
     */
    private Handler progressHandler = null;
    private Runnable progressRunnable = null;
    /**
     * The plugin thread reads this flag and the main thread writes it, hence volatile. It is set
     * before the transformer is built and cleared by completion, error, cancel, a failed start or
     * destroy. convert rejects new requests while it is true.
     */
    private volatile boolean converting = false;

    // ── pickMedia ──────────────────────────────────────────────────────────

    @PluginMethod
    public void pickMedia(PluginCall call) {
        // ACTION_OPEN_DOCUMENT with a wildcard type plus EXTRA_MIME_TYPES makes the system picker
        // offer images and videos only.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] mimeTypes = {"image/*", "video/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        // The result is routed by method name to handlePickResult together with this call, which
        // stays pending until the picker closes.
        startActivityForResult(call, intent, "handlePickResult");
    }

    /**
     * A back press or an empty result rejects with "cancelled", so callers can tell it apart from
     * copy failures, which reject with "Pick failed: ...".
     */
    @ActivityCallback
    private void handlePickResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null
            || result.getData().getData() == null) {
            call.reject("cancelled");
            return;
        }

        Uri uri = result.getData().getData();
        try {
            ContentResolver resolver = getContext().getContentResolver();

            // Metadaten ermitteln
            String displayName = queryDisplayName(resolver, uri);
            String mimeType = resolver.getType(uri);
            // Providers may return no type; the generic binary type keeps the startsWith check
            // below from failing and leaves the extension check to decide.
            if (mimeType == null) mimeType = "application/octet-stream";

            // In App-Cache kopieren
            String id = UUID.randomUUID().toString().substring(0, 8);
            // The 8-character UUID prefix keeps two picks with the same display name apart, and
            // sanitize makes the rest usable as a file name; e.g. "My clip (1).mp4" becomes
            // "a1b2c3d4_My_clip__1_.mp4".
            File cacheDir = getCacheSubdir();
            String safeName = id + "_" + sanitize(displayName);
            File destFile = new File(cacheDir, safeName);

            // The copy is made first, so size and the metadata probe below read the local file and
            // not the content URI.
            copyUriToFile(resolver, uri, destFile);

            JSObject resultObj = new JSObject();
            resultObj.put("name", displayName);
            resultObj.put("mimeType", mimeType);
            resultObj.put("size", destFile.length());
            resultObj.put("path", destFile.getAbsolutePath());

            // Video-Metadaten ermitteln
            String ext = getExtension(displayName);
            // Either test is enough, so a file whose provider reports a generic type still counts
            // as video when its name ends in, e.g., ".mkv".
            boolean isVideo = mimeType.startsWith("video/")
                || isVideoExtension(ext);
            resultObj.put("isVideo", isVideo);

            if (isVideo) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // A failed probe only leaves durationMs, width and height out; the pick still
                // resolves with the copied file.
                try {
                    retriever.setDataSource(destFile.getAbsolutePath());
                    String durStr = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String wStr = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String hStr = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if (durStr != null) resultObj.put("durationMs", Long.parseLong(durStr));
                    if (wStr != null) resultObj.put("width", Integer.parseInt(wStr));
                    if (hStr != null) resultObj.put("height", Integer.parseInt(hStr));
                } catch (Exception e) {
                    Log.w(TAG, "Metadata probe failed", e);
                } finally {
                    retriever.release();
                }
            }

            call.resolve(resultObj);
        } catch (Exception e) {
            Log.e(TAG, "pickMedia failed", e);
            call.reject("Pick failed: " + e.getMessage());
        }
    }

    // ── convert ────────────────────────────────────────────────────────────

    @PluginMethod
    public void convert(PluginCall call) {
        // Only one export at a time. This check runs on the plugin thread, while the listener
        // clears the flag on the main thread.
        if (converting) {
            call.reject("Conversion already in progress");
            return;
        }

        String inputPath = call.getString("inputPath");
        if (inputPath == null || inputPath.isEmpty()) {
            call.reject("inputPath is required");
            return;
        }

        File inputFile = new File(inputPath);
        if (!inputFile.exists()) {
            call.reject("Input file not found: " + inputPath);
            return;
        }

        // Parameter
        long startMs = call.getLong("startMs", 0L);
        // With the default endMs of 0, or any end not after the start, clipping is skipped,
        // because the check below needs endMs > startMs; a negative startMs also skips it.
        long endMs = call.getLong("endMs", 0L);
        // These limits are not tied to orientation: below, the larger one bounds the longer side
        // and the smaller one the shorter side.
        int maxWidth = call.getInt("maxWidth", 1080);
        int maxHeight = call.getInt("maxHeight", 1920);
        // 0 leaves the bitrate to the default encoder factory.
        int videoBitrate = call.getInt("videoBitrate", 0); // 0 = auto

        String id = UUID.randomUUID().toString().substring(0, 8);
        String outName = id + "_converted.mp4";
        File outputFile = new File(getCacheSubdir(), outName);
        String outputPath = outputFile.getAbsolutePath();

        // Set before the early return below; that path and a failed start reset it.
        converting = true;
        // Keep-alive lets the listener resolve or reject this call, or cancelConvert reject it,
        // after this method has returned.
        call.setKeepAlive(true);

        // MediaItem bauen
        MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
            .setUri(Uri.fromFile(inputFile));

        // Clipping
        if (endMs > startMs && startMs >= 0) {
            MediaItem.ClippingConfiguration clip =
                new MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startMs)
                    .setEndPositionMs(endMs)
                    .build();
            mediaItemBuilder.setClippingConfiguration(clip);
        }

        // Effekte: Auflösung begrenzen via Presentation-Effekt
        List<Effect> presentations = Collections.emptyList();

        // Video-Abmessungen ermitteln
        int srcWidth = 0, srcHeight = 0;
        // Reads the displayed size. A rotation of 90 or 270 degrees swaps width and height, so a
        // clip stored as 1920x1080 with rotation 90 is treated as 1080x1920.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(inputFile.getAbsolutePath());
            String wStr = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String hStr = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotStr = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (wStr != null) srcWidth = Integer.parseInt(wStr);
            if (hStr != null) srcHeight = Integer.parseInt(hStr);
            int rot = rotStr != null ? Integer.parseInt(rotStr) : 0;
            if (rot == 90 || rot == 270) {
                // Abmessungen tauschen bei Rotation
                int tmp = srcWidth; srcWidth = srcHeight; srcHeight = tmp;
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read video dimensions", e);
            // Unknown dimensions skip scaling, so the output keeps the source resolution.
            srcWidth = 0;
            srcHeight = 0;
        } finally {
            try { retriever.release(); } catch (IOException ignored) {}
        }

        if (srcWidth > 0 && srcHeight > 0) {
            // Längere Seite auf das größere, kürzere Seite auf das kleinere Maximum begrenzen
            int effectiveMax = Math.max(maxWidth, maxHeight);
            int effectiveMin = Math.min(maxWidth, maxHeight);
            double scale = Math.min(
                effectiveMax / (double) Math.max(srcWidth, srcHeight),
                effectiveMin / (double) Math.min(srcWidth, srcHeight)
            );
            // Only downscales; a video already within both limits gets no Presentation effect.
            if (scale < 1.0) {
                // Clearing the lowest bit rounds down to an even size, e.g. 1279.5 floors to 1279
                // and then becomes 1278.
                int newW = (int) Math.floor(srcWidth * scale) & ~1; // multiple of 2
                int newH = (int) Math.floor(srcHeight * scale) & ~1;
                Log.d(TAG, "Scaling " + srcWidth + "x" + srcHeight + " → " + newW + "x" + newH);
                presentations = Collections.singletonList(
                    Presentation.createForWidthAndHeight(newW, newH,
                        Presentation.LAYOUT_SCALE_TO_FIT)
                );
            }
        }

        // The first list holds audio processors (none); the second holds the video effects.
        Effects effects = new Effects(Collections.emptyList(), presentations);
        EditedMediaItem editedMediaItem = new EditedMediaItem.Builder(mediaItemBuilder.build())
            .setEffects(effects)
            .build();

        // Without an activity there is no UI thread to run on, so the lock is released and the
        // call rejected.
        Activity activity = getActivity();
        if (activity == null) {
            converting = false;
            call.reject("Activity not available");
            return;
        }

        // Transformer auf dem UI-Thread bauen und starten; Bitrate über die Encoder-Factory setzen
        activity.runOnUiThread(() -> {
            // The Transformer is built, started and polled on this thread, and its listener
            // reports here too; convertCall and the poller are only touched from this thread.
            try {
                Context ctx = getContext();
                Transformer.Builder transBuilder = new Transformer.Builder(ctx)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC);

                // The requested VideoEncoderSettings give the target bitrate in bits per second;
                // otherwise the builder's default encoder factory is used.
                if (videoBitrate > 0) {
                    DefaultEncoderFactory encoderFactory = new DefaultEncoderFactory.Builder(ctx)
                        .setRequestedVideoEncoderSettings(
                            new VideoEncoderSettings.Builder()
                                .setBitrate(videoBitrate)
                                .build())
                        .build();
                    transBuilder.setEncoderFactory(encoderFactory);
                }

                Transformer transformer = transBuilder
                    .addListener(new Transformer.Listener() {
                        @Override
                        public void onCompleted(Composition composition, ExportResult result) {
                            // Clearing the flag first also ends any poll already queued, because
                            // the runnable checks it.
                            converting = false;
                            stopProgressPolling();
                            Log.d(TAG, "Conversion complete: " + outputFile.length() + " bytes");
                            JSObject res = new JSObject();
                            res.put("outputPath", outputPath);
                            res.put("size", outputFile.length());
                            // Resolves with the output path and the size in bytes of the finished
                            // MP4.
                            call.resolve(res);
                        }

                        @Override
                        public void onError(Composition composition, ExportResult result,
                                           ExportException exception) {
                            converting = false;
                            stopProgressPolling();
                            Log.e(TAG, "Conversion failed", exception);
                            // Rejects the kept-alive call with the exporter's message; the flag
                            // and polling are already reset, so a new convert is accepted.
                            call.reject("Konvertierung fehlgeschlagen: " + exception.getMessage());
                        }
                    })
                    .build();

                // Stored before start so that cancelConvert and handleOnDestroy can reach this
                // export.
                currentTransformer = transformer;
                convertCall = call;
                // start returns at once; the result arrives later through the listener above.
                transformer.start(editedMediaItem, outputPath);

                // Progress-Polling starten
                startProgressPolling(transformer);

                Log.d(TAG, "Conversion started: " + inputPath + " → " + outputPath);
            } catch (Exception e) {
                // A failure while building or starting releases the single-export lock, so a later
                // convert is accepted.
                converting = false;
                Log.e(TAG, "Failed to start conversion", e);
                call.reject("Failed to start conversion: " + e.getMessage());
            }
        });
    }

    // ── cancelConvert ──────────────────────────────────────────────────────

    @PluginMethod
    public void cancelConvert(PluginCall call) {
        // If nothing is running, the method only resolves.
        if (currentTransformer != null && converting) {
            // The Transformer and the progress poller are used on the UI thread the Transformer
            // was built on. A cancelled export calls no listener, so its convert call is rejected.
            new Handler(Looper.getMainLooper()).post(() -> {
                currentTransformer.cancel();
                stopProgressPolling();
                convertCall.reject("cancelled");
            });
            // Cleared at once rather than in the posted task, so polling stops at its next check
            // and convert accepts a new request as soon as this call resolves.
            converting = false;
            Log.d(TAG, "Conversion cancelled");
        }
        call.resolve();
    }

    // ── cleanup ────────────────────────────────────────────────────────────

    @PluginMethod
    public void cleanup(PluginCall call) {
        // Deletes the entries of the cache folder, picked copies and converted output alike, and
        // counts only the deletions that succeeded; it resolves with that count as "deleted".
        File dir = getCacheSubdir();
        int deleted = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.delete()) deleted++;
            }
        }
        Log.d(TAG, "Cleaned up " + deleted + " temp files");
        JSObject res = new JSObject();
        res.put("deleted", deleted);
        call.resolve(res);
    }

    // ── readFile ────────────────────────────────────────────────────────────
    // Liest eine lokale Datei und gibt sie base64-kodiert zurück.

    @PluginMethod
    public void readFile(PluginCall call) {
        String path = call.getString("path");
        if (path == null || path.isEmpty()) {
            call.reject("path is required");
            return;
        }

        File file = new File(path);
        // The canonical-path check runs before the existence check, so paths using ".." or
        // symbolic links that lead outside the cache folder are refused whether or not they exist.
        if (!isInCacheSubdir(file)) {
            call.reject("Access denied: " + path);
            return;
        }
        if (!file.exists()) {
            call.reject("File not found: " + path);
            return;
        }

        try {
            // The whole file goes into one array sized from its length, then it is Base64-encoded
            // without line breaks.
            byte[] bytes = new byte[(int) file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
                fis.read(bytes);
            }

            String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            JSObject res = new JSObject();
            res.put("data", base64);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Failed to read file: " + e.getMessage());
        }
    }

    // ── Progress Polling ───────────────────────────────────────────────────

    private void startProgressPolling(Transformer transformer) {
        // Runs on the main looper every 250 ms, the transformer's thread, and sends
        // convertProgress events with a 0–100 percentage whenever the transformer reports one.
        progressHandler = new Handler(Looper.getMainLooper());
        ProgressHolder progressHolder = new ProgressHolder();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // A stale run after completion, error or cancel stops here without rescheduling.
                if (!converting) return;
                try {
                    int state = transformer.getProgress(progressHolder);
                    if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                        JSObject progressData = new JSObject();
                        progressData.put("progress", progressHolder.progress);
                        notifyListeners("convertProgress", progressData);
                    }
                } catch (Exception e) {
                    // Kann passieren wenn Transformer schon beendet
                }
                // Reschedules itself only while the export runs, so the chain ends without
                // removeCallbacks.
                if (converting) {
                    progressHandler.postDelayed(this, 250);
                }
            }
        };
        progressHandler.postDelayed(progressRunnable, 250);
    }

    /**
     * Removes any pending poll and drops both references; calling it again does nothing more.
     */
    private void stopProgressPolling() {
        if (progressHandler != null && progressRunnable != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
        progressHandler = null;
        progressRunnable = null;
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private File getCacheSubdir() {
        // Creates video_converter under the app cache on demand; every entry point goes through
        // here, so the folder exists before files are written, listed or checked.
        File dir = new File(getContext().getCacheDir(), "video_converter");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    private boolean isInCacheSubdir(File file) {
        try {
            // The trailing separator keeps a sibling folder such as "video_converter_old" from
            // matching the prefix.
            String base = getCacheSubdir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        // Fallback name for when the query fails or returns no usable display name.
        String name = "media_file";
        try (Cursor cursor = resolver.query(
            uri,
            new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
            null, null, null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (nameIdx >= 0) {
                    String n = cursor.getString(nameIdx);
                    if (n != null && !n.isEmpty()) return n;
                }
            }
        } catch (Exception ignored) {}
        return name;
    }

    private void copyUriToFile(ContentResolver resolver, Uri sourceUri, File destination)
        throws Exception {
        // openInputStream may yield null; try-with-resources allows a null resource, and the check
        // below throws so that handlePickResult rejects the pick.
        try (InputStream in = resolver.openInputStream(sourceUri);
             FileOutputStream out = new FileOutputStream(destination)) {
            if (in == null) {
                throw new Exception("Cannot open input stream for " + sourceUri);
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /**
     * Replaces every character other than ASCII letters, digits, dot, underscore and hyphen with
     * "_", so a slash in a display name cannot add path segments.
     */
    private static String sanitize(String name) {
        return name.replaceAll("[^a-zA-Z0-9._\\-]", "_");
    }

    private static String getExtension(String fileName) {
        // Takes the text from the last dot and lowercases it, e.g. "Clip.MOV" gives ".mov"; a name
        // without a dot gives "", which matches no video extension.
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) return fileName.substring(dot).toLowerCase();
        return "";
    }

    private static boolean isVideoExtension(String ext) {
        // matches needs the whole string to fit, so only the dot plus one listed extension
        // qualifies.
        return ext.matches("\\.(mp4|webm|mov|avi|mkv|3gp|3gpp|ogv|m4v|hevc|h265|ts|mts|m2ts|flv|wmv)");
    }

    @Override
    protected void handleOnDestroy() {
        // Cancels a running export, stops polling, then deletes every file in the cache folder
        // before the plugin goes away.
        if (converting && currentTransformer != null) {
            try { currentTransformer.cancel(); } catch (Exception ignored) {}
        }
        converting = false;
        stopProgressPolling();
        // Aufräumen
        File dir = getCacheSubdir();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) { f.delete(); }
        }
        super.handleOnDestroy();
    }
}
