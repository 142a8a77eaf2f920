/*
 * Displays a live camera preview in a SurfaceView and configures the supplied Camera for it. The
 * constructor applies focus, frame-rate and pixel-format settings and registers the view as its
 * own SurfaceHolder callback. From then on, surface events drive the camera: surfaceChanged stops
 * the preview, reapplies the settings, picks a size for the surface and restarts the preview with
 * the frame callback, and surfaceDestroyed stops it. The owner hears about surface events through
 * CameraSurfaceCb and does all opening and releasing of the camera.
 */
package com.zalrebex.project.screens.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zalrebex.project.core.utils.Log;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static String TAG = CaptureCameraFragment.class.getCanonicalName();

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.PreviewCallback prevCb;
    private CameraSurfaceCb currSurfCb;
    private int prevFormat;
    /**
     * Returns the first supported range whose lower or upper bound is 30000 (frames per second
     * times 1000), or null when none matches, so the caller keeps the device default range.
     */
    private int[] get30FpsIfAvailable(Camera.Parameters params){
        int[] range = null;
        for (int[] fpsRange :  params.getSupportedPreviewFpsRange()) {
            if (fpsRange[0] == 30000 || fpsRange[1] == 30000) {
                range = fpsRange;
                break;
            }
        }

        return range;
    }
    /**
     * Among sizes within 0.1 of the surface's long-side/short-side ratio, keeps the one whose
     * height is closest to h, skipping square sizes. If none fits the ratio, it takes the closest
     * height of any non-square size. Example: a 1080x1920 surface gives a target of about 1.78, so
     * 1920x1080 qualifies and 640x480 (1.33) is skipped. Returns null for a null list or an
     * all-square list.
     */
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio=0;
        if (w > h) {
            targetRatio = (double) w / h;
        } else {
            targetRatio = (double) h / w;
        }
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            Log.d("Camera", "Checking size " + size.width + "w " + size.height + "h");
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (size.width == size.height) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff && size.width!=size.height) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }
    /**
     * Prefers continuous-picture focus, then auto, otherwise leaves focus as it is. It applies the
     * settings at once and returns the same object, so surfaceChanged can add a preview size and
     * apply it again.
     */
    private Camera.Parameters setCameraParams(int previewFormat) {
        Camera.Parameters params = mCamera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if(focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)){
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        int[] hifps = get30FpsIfAvailable(params);
        if(hifps != null)
            params.setPreviewFpsRange(hifps[0],hifps[1]);
        params.setPreviewFormat(previewFormat);
        mCamera.setParameters(params);
        return params;
    }


    public interface CameraSurfaceCb {
        void onSurfaceCreated();
        void onSurfaceChanged();
    }

    /**
     * Configures the camera immediately and rotates the displayed preview 90 degrees; the preview
     * itself only starts at the first surfaceChanged.
     */
    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback pc, int previewFormat, CameraPreview.CameraSurfaceCb csCb) {
        super(context);
        prevCb = pc;
        mCamera = camera;
        prevFormat = previewFormat;
        currSurfCb = csCb;
        setCameraParams(previewFormat);
        mCamera.setDisplayOrientation(90);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // deprecated setting, but required on Android versions prior to 3.0
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceCreated(final SurfaceHolder holder) {
        // The Surface has been created, notify the owner.
        currSurfCb.onSurfaceCreated();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            mCamera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, final int w, final int h) {

        // Nothing is configured until the holder has a surface.
        if (mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        // start preview with new settings
        try {
            // Settings are reapplied on every surface change, with the size taken from the new w
            // and h. A null size makes the next line throw, which lands in the catch and leaves
            // the preview stopped.
            Camera.Parameters params = setCameraParams(prevFormat);
            List<Camera.Size> supportedPreviewSizes = params.getSupportedPreviewSizes();
            Camera.Size finalSize = getOptimalPreviewSize(supportedPreviewSizes, w, h);
            params.setPreviewSize(finalSize.width, finalSize.height);
            mCamera.setParameters(params);
            mCamera.setPreviewDisplay(mHolder);
            // startPreview is posted to this view's queue, so it runs after this callback returns,
            // by which time setPreviewCallback below has attached the frame callback.
            post(new Runnable() { @Override public void run() { mCamera.startPreview(); } });
            mCamera.setPreviewCallback(prevCb);
            currSurfCb.onSurfaceChanged();
        } catch (Exception e){
            android.util.Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }
}
