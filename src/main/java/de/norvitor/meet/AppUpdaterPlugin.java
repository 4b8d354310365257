/*
 * Gives the web layer of a Capacitor app three calls: read the installed version, download an
 * update package through the system DownloadManager, and hand that package to the system
 * installer. downloadUpdate saves the download under one fixed file name in the app's external
 * Downloads folder. It registers a completion receiver that settles the pending call and starts a
 * polling thread that emits downloadProgress events until the download ends. installUpdate looks
 * for that same file, so it only succeeds after a download has written it. The download id,
 * receiver and pending call are instance fields shared between these steps.
 */
package de.norvitor.meet;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

    private static final String TAG = "AppUpdater";
    /**
     * File name shared by downloadUpdate and installUpdate; each new download deletes any earlier
     * file under this name before enqueuing.
     */
    private static final String APK_FILE_NAME = "3dns-meet-update.apk";
    /**
     * Id from DownloadManager.enqueue for the latest download; the receiver compares broadcast ids
     * against it, and -1 means none has started.
     */
    private long currentDownloadId = -1;
    /**
     * Completion receiver of the latest download, null once it has fired; kept so a newer download
     * or destroy can unregister it.
     */
    private BroadcastReceiver downloadReceiver = null;
    /**
     * Pending call of the download whose receiver is registered; rejected when a newer download
     * replaces it.
     */
    private PluginCall downloadCall = null;

    /**
     * Get the current installed app version.
     * Returns: { versionName: string, versionCode: number }
     */
    @PluginMethod
    public void getCurrentVersion(PluginCall call) {
        try {
            // Flags 0 asks for no extra package details; any lookup failure is caught below and
            // turned into a rejection.
            PackageInfo pInfo = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);

            JSObject result = new JSObject();
            result.put("versionName", pInfo.versionName);

            // getLongVersionCode exists from API 28 (P); older releases only have the int
            // versionCode field, so the same key is filled either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                result.put("versionCode", pInfo.getLongVersionCode());
            } else {
                result.put("versionCode", pInfo.versionCode);
            }

            call.resolve(result);
        } catch (Exception e) {
            call.reject("Could not get version info: " + e.getMessage());
        }
    }

    /**
     * Download APK from the given URL to app's external files directory.
     * Resolves when download completes.
     */
    @PluginMethod
    public void downloadUpdate(PluginCall call) {
        String downloadUrl = call.getString("url");
        // An absent or empty url is rejected before the file system or DownloadManager is touched.
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            call.reject("url is required");
            return;
        }

        try {
            // Delete old downloaded APK if exists
            File oldFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILE_NAME);
            // Deleting the earlier file means installUpdate, which checks only this fixed name,
            // cannot pick up a package left by a previous download.
            if (oldFile.exists()) {
                oldFile.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle("3DNS Meet Update");
            request.setDescription("Update wird heruntergeladen…");
            request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE);
            // The destination matches the path installUpdate rebuilds with getExternalFilesDir and
            // the same folder and name.
            request.setDestinationInExternalFilesDir(
                    getContext(),
                    Environment.DIRECTORY_DOWNLOADS,
                    APK_FILE_NAME);
            request.setMimeType("application/vnd.android.package-archive");

            DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns at once with the new id; overwriting currentDownloadId means
            // completion broadcasts for any earlier download no longer match.
            currentDownloadId = dm.enqueue(request);

            Log.i(TAG, "APK download started: id=" + currentDownloadId + " url=" + downloadUrl);

            // Unregister previous receiver if any
            if (downloadReceiver != null) {
                try {
                    // Unregister errors are swallowed so the new download can proceed.
                    getContext().unregisterReceiver(downloadReceiver);
                } catch (Exception ignored) {}
                // Its call is answered here, as its receiver can no longer settle it
                downloadCall.reject("Download replaced by a newer download");
            }
            downloadCall = call;

            // Register broadcast receiver for completion
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast may concern other downloads, so only the current id is
                    // handled; -1 is the default when the extra is absent.
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (id == currentDownloadId) {
                        try {
                            // Unregistering on the first matching broadcast settles the call once.
                            context.unregisterReceiver(this);
                        } catch (Exception ignored) {}
                        downloadReceiver = null;

                        // Check download status
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(currentDownloadId);
                        // The completion broadcast is sent for failed downloads too, so the stored
                        // status decides between resolve and reject.
                        Cursor cursor = dm.query(query);
                        if (cursor != null && cursor.moveToFirst()) {
                            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int status = cursor.getInt(statusIndex);
                            cursor.close();

                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                Log.i(TAG, "APK download completed successfully");
                                JSObject result = new JSObject();
                                result.put("completed", true);
                                call.resolve(result);
                            } else {
                                Log.e(TAG, "APK download failed with status: " + status);
                                call.reject("Download failed with status: " + status);
                            }
                        } else {
                            if (cursor != null) cursor.close();
                            // No row for the id leaves the status unknown, and the call is
                            // rejected.
                            call.reject("Download status unknown");
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From API 33 (TIRAMISU) a context-registered receiver must state whether it is
            // exported; the download broadcast comes from the system, outside the app, so it is
            // registered as exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(downloadReceiver, filter);
            }

            // Also poll for progress and notify listener
            notifyDownloadProgress(dm, currentDownloadId);

        } catch (Exception e) {
            Log.e(TAG, "Download failed", e);
            call.reject("Download failed: " + e.getMessage());
        }
    }

    /**
     * Install the downloaded APK.
     * Triggers the system "Install app?" dialog.
     * Requires REQUEST_INSTALL_PACKAGES permission.
     */
    @PluginMethod
    public void installUpdate(PluginCall call) {
        try {
            // Rebuilds the same path downloadUpdate writes to.
            File apkFile = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILE_NAME);
            if (!apkFile.exists()) {
                call.reject("No downloaded APK found. Call downloadUpdate() first.");
                return;
            }

            // Use FileProvider to generate a content:// URI
            Uri apkUri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    apkFile);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK is needed to start an activity from a plain Context; the read grant lets
            // the installer open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            getContext().startActivity(intent);
            Log.i(TAG, "Package installer launched");
            // Resolves as soon as the installer is shown, not when the user finishes installing.
            call.resolve();

        } catch (Exception e) {
            Log.e(TAG, "Install failed", e);
            call.reject("Install failed: " + e.getMessage());
        }
    }

    /**
     * Poll download progress and dispatch it to JS as "downloadProgress" events.
     */
    private void notifyDownloadProgress(DownloadManager dm, long downloadId) {
        // A background thread because the loop sleeps; it keeps polling through pending, running
        // and paused states and stops on success, failure, a missing row or interruption.
        new Thread(() -> {
            boolean done = false;
            while (!done) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor cursor = dm.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int downloadedIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    int totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

                    int status = cursor.getInt(statusIdx);
                    long downloaded = cursor.getLong(downloadedIdx);
                    long total = cursor.getLong(totalIdx);

                    // Events are sent only once a positive total size is known, which also avoids
                    // dividing by zero.
                    if (total > 0) {
                        // Multiplying before dividing keeps whole percents in long arithmetic:
                        // 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25.
                        int percent = (int) (downloaded * 100 / total);
                        JSObject progress = new JSObject();
                        progress.put("percent", percent);
                        progress.put("bytesDownloaded", downloaded);
                        progress.put("totalBytes", total);
                        notifyListeners("downloadProgress", progress);
                    }

                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        done = true;
                    }
                    cursor.close();
                } else {
                    if (cursor != null) cursor.close();
                    done = true;
                }

                try {
                    // Polls about twice a second.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    done = true;
                }
            }
        }).start();
    }

    @Override
    protected void handleOnDestroy() {
        // Unregistering here keeps the receiver from outliving the plugin; the polling thread is
        // left to end on its own.
        if (downloadReceiver != null) {
            try {
                getContext().unregisterReceiver(downloadReceiver);
            } catch (Exception ignored) {}
            downloadReceiver = null;
        }
        super.handleOnDestroy();
    }
}
