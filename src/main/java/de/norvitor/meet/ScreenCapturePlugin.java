package de.norvitor.meet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Mirrors the screen into a virtual display and keeps only the newest frame as a base64 JPEG,
 * which JS fetches by polling getFrame.
 */
@CapacitorPlugin(name = "ScreenCapture")
public class ScreenCapturePlugin extends Plugin {
    private static final String TAG = "ScreenCapture";

    private int captureWidth;
    private int captureHeight;

    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    private volatile boolean isCapturing = false;

    private HandlerThread captureThread;
    private Handler captureHandler;

    // Latest encoded frame as base64 JPEG
    private volatile String latestFrame = null;
    // Monotonic frame counter — JS uses this to detect new frames
    private volatile long frameSeq = 0;

    @Override
    public void load() {
        projectionManager = (MediaProjectionManager)
            getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    @PluginMethod
    public void requestScreenCapture(PluginCall call) {
        Intent captureIntent = projectionManager.createScreenCaptureIntent();
        startActivityForResult(call, captureIntent, "handleCaptureResult");
    }

    @ActivityCallback
    private void handleCaptureResult(PluginCall call, ActivityResult result) {
        // Returns without a reply when there is no saved call to answer.
        if (call == null) return;

        if (result.getResultCode() != Activity.RESULT_OK) {
            call.reject("Screen capture permission denied");
            return;
        }

        // Start foreground service first
        Intent fgIntent = new Intent(getContext(), CallForegroundService.class);
        // Android 10+ gives the projection only to a foreground service of the mediaProjection
        // type. The service starts asynchronously and starts the capture once it has that type.
        fgIntent.setAction("de.norvitor.meet.START_SCREEN_SHARE");
        CallForegroundService.screenShareStarter = () -> startCapture(result.getResultCode(), result.getData(), call);
        getContext().startService(fgIntent);
    }

    private void startCapture(int resultCode, Intent data, PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity not available");
            return;
        }

        // Get actual screen dimensions, then scale down to target resolution
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int screenW = metrics.widthPixels;
        int screenH = metrics.heightPixels;
        int density = metrics.densityDpi;

        // Limit the longer side to 854 px while keeping aspect ratio (even dimensions)
        int width, height;
        // For example, 1080x2400 gives a scale of about 0.356 and a width of 384, with the long
        // side at or just under 854. Screens already within 854 keep their size, which may be odd.
        float scale = 854.0f / Math.max(screenW, screenH);
        if (scale < 1.0f) {
            // Clearing the lowest bit rounds down to an even number; for example, 385 becomes 384.
            width = (int) (screenW * scale) & ~1;
            height = (int) (screenH * scale) & ~1;
        } else {
            width = screenW;
            height = screenH;
        }
        captureWidth = width;
        captureHeight = height;

        // A capture that is still running is released before its fields are replaced
        cleanupCapture();

        // Reset frame state
        latestFrame = null;
        frameSeq = 0;

        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        final MediaProjection projection = mediaProjection;

        // Two buffers are enough because acquireLatestImage discards older images, so the loop
        // never works through a backlog.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);

        // Register callback to detect when MediaProjection is stopped externally; Android 14+
        // requires it before the virtual display is created
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // A projection replaced by a newer capture leaves that capture running
                if (mediaProjection != null && mediaProjection != projection) return;
                Log.d(TAG, "MediaProjection stopped by system");
                // cleanupCapture can run more than once, because every field it releases is
                // null-checked and then cleared.
                cleanupCapture();
                // Notify JS on main thread
                new Handler(Looper.getMainLooper()).post(() -> {
                    notifyListeners("screenCaptureStopped", new JSObject());
                });
            }
        }, null);

        virtualDisplay = mediaProjection.createVirtualDisplay(
            "ScreenCapture",
            width, height, density,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            imageReader.getSurface(), null, null
        );

        // Must be set before the loop is posted, or its first run would return at once.
        isCapturing = true;

        // Start on a dedicated thread so Bitmap/JPEG work doesn't block the main loop
        captureThread = new HandlerThread("ScreenCaptureThread");
        captureThread.start();
        captureHandler = new Handler(captureThread.getLooper());
        captureHandler.post(frameCaptureLoop);

        JSObject ret = new JSObject();
        ret.put("width", captureWidth);
        ret.put("height", captureHeight);
        call.resolve(ret);

        Log.d(TAG, "Screen capture started: " + width + "x" + height);
    }

    // Captures and encodes one frame, then schedules the next
    private final Runnable frameCaptureLoop = new Runnable() {
        @Override
        public synchronized void run() {
            // cleanupCapture clears this flag, so a run that is already queued exits without
            // touching the released reader.
            if (!isCapturing) return;

            Image image = null;
            try {
                image = imageReader.acquireLatestImage();
                if (image != null) {
                    encodeFrame(image);
                }
            } catch (Exception e) {
                Log.e(TAG, "Frame error", e);
            } finally {
                if (image != null) {
                    // Every acquired image must be closed, or the reader runs out of its two
                    // buffers and stops delivering frames.
                    image.close();
                }
            }

            // ~10 FPS
            if (isCapturing && captureHandler != null) {
                // Each run waits 100 ms after encoding finishes, so the real rate is at most about
                // 10 FPS.
                captureHandler.postDelayed(this, 100);
            }
        }
    };

    private void encodeFrame(Image image) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Row stride can exceed width times pixel stride. For example, width 384 at 4 bytes is
        // 1536 bytes; a stride of 1600 gives 64 bytes of padding, which is 16 extra pixels.
        int rowPadding = rowStride - pixelStride * captureWidth;

        // Create a bitmap with the padded width, then copy from buffer
        Bitmap bitmap = Bitmap.createBitmap(
            captureWidth + rowPadding / pixelStride,
            captureHeight,
            Bitmap.Config.ARGB_8888
        );
        // The bitmap is widened by the padding so each buffer row maps to exactly one bitmap row.
        bitmap.copyPixelsFromBuffer(buffer);

        // Crop to actual size if row padding existed
        if (bitmap.getWidth() != captureWidth) {
            Bitmap cropped = Bitmap.createBitmap(bitmap, 0, 0, captureWidth, captureHeight);
            bitmap.recycle();
            bitmap = cropped;
        }

        // JPEG quality 30
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        bitmap.recycle();

        latestFrame = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        // Starts again from 0 on every capture start; JS compares it with the last value it saw to
        // skip frames it already has.
        frameSeq++;

        if (frameSeq <= 3) {
            Log.d(TAG, "Frame " + frameSeq + " encoded, size=" + latestFrame.length());
        }
    }

    // JS polls this to get the latest frame
    @PluginMethod
    public void getFrame(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("seq", frameSeq);
        // Before the first frame arrives, only seq is returned and data is absent.
        if (latestFrame != null) {
            ret.put("data", latestFrame);
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void stopScreenCapture(PluginCall call) {
        cleanupCapture();

        // Stop the foreground service
        Intent fgIntent = new Intent(getContext(), CallForegroundService.class);
        fgIntent.setAction("de.norvitor.meet.STOP_SCREEN_SHARE");
        getContext().startService(fgIntent);

        call.resolve();
    }

    private void cleanupCapture() {
        // Waits for a frame in progress, which uses the reader and the handler released below
        synchronized (frameCaptureLoop) {
            isCapturing = false;
        }
        latestFrame = null;

        if (captureThread != null) {
            // quitSafely still runs messages that are already due; the flag cleared above stops
            // them from scheduling more.
            captureThread.quitSafely();
            captureThread = null;
        }
        captureHandler = null;

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        Log.d(TAG, "Screen capture cleaned up");
    }

    @Override
    protected void handleOnDestroy() {
        cleanupCapture();
        super.handleOnDestroy();
    }
}
