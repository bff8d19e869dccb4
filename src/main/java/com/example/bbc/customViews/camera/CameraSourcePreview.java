/*
 * The view that shows the camera preview of a CameraSource. It holds one SurfaceView, sized to the
 * preview's aspect ratio and centred. start only records the source: the camera is opened once the
 * surface exists, and closed again when the surface goes away (the view is hidden), to be reopened
 * when it comes back. stop closes the camera and forgets the start request; release also releases
 * the source and its detector.
 */
package com.example.bbc.customViews.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    private CameraSource cameraSource;
    /**
     * True from start until stop; the camera runs while this and surfaceAvailable are both true.
     */
    private boolean startRequested = false;
    private boolean surfaceAvailable = false;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    /**
     * Shows the given source. Throws when the surface already exists and the camera can't start.
     */
    public void start(CameraSource cameraSource) throws IOException {
        if (cameraSource == null) {
            stop();
            return;
        }
        if (this.cameraSource != null && this.cameraSource != cameraSource)
            this.cameraSource.stop();

        this.cameraSource = cameraSource;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) cameraSource.stop();
    }

    public void release() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable && cameraSource != null) {
            cameraSource.start(surfaceView.getHolder());
            // The preview size is known now: fit the surface to it.
            requestLayout();
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceAvailable = false;
            // The camera can't keep drawing on a gone surface; startRequested brings it back.
            if (cameraSource != null) cameraSource.stop();
        }
    }

    // region Layout
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Fit the preview's aspect ratio inside the view; without a running camera, fill it.
        Size previewSize = cameraSource != null ? cameraSource.getPreviewSize() : null;
        if (previewSize != null && width > 0 && height > 0) {
            float scale = Math.min((float) width / previewSize.getWidth(), (float) height / previewSize.getHeight());
            width = Math.round(previewSize.getWidth() * scale);
            height = Math.round(previewSize.getHeight() * scale);
        }
        surfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childWidth = surfaceView.getMeasuredWidth();
        int childHeight = surfaceView.getMeasuredHeight();
        int childLeft = (right - left - childWidth) / 2;
        int childTop = (bottom - top - childHeight) / 2;
        surfaceView.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }
    // endregion
}
