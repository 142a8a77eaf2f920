/*
 * Video view that renders YUV frames through OpenGL ES 2.0, acting as its own renderer. Rendering
 * happens only on request: drawFrame calls requestRender, and the GL thread then calls
 * onDrawFrame, which hands the program id built in onSurfaceCreated to GLRendererWrapper. Surface
 * size changes and surface destruction are passed to the same wrapper.
 */
package com.zalrebex.project.core.media.video;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.wrapper.GLRendererWrapper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class NativeGL20RendererYUV extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static final String TAG = NativeGL20RendererYUV.class.getCanonicalName();
	/**
	 * Written in onSurfaceCreated and read in onDrawFrame, both on the GL thread.
	 */
	int programId;
		
	public NativeGL20RendererYUV(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
		setRenderer(this);
		// With on-demand mode no frame is drawn until requestRender is called, here through
		// drawFrame.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public NativeGL20RendererYUV(Context c) {
		super(c);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void clearFrame() {
		GLRendererWrapper.clearFrame(0);
	}

	public void drawFrame(Object frame) {
		requestRender();
	}

    @Override
    public void onDrawFrame(GL10 unused) {
    	GLRendererWrapper.onDrawFrame(programId, 0, 300, 300);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
    	// Locks the same monitor as surfaceDestroyed, so a size change and the wrapper's destroy
    	// call never overlap.
    	synchronized (this) {
    		GLRendererWrapper.onSurfaceChanged(width, height, 0);
    	}
    }
	
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    	Log.d(TAG, "onSurfaceCreated");
    	programId = GLRendererWrapper.initOpenGl(0);
    }
    
    public void removeFromSuperview() {
    	// When the parent is missing or not a ViewGroup, the view is left where it is.
    	if (getParent() != null) {
    		if (getParent() instanceof ViewGroup) {
    			ViewGroup parent = (ViewGroup) getParent();
    			if (parent != null) {
    				parent.removeView(this);
    			}
    		}
    	}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        synchronized (this) {
        	Log.d(TAG, "Destroy Preview");
    		GLRendererWrapper.destroy(0);
    	}
    }    
}
