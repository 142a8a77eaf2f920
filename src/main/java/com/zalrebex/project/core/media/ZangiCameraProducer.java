/*
 * All state is static, so there is one camera and one camera thread at a time. openCamera stores
 * the frame rate, size, surface and callback, starts the thread on first use and runs open there
 * while the caller waits. open drops any current camera, takes the first one facing the chosen way
 * and wires it to the stored surface and callback. toggleCamera reopens with the stored settings,
 * and stopCameraThread ends the thread so the next openCamera makes a new one.
 */
package com.zalrebex.project.core.media;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zalrebex.project.core.utils.Log;

import java.util.concurrent.CountDownLatch;

/**
 * The one camera of a video call. It is opened on its own thread, so preview frames are delivered
 * there and not on the main thread. The last preview target is kept so a camera switch can reopen
 * into it.
 */
public class ZangiCameraProducer {
    private static final String TAG = ZangiCameraProducer.class.getCanonicalName();

    private static Camera sCamera;
    private static boolean sUseFrontFacing = true;
    private static boolean sBuffersAdded;
    private static HandlerThread sCameraThread;
    private static int sFps;
    private static int sWidth;
    private static int sHeight;
    private static SurfaceTexture sSurface;
    private static Camera.PreviewCallback sCallback;

    public static synchronized Camera getCamera() {
        return sCamera;
    }

    public static boolean isAddCallbackBufferSupported() {
        return true;
    }

    public static synchronized boolean isBuffersAdded() {
        return sBuffersAdded;
    }

    public static synchronized void setBuffersAdded(boolean buffersAdded) {
        sBuffersAdded = buffersAdded;
    }

    public static void addCallbackBuffer(Camera camera, byte[] buffer) {
        camera.addCallbackBuffer(buffer);
    }

    public static void setDisplayOrientation(Camera camera, int degrees) {
        camera.setDisplayOrientation(degrees);
    }

    public static synchronized void useFrontFacingCamera() {
        sUseFrontFacing = true;
    }

    public static synchronized boolean isFrontFacingCameraEnabled() {
        return sUseFrontFacing;
    }

    /**
     * Opens the front or back camera, as chosen, with frames going to the surface and the callback.
     * Returns null when no such camera opens.
     */
    public static Camera openCamera(int fps, int width, int height, SurfaceTexture surface, Camera.PreviewCallback callback) {
        synchronized (ZangiCameraProducer.class) {
            sFps = fps;
            sWidth = width;
            sHeight = height;
            sSurface = surface;
            sCallback = callback;
            if (sCameraThread == null) {
                sCameraThread = new HandlerThread("CameraThread");
                sCameraThread.start();
            }
        }
        // On the camera thread itself open runs directly, since a task posted there could not
        // start until this call returns and the wait below would never end.
        if (Looper.myLooper() == sCameraThread.getLooper()) {
            open();
            return getCamera();
        }
        // The latch is counted down in finally so the caller wakes even when open throws; an
        // interrupted wait returns whatever camera exists at that moment.
        final CountDownLatch opened = new CountDownLatch(1);
        new Handler(sCameraThread.getLooper()).post(() -> {
            try {
                open();
            } finally {
                opened.countDown();
            }
        });
        try {
            opened.await();
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
        return getCamera();
    }

    private static synchronized void open() {
        releaseCamera();
        int wanted = sUseFrontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                try {
                    sCamera = Camera.open(i);
                    if (sSurface != null) {
                        sCamera.setPreviewTexture(sSurface);
                    }
                    // isAddCallbackBufferSupported always returns true, so the buffered callback
                    // is used; the camera then fills only buffers queued through
                    // addCallbackBuffer, and sBuffersAdded records whether that was done.
                    if (isAddCallbackBufferSupported()) {
                        sCamera.setPreviewCallbackWithBuffer(sCallback);
                    } else {
                        sCamera.setPreviewCallback(sCallback);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    // A half-set-up camera is released, so getCamera gives null and openCamera
                    // returns null.
                    releaseCamera();
                }
                // Only the first camera facing the wanted way is tried; with none, sCamera stays
                // null from the release above.
                return;
            }
        }
    }

    /**
     * Switches to the front camera when front is true, else the back one, reopening into the last
     * preview target.
     */
    public static void toggleCamera(boolean front) {
        synchronized (ZangiCameraProducer.class) {
            sUseFrontFacing = front;
        }
        // Before any openCamera the stored surface and callback are null, so the camera then opens
        // with no preview target.
        openCamera(sFps, sWidth, sHeight, sSurface, sCallback);
    }

    public static synchronized void releaseCamera() {
        if (sCamera != null) {
            sCamera.setPreviewCallback(null);
            sCamera.stopPreview();
            sCamera.release();
            sCamera = null;
        }
        // Reset because buffers queued on the released camera are gone, so new ones must be added
        // for the next camera.
        sBuffersAdded = false;
    }

    public static synchronized void stopCameraThread() {
        if (sCameraThread != null) {
            sCameraThread.quitSafely();
            sCameraThread = null;
        }
    }
}
