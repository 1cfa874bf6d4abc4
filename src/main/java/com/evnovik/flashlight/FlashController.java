/*
 * Switches the camera flash between torch and off through the old android.hardware.Camera API,
 * with one shared instance so all callers use the same camera and torch flag. openCamera opens the
 * device, turnOn sets torch mode and starts a preview (opening the camera first if needed),
 * turnOff undoes that, and releaseCamera frees the device.
 */
package com.evnovik.flashlight;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;

import java.io.IOException;

public class FlashController {

    private Camera camera = null;
    private Camera.Parameters parameters;
    private boolean torchOn = false;

    private static FlashController instance = null;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static FlashController getInstance() {
        if (instance == null) {
            synchronized (FlashController.class) {
                if (instance == null) {
                    instance = new FlashController();
                }
            }
        }

        return instance;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    public void turnOff() {
        if (camera != null) {
            try {
                parameters = camera.getParameters();

                // Only a camera currently in torch mode is changed and has its preview stopped;
                // exceptions are printed and ignored, and torchOn is cleared either way.
                if (parameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(parameters);
                    camera.stopPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        torchOn = false;
    }

    public void turnOn(Context context) {
        if (camera != null) {
            try {
                // A fresh SurfaceTexture is attached as the preview target before startPreview; if
                // this throws, the torch setup below is still tried.
                camera.setPreviewTexture(new SurfaceTexture(1));
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no open camera this call opens it and then switches the torch on as above. A
            // failed open leaves torchOn as it was.
            openCamera(context, false);
            if (camera != null) {
                turnOn(context);
            }
            return;
        }

        // Reached after both try blocks whether or not they threw, so the flag records the request
        // rather than the device state.
        torchOn = true;
    }

    public void openCamera(Context context, boolean showError) {
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (Exception e) {
                e.printStackTrace();
                if (showError) {
                    showCameraErrorDialog(context);
                }
            }
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            // The field is nulled after release so a later openCamera opens the device again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void showCameraErrorDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.aq);
        builder.setTitle(R.string.au);
        // Back presses and outside taps cannot close the dialog; the OK listener is empty, so the
        // button only dismisses it.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }
}
