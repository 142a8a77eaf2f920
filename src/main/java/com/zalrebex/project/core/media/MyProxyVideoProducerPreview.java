/*
 * The producer and the surface may come in either order: setMyProducer opens the camera at once
 * when the surface is already available, else onSurfaceTextureAvailable does so later. Each open
 * goes through ZangiCameraProducer with the producer's frame rate, size and preview callback, and
 * the preview starts only when a camera came back. Losing the surface releases that shared camera.
 */
package com.zalrebex.project.core.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;

/**
 * The local camera preview of a video call. When its surface is ready the producer's camera is
 * opened into it; prevAvail, when set, runs on the next frame shown.
 */
public class MyProxyVideoProducerPreview extends TextureView implements TextureView.SurfaceTextureListener {
    public Runnable prevAvail;
    private ZangiProxyVideoProducer mProducer;

    public MyProxyVideoProducerPreview(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setMyProducer(ZangiProxyVideoProducer producer) {
        mProducer = producer;
        if (isAvailable()) {
            openCamera(getSurfaceTexture());
        }
    }

    public void removeFromSuperview() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private void openCamera(SurfaceTexture surface) {
        ZangiProxyVideoProducer producer = mProducer;
        if (producer != null && ZangiCameraProducer.openCamera(producer.mFps, producer.mFrameWidth, producer.mFrameHeight, surface, producer.previewCallback) != null) {
            producer.startCameraPreview();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        openCamera(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        requestLayout();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        ZangiCameraProducer.releaseCamera();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        Runnable r = prevAvail;
        // Cleared before it runs, so a Runnable set once runs on one frame only and a later frame
        // finds nothing.
        if (r != null) {
            prevAvail = null;
            r.run();
        }
    }
}
