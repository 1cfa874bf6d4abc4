/*
 * Shows a camera preview on a SurfaceView and switches the camera flash between torch and off. The
 * surface callbacks drive the lifecycle. surfaceCreated opens the camera and attaches the holder.
 * surfaceChanged records the size, configures the camera, restarts the preview and reports to the
 * callback. surfaceDestroyed releases the camera. The flags cameraOpened, previewing and torchOn
 * gate the public torch and release calls, so repeated calls do nothing. setCallback must be
 * called with the hosting Activity before the surface is created, because failure reporting and
 * orientation both use it.
 */
package com.evnovik.flashlight.view;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/** A basic Camera preview class */
public class GlassLightSurfacePreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * setCallback casts the callback to Activity, so the implementer must be the hosting Activity.
     */
    public interface CameraCallback {
        public void onPreviewStarted();
        public void onCameraFailed();
    }

    SurfaceHolder surfaceHolder;
    Camera camera;
    Camera.Parameters cameraParams;
    CameraCallback callback;
    /**
     * These hold the surface's height and width respectively, because surfaceChanged swaps them.
     * configureCamera uses them as the target preview size.
     */
    int previewWidth;
    int previewHeight;
    Activity activity;
    Context context;
    boolean cameraOpened = false;
    boolean previewing = false;
    /**
     * Set only by enableParamConfig. Without it, configureCamera sets the display orientation but
     * not the preview size or flash mode.
     */
    boolean paramsEnabled = false;
    private boolean torchOn = false;
    /**
     * When true, configureCamera derives the display orientation from camera 0's CameraInfo;
     * otherwise it uses a fixed 90 degrees.
     */
    private static boolean cameraInfoSupported = false;
    static {
        try
        {
            cameraInfoSupported = true;
        }
        catch (NoClassDefFoundError e)
        {
            cameraInfoSupported = false;
        }
    }

    GlassLightSurfacePreview(Context context) {
        super(context);
        this.context = context;
        initHolder();
    }

    public GlassLightSurfacePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHolder();
    }

    public GlassLightSurfacePreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHolder();
    }

    private void initHolder() {
        surfaceHolder = getHolder();
        // Registers this view so the surface lifecycle calls open, restart and release the camera.
        surfaceHolder.addCallback(this);
        // deprecated setting
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Needs an open camera, and also the activity from setCallback whenever cameraInfoSupported is
     * true.
     */
    private void configureCamera() {

        if (paramsEnabled) {
            List<Camera.Size> mSupportedPreviewSizes = cameraParams.getSupportedPreviewSizes();
            // The size with an aspect ratio within 0.1 of the target and the closest height wins.
            // For example, a target of 1920/1080 picks 1920x1080 (height diff 0) over 1280x720
            // (diff 360).
            double targetRatio = (double) previewWidth / previewHeight;

            // Try to find an size match aspect ratio and size
            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;
            int targetHeight = previewHeight;

            if (mSupportedPreviewSizes != null) {
                for (Camera.Size size : mSupportedPreviewSizes) {
                    double ratio = (double) size.width / size.height;
                    if (Math.abs(ratio - targetRatio) <= 0.1) {
                        if (Math.abs(size.height - targetHeight) < minDiff) {
                            optimalSize = size;
                            minDiff = Math.abs(size.height - targetHeight);
                        }
                    }

                }
            }

            // Cannot find the one match the aspect ratio, ignore the requirement
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                // No supported size came close in ratio, so this picks the closest height of any
                // ratio.
                for (Camera.Size size : mSupportedPreviewSizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }

            cameraParams.setPreviewSize(optimalSize.width, optimalSize.height);
            // The flash mode follows torchOn, so a reconfigure after a surface change keeps the
            // torch as it was.
            if (torchOn) {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(cameraParams);
        }
        if (cameraInfoSupported) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);

            int degrees = 0;
            switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0: degrees = 0; break;
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            int result;
            // Adding 360 keeps the value non-negative before the modulo. For example, sensor
            // orientation 90 with display rotation 270 gives (90 - 270 + 360) % 360 = 180.
            result = (info.orientation - degrees + 360) % 360;

            camera.setDisplayOrientation(result);
        } else {
            camera.setDisplayOrientation(90);
        }

    }

    public Camera.Parameters getCameraParam() {
        return cameraParams;
    }

    /**
     * Does nothing if the camera is already open. On a RuntimeException or a failed preview
     * display it calls callback, so setCallback must come first.
     */
    public void openCamera() {
        if (!cameraOpened) {
            try {
                camera = Camera.open();
                cameraParams = camera.getParameters();
                if (cameraParams.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    // This only edits cameraParams. The camera picks it up at the next
                    // setParameters call, made by configureCamera or a torch switch.
                    cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                cameraOpened = true;

                try {
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException exception) {
                    // Releases the camera and clears the state so a later openCamera call can try
                    // again.
                    camera.release();
                    camera = null;
                    cameraOpened = false;
                    callback.onCameraFailed();
                }

            } catch (RuntimeException ex) {
                cameraOpened = false;
                callback.onCameraFailed();
            }
        }
    }

    public void turnOffTorch() {
        // Acts only once a preview has started and while the torch is on.
        if (previewing && cameraOpened && torchOn) {
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParams);
            torchOn = false;
        }
    }

    public void turnOnTorch() {
        // Unlike turnOffTorch, this needs the view to be shown rather than a running preview.
        if (isShown() && cameraOpened && !torchOn) {
            if (cameraParams == null) {
                configureCamera();
            }
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParams);
            torchOn = true;
        }
    }

    public void releaseCamera() {
        if (cameraOpened) {
            // The preview is stopped before the camera is handed back.
            camera.stopPreview();
            camera.release();
            camera = null;
            cameraOpened = false;
        }
    }

    public void setCallback(CameraCallback callback) {
        this.callback = callback;
        // Throws ClassCastException if the callback is not an Activity.
        activity = (Activity) callback;
    }

    public void setCameraParam(Camera.Parameters param) {
        cameraParams = param;
        // Requires an open camera, since camera is null before openCamera succeeds and after
        // release.
        camera.setParameters(cameraParams);
    }

    public void enableParamConfig() {
        paramsEnabled = true;
    }

    /**
     * The surface's width is stored as previewHeight and its height as previewWidth. The preview
     * is restarted so the new size takes effect. Any exception calls callback, and previewing then
     * stays unchanged.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (cameraOpened) {
            previewHeight = width;
            previewWidth = height;

            try {
                configureCamera();
                camera.stopPreview();
                camera.startPreview();
                callback.onPreviewStarted();
                previewing = true;
            } catch (Exception e){
                callback.onCameraFailed();
            }
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Only opens the camera and attaches this holder; the preview starts in surfaceChanged.
        this.surfaceHolder = surfaceHolder;
        openCamera();

    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        releaseCamera();
    }

}
