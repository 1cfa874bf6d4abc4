/*
 * Shows a full-screen live preview from camera index 1. The surface holder callbacks drive the
 * camera's life: surfaceCreated opens the camera and binds it to the holder, surfaceChanged picks
 * a preview size and starts the preview, and surfaceDestroyed or onDestroy release it. All of them
 * share the camera field.
 */
package com.evnovik.flashlight;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class MirrorActivity extends Activity implements SurfaceHolder.Callback
{
    private SurfaceHolder holder;
    /**
     * Non-null only between a successful open and releaseCamera. surfaceChanged does nothing while
     * it is null.
     */
    private Camera camera = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.a5);

        SurfaceView preview = ((SurfaceView) findViewById(R.id.df));
        this.holder = preview.getHolder();
        this.holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder)
    {
        // Opens only when no camera is held, so a second surfaceCreated does not open it twice.
        if(camera == null)
        {
            try
            {
                camera = Camera.open(1);
                // Rotates the preview by 90 degrees, which is why surfaceChanged compares against
                // height over width.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(holder);
            }
            catch(Exception exception)
            {
                // On any failure the user sees a message and the screen closes. releaseCamera
                // frees a camera that opened before a later call failed.
                Toast.makeText(getApplicationContext(), R.string.av, Toast.LENGTH_LONG).show();

                finish();

                releaseCamera();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height)
    {
        if(camera == null)
            return;

        Camera.Parameters params = camera.getParameters();

        // The target is height over width because the rotated preview swaps the surface's sides.
        // Example: a 1080 x 1920 surface gives 1920 / 1080, about 1.778, so a 1920 x 1080 size
        // matches exactly and ends the search.
        float checkRatio = (float) height / width;
        // Starts at 100 so the first size examined normally becomes the best so far. After that it
        // holds the smallest difference seen.
        float tolerance = 100;

        // The preview is rotated, so the surface's sides start swapped
        int previewWidth = height;
        int previewHeight = width;

        for(Camera.Size sizeIterator : params.getSupportedPreviewSizes())
        {
            float ratio = (float) sizeIterator.width / sizeIterator.height;

            if(ratio == checkRatio)
            {
                previewWidth = sizeIterator.width;
                previewHeight = sizeIterator.height;

                break;
            }

            float difference = Math.abs(ratio - checkRatio);

            if(difference < tolerance)
            {
                previewWidth = sizeIterator.width;
                previewHeight = sizeIterator.height;

                tolerance = difference;
            }
        }

        // previewWidth and previewHeight keep the swapped surface sides only if no supported size
        // was taken.
        params.setPreviewSize(previewWidth, previewHeight);

        camera.setParameters(params);
        // Parameters must be applied before startPreview so the preview runs at the chosen size.
        camera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder)
    {
        releaseCamera();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        releaseCamera();
    }

    /**
     * The null check makes repeated calls do nothing, such as onDestroy after surfaceDestroyed.
     */
    private void releaseCamera()
    {
        if(camera != null)
        {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
