/*
 * Runs the device camera (android.hardware.Camera) for the barcode scanner and feeds its preview
 * frames to a vision Detector. The Builder keeps the requested camera facing, preview size, frame
 * rate and focus mode; start opens the camera, picks the supported values closest to the requested
 * ones, shows the preview on the given surface and hands every NV21 preview frame to a single
 * processing thread. That thread only ever keeps the latest frame: a frame that arrives while the
 * detector is still busy replaces the waiting one, whose buffer goes straight back to the camera.
 * stop closes the camera and ends the thread; release also releases the detector.
 */
package com.example.bbc.customViews.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraSource {

    private static final String TAG = "CameraSource";

    public static final int CAMERA_FACING_BACK = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * Preview buffers handed to the camera: one being filled, one waiting, one in the detector.
     */
    private static final int BUFFER_COUNT = 3;

    private Context context;
    private Detector<?> detector;

    private int facing = CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    /**
     * The flash mode asked for through setFlashMode; applied when the camera opens.
     */
    private String flashMode;

    /**
     * Non-null only between a successful start and stop.
     */
    private android.hardware.Camera camera;
    private Size previewSize;
    /**
     * Clockwise angle, in degrees, by which the preview is turned to appear upright on screen.
     */
    private int displayAngle;
    /**
     * Rotation of the frames, as one of the Frame.ROTATION_ values, set with displayAngle.
     */
    private int frameRotation;
    private FrameProcessor frameProcessor;
    private Thread processingThread;

    private CameraSource() {
    }

    public static class Builder {
        private final CameraSource cameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            if (context == null) throw new IllegalArgumentException("No context supplied.");
            if (detector == null) throw new IllegalArgumentException("No detector supplied.");
            cameraSource.context = context;
            cameraSource.detector = detector;
        }

        public Builder setFacing(int facing) {
            if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT)
                throw new IllegalArgumentException("Invalid camera: " + facing);
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if (width <= 0 || height <= 0)
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) throw new IllegalArgumentException("Invalid fps: " + fps);
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * One of the android.hardware.Camera.Parameters FOCUS_MODE_ values; ignored when the
         * camera does not support it.
         */
        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    // region Start\Stop
    /**
     * Opens the camera and starts the preview on the holder's surface. Does nothing when already
     * started. Any failure to open or set up the camera comes out as IOException, with the camera
     * closed again.
     */
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (camera != null) return this;

        camera = openCamera();
        try {
            setUpCamera(surfaceHolder);
        } catch (IOException | RuntimeException e) {
            stop();
            throw e instanceof IOException ? (IOException) e : new IOException("Unable to start the camera.", e);
        }
        return this;
    }

    /**
     * Stops the preview and the processing thread and closes the camera, so that other apps can
     * use it. start may be called again afterwards.
     */
    public synchronized void stop() {
        if (frameProcessor != null) {
            frameProcessor.stop();
            frameProcessor = null;
        }
        if (processingThread != null) {
            try {
                processingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            processingThread = null;
        }
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                camera.setPreviewDisplay(null);
            } catch (Exception e) {
                Log.e(TAG, "Failed to clear camera preview.", e);
            } finally {
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector; the source cannot be started again.
     */
    public synchronized void release() {
        stop();
        if (detector != null) {
            detector.release();
            detector = null;
        }
    }

    private android.hardware.Camera openCamera() throws IOException {
        if (detector == null) throw new IOException("The camera source was released.");

        int cameraId = -1;
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        for (int i = 0; i < android.hardware.Camera.getNumberOfCameras(); i++) {
            android.hardware.Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) throw new IOException("Could not find requested camera.");

        android.hardware.Camera opened;
        try {
            opened = android.hardware.Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId + ".", e);
        }
        if (opened == null) throw new IOException("Could not open camera " + cameraId + ".");

        displayAngle = computeAngles(info);
        return opened;
    }

    /**
     * Applies the requested settings, starts the preview on the surface and the processing thread.
     */
    private void setUpCamera(SurfaceHolder surfaceHolder) throws IOException {
        android.hardware.Camera.Parameters parameters = camera.getParameters();

        android.hardware.Camera.Size size = selectPreviewSize(parameters);
        if (size != null) parameters.setPreviewSize(size.width, size.height);

        int[] fpsRange = selectFpsRange(parameters);
        if (fpsRange != null)
            parameters.setPreviewFpsRange(fpsRange[android.hardware.Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[android.hardware.Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);

        parameters.setPreviewFormat(ImageFormat.NV21);

        if (isSupported(focusMode, parameters.getSupportedFocusModes()))
            parameters.setFocusMode(focusMode);
        else if (focusMode != null)
            Log.i(TAG, "Camera focus mode " + focusMode + " is not supported on this device.");

        if (isSupported(flashMode, parameters.getSupportedFlashModes()))
            parameters.setFlashMode(flashMode);

        camera.setParameters(parameters);
        camera.setDisplayOrientation(displayAngle);

        // Read back what the camera settled on: the buffers and the frames must match it.
        android.hardware.Camera.Size actual = camera.getParameters().getPreviewSize();
        int width = actual.width;
        int height = actual.height;
        boolean turned = displayAngle == 90 || displayAngle == 270;
        previewSize = turned ? new Size(height, width) : new Size(width, height);

        int bufferSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        frameProcessor = new FrameProcessor(camera, detector, width, height, frameRotation);
        camera.setPreviewCallbackWithBuffer(frameProcessor);
        for (int i = 0; i < BUFFER_COUNT; i++) camera.addCallbackBuffer(new byte[bufferSize]);

        camera.setPreviewDisplay(surfaceHolder);
        camera.startPreview();

        processingThread = new Thread(frameProcessor, "CameraSourceFrames");
        processingThread.start();
    }
    // endregion

    // region Camera settings
    /**
     * Works out, from the screen rotation and the sensor orientation, the angle the preview is
     * turned on screen (returned) and the rotation the detector must apply to the frames.
     */
    private int computeAngles(android.hardware.Camera.CameraInfo info) {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
                default: degrees = 0;
            }
        }

        int angle;
        int display;
        if (info.facing == CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            display = (360 - angle) % 360; // the front preview is mirrored
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            display = angle;
        }
        frameRotation = angle / 90;
        return display;
    }

    /**
     * The supported preview size nearest to the requested one, or null when the camera lists none.
     */
    private android.hardware.Camera.Size selectPreviewSize(android.hardware.Camera.Parameters parameters) {
        List<android.hardware.Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null) return null;

        android.hardware.Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (android.hardware.Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * The supported fps range (scaled by 1000) nearest to the requested frame rate, or null.
     */
    private int[] selectFpsRange(android.hardware.Camera.Parameters parameters) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges == null) return null;

        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(wanted - range[android.hardware.Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(wanted - range[android.hardware.Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    private static boolean isSupported(String mode, List<String> supported) {
        return mode != null && supported != null && supported.contains(mode);
    }

    /**
     * Size of the running preview as it appears on screen (width and height swapped when the
     * preview is turned by 90 or 270 degrees), or null while the camera is not started.
     */
    public synchronized Size getPreviewSize() {
        return camera != null ? previewSize : null;
    }
    // endregion

    // region Flash
    /**
     * The camera's current flash mode while it runs (null when it has no flash), otherwise the
     * mode last asked for.
     */
    public synchronized String getFlashMode() {
        if (camera != null) return camera.getParameters().getFlashMode();
        return flashMode;
    }

    /**
     * Asks for one of the android.hardware.Camera.Parameters FLASH_MODE_ values. Returns false when
     * the running camera does not support it; before start the mode is kept and applied then.
     */
    public synchronized boolean setFlashMode(String mode) {
        flashMode = mode;
        if (camera == null) return true;

        android.hardware.Camera.Parameters parameters = camera.getParameters();
        if (!isSupported(mode, parameters.getSupportedFlashModes())) return false;
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        return true;
    }
    // endregion

    // region Frame processing
    /**
     * Receives the preview frames on the camera's callback thread and passes the latest one to the
     * detector on the processing thread. Each buffer goes back to the camera once it is done with.
     */
    private static class FrameProcessor implements Runnable, android.hardware.Camera.PreviewCallback {
        private final android.hardware.Camera camera;
        private final Detector<?> detector;
        private final int width;
        private final int height;
        private final int rotation;
        private final long startMillis = SystemClock.elapsedRealtime();

        private final Object lock = new Object();
        private boolean active = true;
        private byte[] pendingData;
        private int pendingId;

        FrameProcessor(android.hardware.Camera camera, Detector<?> detector, int width, int height, int rotation) {
            this.camera = camera;
            this.detector = detector;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }

        @Override
        public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
            if (data == null) return;
            synchronized (lock) {
                if (!active) return;
                // The detector has not taken the previous frame yet: drop it.
                if (pendingData != null) camera.addCallbackBuffer(pendingData);
                pendingData = data;
                pendingId++;
                lock.notifyAll();
            }
        }

        void stop() {
            synchronized (lock) {
                active = false;
                pendingData = null;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Frame frame;
                synchronized (lock) {
                    while (active && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) return;

                    data = pendingData;
                    pendingData = null;
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                            .setId(pendingId)
                            .setTimestampMillis(SystemClock.elapsedRealtime() - startMillis)
                            .setRotation(rotation)
                            .build();
                }

                try {
                    detector.receiveFrame(frame);
                } catch (Exception e) {
                    Log.e(TAG, "Exception thrown from receiver.", e);
                } finally {
                    // stop joins this thread before it closes the camera, so the camera is open.
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
    // endregion
}
