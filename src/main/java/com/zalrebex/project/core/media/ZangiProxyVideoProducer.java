/*
 * Feeds Android camera preview frames into a native video producer and follows the start, stop and
 * pause calls that the native side makes. The native side calls MyProxyVideoProducerCallback,
 * which forwards to prepareCallback, startCallback, stopCallback and pauseCallback through a weak
 * reference. prepareCallback picks a target size from the negotiated codec. startCallback starts
 * native video, and starts the camera preview only if a view was attached with startPreview.
 * startCameraPreview sets up the camera, and ZangiPreviewCallBack then pushes each frame with a
 * rotation to the producer while a call is active and not held. The started, paused and valid
 * flags from the base class, and mFrameWidth and mFrameHeight set by startCameraPreview, are the
 * state these paths share.
 */
package com.zalrebex.project.core.media;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.managers.DeviceManager;
import com.zalrebex.project.core.services.impl.RegistrationService;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.signal.ZangiInviteSession;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.NotificationCenter;
import com.zalrebex.project.core.wrapper.ProjectWrapper;
import com.zalrebex.project.core.wrapper.ProxyVideoProducer;
import com.zalrebex.project.core.wrapper.ProxyVideoProducerCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ZangiProxyVideoProducer extends ZangiProxyPlugin {
    private final static String TAG = ZangiProxyVideoProducer.class.getCanonicalName();
    //Definition of Codecs
    private final static int MEDIA_CODEC_FORMAT_VP8 = 199;
    /**
     * prepareCallback compares these codes against ProjectWrapper.getVideoResoultion(): 199
     * selects 352x288, 198 and both VP9 codes select 640x480, and 195 selects 176x144.
     */
    private final static int MEDIA_CODEC_FORMAT_VP8_640x480 = 198;
    private final static int MEDIA_CODEC_FORMAT_VP8_176x144 = 195;
    private final static int MEDIA_CODEC_FORMAT_VP9_1 = 202;
    private final static int MEDIA_CODEC_FORMAT_VP9_2 = 203;

    /**
     * mWidth and mHeight keep 1280x720 only until prepareCallback overwrites them. Half the
     * default width, 640, is the width floor in getCameraBestPreviewSize.
     */
    private final static int DEFAULT_VIDEO_WIDTH = 1280;
    private final static int DEFAULT_VIDEO_HEIGHT = 720;
    private final static int DEFAULT_VIDEO_FPS = 15;
    private int mWidth = DEFAULT_VIDEO_WIDTH;
    private int mHeight = DEFAULT_VIDEO_HEIGHT;
    /**
     * prepareCallback resets this to 12. FakePreview passes it to openCamera.
     */
    int mFps = DEFAULT_VIDEO_FPS;
    /**
     * A value of -1 means no preview size has been applied yet, so getPreviewWidth and
     * getPreviewHeight fall back to screen sizes. startCameraPreview sets both fields only after
     * camera.setParameters succeeds, and each pushed frame is tagged with them.
     */
    int mFrameWidth = -1;
    int mFrameHeight = -1;

    private final static int ORIENTATION_0 = 0;
    private final static int ORIENTATION_90 = 3;
    private final static int ORIENTATION_180 = 2;
    private final static int ORIENTATION_270 = 1;

    /**
     * stopCallback stops this texture's update loop and clears the field.
     */
    FakePreview mFakePreview;
    private final ProxyVideoProducer mProducer;

    private MyProxyVideoProducerPreview mPreview;
    /**
     * Read once when the class loads. When true, frames arrive in the preallocated bufs arrays,
     * and each frame handler hands its array back to the camera with addCallbackBuffer so it can
     * be filled again.
     */
    private final static boolean sAddCallbackBufferSupported = ZangiCameraProducer.isAddCallbackBufferSupported();

    /**
     * Static, so every instance shares it. getNativeCameraHardRotation posts CAMERA_ROTATED only
     * when the display angle differs from this stored value.
     */
    private static int lastRotateAngle = 0;
    private final static int CALLABACK_BUFFERS_COUNT = 3; //count of buffers for camera callback (used only if {@sAddCallbackBufferSupported})

    /**
     * buffers for camera
     */
    private byte[][] bufs = null;
    /**
     * maximum buffer length required for frame
     */
    private int maxBufSize = 0;

    /**
     * FakePreview hands this to openCamera, so each preview frame reaches
     * ZangiPreviewCallBack.onPreviewFrame.
     */
    Camera.PreviewCallback previewCallback = new ZangiPreviewCallBack(this);

    /**
     * Capacity is CALLABACK_BUFFERS_COUNT. stopCallback clears it and calls notifyAll under its
     * monitor, which wakes any thread waiting on it.
     */
    private BlockingQueue<byte[]> qArray = new LinkedBlockingQueue<byte[]>(CALLABACK_BUFFERS_COUNT);

    /**
     * Registers the forwarding callback with the native producer so its prepare, start, stop and
     * pause calls reach this instance. Also selects the front camera as the starting camera.
     */
    public ZangiProxyVideoProducer(ProxyVideoProducer proxyVideoProducer) {
        super(proxyVideoProducer);

        Log.i(TAG,"PING-PONG AppProxyVideoProducer()");

        ProxyVideoProducerCallback callback = new MyProxyVideoProducerCallback(this);
        this.mProducer = proxyVideoProducer;
        this.mProducer.setCallback(callback);
        ZangiCameraProducer.useFrontFacingCamera();
    }

    /**
     * On devices flagged with a bad front camera, 640x480 is returned if the camera lists it.
     * Otherwise the method scans the supported sizes for one whose aspect ratio is close to the
     * screen's, that meets the width floor and mHeight, and that is no larger in area than the
     * last accepted size. If no size passes, it falls back to the first listed size.
     */
    private Camera.Size getCameraBestPreviewSize(Camera camera) {
        Camera.Parameters params = camera.getParameters();

        Camera.Size bestPreviewSize = null;
        Camera.Size firstPreviewSize = null;
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

        if (DeviceManager.INSTANCE.isDeviceWithBadFrontCamera()) {
            for (Camera.Size previewSize : previewSizes) {
                if (previewSize.height == 480 && previewSize.width == 640) {
                    return previewSize;
                }
            }
        }

        // The floor is never below 640. The check below compares height against the negotiated
        // height; if no size passes, the first listed size is returned.
        int minWidth = DEFAULT_VIDEO_WIDTH / 2;
        if(mWidth >= DEFAULT_VIDEO_WIDTH / 2) {
            minWidth = mWidth;
        }

        // Starting at Integer.MAX_VALUE lets the first passing size through. After that it holds
        // the accepted area, so a later size must be no larger.
        int maxScore = Integer.MAX_VALUE;
        // 100 puts no limit on the first candidate's ratio difference.
        float minScalefactorDiff = 100;

        // screen sizes aren't all proportional to camera sizes, so testing needed
        int desHeight = ZangiEngine.getInstance().getConfigurationService().getScreenWidth();
        // Screen width and height are swapped, so a 1080x1920 portrait screen gives a target ratio
        // of 1920/1080, about 1.78, the width-over-height form that the camera sizes are compared
        // in.
        int desWidth = ZangiEngine.getInstance().getConfigurationService().getScreenHeight();
        Log.e(TAG, "getCameraBestPreviewSize CAMERA ->" + desHeight + "x" + desWidth);

        // With a 1080x1920 screen, mWidth 640, mHeight 480 and sizes [1920x1080, 1280x720,
        // 640x480]: 1920x1080 has difference 0 and is accepted. 1280x720 has the same ratio and a
        // smaller area, so it replaces it. 640x480 differs by about 0.44 and is skipped. The
        // result is 1280x720.
        for (Camera.Size s : previewSizes) {
            if (firstPreviewSize == null) {
                firstPreviewSize = s;
            }
            float scalefactorDiff = Math.abs(desWidth/(float)desHeight - s.width/(float)s.height);
            Log.e(TAG, "CAMERA -> 1" + "scale factor=" + scalefactorDiff + " " + s.width + "x" + s.height +  " minWidth=" + minWidth + " minScore=" + Integer.MAX_VALUE);

            // The difference is absolute. A size is accepted only if its difference is
            // no greater than the last accepted one, so selection depends on list order.
            if (!(minScalefactorDiff >= scalefactorDiff)) {
                continue;
            }
            // A size larger in area than the current pick is skipped, even if its ratio matches
            // better.
            if(s.width * s.height > maxScore) {
                Log.e(TAG, "CAMERA -> 5" + "scale factor=" + scalefactorDiff + " " + s.width + "x" + s.height +  " minWidth=" + minWidth + " minScore=" + Integer.MAX_VALUE);
                continue;
            }

            // Both the width floor and the height negotiated in prepareCallback must be met.
            if (s.width < minWidth || s.height < mHeight) {
                continue;
            }

            Log.e(TAG, "CAMERA -> 7" + "scale factor=" + scalefactorDiff + " " + s.width + "x" + s.height +  " minWidth=" + minWidth + " minScore=" + Integer.MAX_VALUE);
            maxScore = s.width * s.height;
            bestPreviewSize = s;
            minScalefactorDiff = scalefactorDiff;

        }

        if (bestPreviewSize != null) {
            Log.e(TAG, "CAMERA -> 3" + "scale factor " + bestPreviewSize.width + "x" +  bestPreviewSize.height + " minWidth=" + minWidth);
           return bestPreviewSize;
        }
        // Reached only when no size passed every check.
        Log.e(TAG, "CAMERA -> 4" + "scale factor " + firstPreviewSize.width + "x" +  firstPreviewSize.height + " minWidth=" + minWidth);

        return firstPreviewSize;
    }

    /**
     * Returns the angle that undoes the display rotation, so 90 and 270 swap. For example,
     * ROTATION_90 gives 270.
     */
    public static int getRotateAngle() {
        int angle = 0;
        WindowManager windowManager =(WindowManager) MainApplication.Companion.getMainContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                angle = 270;
                break;
            case Surface.ROTATION_180:
                angle = 180;
                break;
            case Surface.ROTATION_270:
                angle = 90;
                break;
            case Surface.ROTATION_0:
            default:
                angle = 0;
                break;
        }

        return angle;
    }

    /**
     * Used by the pre-SDK-9 paths: 90 in portrait, 0 otherwise.
     */
    private int getTerminalRotation(){
        Resources resources = MainApplication.Companion.getMainContext().getResources();
        Configuration config = resources.getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return 90;
        }
        else {
            return 0;
        }
    }

	/**
	 * Called through the native pause callback. It only sets the paused flag, and onPreviewFrame
	 * then returns buffers without pushing frames.
	 */
	private synchronized int pauseCallback() {
		Log.i(TAG,"pauseCallback");
		setOnPause(true);
		return 0;
	}

    /**
     * With isPreview true, the value rotates the pushed frames and is the hardware rotation
     * unchanged. With isPreview false, it feeds setDisplayOrientation, where the front camera
     * swaps 90 and 270. For example, a front-camera hardware rotation of 90 gives 270. Before SDK
     * 9, Java's % keeps the sign, so a portrait value of 90 minus a hardware rotation of 180 gives
     * -90.
     */
    public int compensCamRotation(boolean isPreview) {
        int hardrot = getNativeCameraHardRotation(isPreview);
        int compens=0;
        if (DeviceManager.INSTANCE.getSDKVersion() >= 9) {
            if(isPreview) {
                compens = hardrot;
            } else {
                switch (hardrot) {
                    case 90:
                        if (isFrontFacingCameraEnabled()) {
                            compens = 270;
                        } else {
                            compens = 90;
                        }
                        break;
                    case 180:
                        compens = 180;
                        break;
                    case 270:
                        if (isFrontFacingCameraEnabled()) {
                            compens = 90;
                        } else {
                            compens = 270;
                        }
                        break;
                    default:
                        compens = 0;
                }
            }
        } else {
            compens = (getTerminalRotation() - hardrot) % 360;
        }
        return compens;
    }

    /**
     * Combines the display angle with the sensor orientation of the first camera facing the
     * selected way. For the front camera, an orientation of 270 with a display angle of 270 gives
     * (270-270+360)%360 = 0. For the back camera, an orientation of 90 with a display angle of 270
     * gives (90+270)%360 = 0. As a side effect, it posts a notification when the display angle
     * changes.
     */
    public int getNativeCameraHardRotation(boolean isPreview) {
        int ret = 0;
        int terminalRotation = getRotateAngle();
        if(terminalRotation != lastRotateAngle) {
            lastRotateAngle = terminalRotation;
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.CAMERA_ROTATED, terminalRotation);
        }
        if (DeviceManager.INSTANCE.getSDKVersion() >= 9) {
            // Rounds to the nearest multiple of 90. The angles from getRotateAngle are already
            // multiples, so they pass through unchanged.
            terminalRotation = (terminalRotation + 45) / 90;
            terminalRotation *= 90;
            try {
                Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
                int count  = android.hardware.Camera.getNumberOfCameras();
                for(int cameraId = 0; cameraId < count; cameraId ++) {
                    Camera.getCameraInfo(cameraId, info);
                    if (isFrontFacingCameraEnabled()) {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            return (( info.orientation - terminalRotation) + 360) % 360;
                        }
                    } else {
                        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            return (info.orientation + terminalRotation) % 360;
                        }
                    }
                }
                // No camera of the selected facing was found, so only the display angle is
                // returned.
                ret = terminalRotation;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                ret = 0;
            }
        } else {
            // Before SDK 9 there is no CameraInfo, so per-manufacturer values are used, and all
            // other devices get 0.
            terminalRotation = getTerminalRotation();
            boolean isFrontCamera = isFrontFacingCameraEnabled();
            if(DeviceManager.INSTANCE.isSamsung() && !DeviceManager.INSTANCE.isSamsungGalaxyMini()) {
                if (isPreview) {
                    if (isFrontCamera) {
                        switch (terminalRotation) {
                            case 0:
                                ret = 0;
                                break;
                            default:
                                ret = 90;
                                break;
                        }
                    } else {
                        ret = 0;
                    }
                } else {
                    if (isFrontCamera) {
                        switch (terminalRotation) {
                            case 0:
                                ret = -270;
                                break;
                            default:
                                ret = 90;
                                break;
                        }
                    } else {
                        ret = 0;
                    }
                }
            }
            else if(DeviceManager.INSTANCE.isToshiba() && isPreview) {
                switch (terminalRotation) {
                    case 0:
                        ret = 0;
                        break;
                    default:
                        ret = 270; // toshiba
                        break;
                }
            }
            else {
                ret = 0;
            }
        }
        return ret;
    }

    public int getPreviewHeight() {
	    // When no preview size has been applied, height falls back to the real screen width and
	    // width to the real screen height, which keeps the swapped orientation used for camera
	    // sizes.
	    return mFrameHeight < 0 ? ZangiEngine.getInstance().getConfigurationService().getScreenRealWidth() : mFrameHeight;
    }

    public int getPreviewWidth() {
	    return mFrameWidth < 0 ? ZangiEngine.getInstance().getConfigurationService().getScreenRealHeight() : mFrameWidth;
    }

    public boolean isFrontFacingCameraEnabled() {
        return ZangiCameraProducer.isFrontFacingCameraEnabled();
    }

	/**
	 * The width, height and fps given to the native prepare call are not passed here. The size
	 * comes only from the codec code, unknown codes keep 640x480, and the frame rate is fixed at
	 * 12. It always returns 0.
	 */
	public synchronized int prepareCallback() {

        int resolution = ProjectWrapper.getVideoResoultion();
        this.mWidth = 640;
        this.mHeight = 480;

        switch (resolution) {
            case MEDIA_CODEC_FORMAT_VP8:
                this.mWidth = 352;
                this.mHeight = 288;
                break;
            case MEDIA_CODEC_FORMAT_VP9_1:
            case MEDIA_CODEC_FORMAT_VP9_2:
            case MEDIA_CODEC_FORMAT_VP8_640x480:
                this.mWidth = 640;
                this.mHeight = 480;
                break;
            case MEDIA_CODEC_FORMAT_VP8_176x144:
                this.mWidth = 176;
                this.mHeight = 144;
                break;
            default:
                break;
        }
		int ret = 0;
		Log.i(TAG,"prepareCallback(" +mWidth+","+ mHeight+"," + 12 + ")");
        mFps = 12;
		super.mPrepared = true;
		return ret;
	}

    public void setOnPause(boolean paused) {
    	Log.i(TAG,"PING-PONG setOnPause");
    	
        // Returns early when the flag already holds the requested value.
        if (super.mPaused == paused) {
        	Log.i(TAG,"PING-PONG setOnPause super.mPaused == pause");
            return;
        }
        super.mPaused = paused;
    }
    
    public void setRotation(int rotation) {
        // The rotation is forwarded only while the base-class mValid flag is set.
        if (mProducer != null && mValid) {
            mProducer.setRotation(rotation);
        }
    }

	/**
	 * Returns -1 if already started. Without an attached preview view, only the native video is
	 * started, and the camera is configured later through FakePreview or toggleCamera.
	 */
	public synchronized int startCallback() {
		Log.i(TAG,"startCallback");
		if(super.mStarted)
			return -1;
		int ret 	= 0;
		super.mStarted	= true;
		if(this.mPreview != null){
            startCameraPreview();
		}

        ProjectWrapper.startVideo();
		return ret;
	}

    /**
     * Runs only when a camera is open. Parameter errors are caught and logged, and the display
     * orientation, callback buffers and startPreview still follow. The frame size fields are
     * therefore left unchanged when setting parameters fails.
     */
    synchronized void startCameraPreview()
    {
    	Log.i(TAG,"PING-PONG startCameraPreview()");
    	Camera camera = ZangiCameraProducer.getCamera();
    	if(camera != null && mProducer != null) {
    		Log.i(TAG,"PING-PONG startCameraPreview() camera != null && mProducer != null");
    		try {
                Camera.Parameters parameters = camera.getParameters();

                if (parameters.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }
                parameters.setPreviewFormat(ImageFormat.NV21);

                Camera.Size bestPreviewSize = getCameraBestPreviewSize(camera);

                Log.i(TAG, String.format("setPreviewSize [%d x %d ]", bestPreviewSize.width, bestPreviewSize.height));
                parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);

                parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                int compensationValue = parameters.getExposureCompensation();
                int minExposure = parameters.getMinExposureCompensation();
                int maxExposure = parameters.getMaxExposureCompensation();
                // Exposure is raised to +1 only when the device reports a nonzero range and either
                // the current value is nonzero or the maximum is above 1.
                if(minExposure != 0 && maxExposure!= 0 && (compensationValue !=0 || maxExposure > 1)){
                    parameters.setExposureCompensation(1);
                }

                parameters.setZoom(0);

                if(ZangiProxyVideoProducer.sAddCallbackBufferSupported)
                {
                    // NV21 holds 12 bits per pixel, width*height*3/2, so 1280x720 needs 1382400
                    // bytes.
                    int bufSize = 3 * bestPreviewSize.width * bestPreviewSize.height >> 1;
                    // Arrays are replaced only when a larger frame needs them. A smaller size
                    // reuses the existing, larger arrays.
                    if(bufs == null || maxBufSize < bufSize)
                    {
                        maxBufSize = bufSize;
                        bufs = new byte[][]{new byte[maxBufSize], new byte[maxBufSize], new byte[maxBufSize]};
                    }
                }
                // The native session gets the chosen size before the camera applies it, and it
                // gets it again on every reconfiguration, such as toggleCamera.
                ProjectWrapper.initVideoSession(bestPreviewSize.width, bestPreviewSize.height);
                camera.setParameters(parameters);

                mFrameWidth = bestPreviewSize.width;
                mFrameHeight = bestPreviewSize.height;

            } catch (Exception e) {
                Log.e(TAG, e.toString());
    		}

    		// The display orientation uses the non-preview compensation, which swaps 90 and 270
    		// for the front camera.
    		int orientation = compensCamRotation(false);

            Log.i(TAG, String.format("setDisplayOrientation [%d] ", orientation));
            ZangiCameraProducer.setDisplayOrientation(camera, orientation);

            // The arrays are queued only while ZangiCameraProducer reports that none are added
            // yet, so calling this again does not queue duplicates.
            if(!ZangiCameraProducer.isBuffersAdded()
                    && ZangiProxyVideoProducer.sAddCallbackBufferSupported)
            {
                Log.i(TAG, "addCallbackBuffer ");

                for(int i =0; i< CALLABACK_BUFFERS_COUNT; ++i)
                {

                    ZangiCameraProducer.addCallbackBuffer(camera,bufs[i]);
                }
                ZangiCameraProducer.setBuffersAdded(true);
            }
    		camera.startPreview();   		
    	} else {
    		if(camera == null) {
        		Log.e(TAG,"PING-PONG startCameraPreview camera == null");
    		}
    		if(mProducer == null) {
        		Log.e(TAG,"PING-PONG startCameraPreview mProducer == null");
    		}
    	}
    }

    /**
     * Only attaches the view, shows it and links it back to this producer. startCallback checks
     * mPreview to decide whether to start the camera.
     */
    public final void startPreview(MyProxyVideoProducerPreview preview) {
        this.mPreview = preview;
        this.mPreview.setVisibility(View.VISIBLE);
        this.mPreview.bringToFront();
        this.mPreview.setMyProducer(this);
    }

	/**
	 * Returns -1 if not started. The fake preview loop is stopped before the camera is released,
	 * and the native video is stopped last.
	 */
	public synchronized int stopCallback() {
		if(super.mStarted==false)
			return -1;
		Log.i(TAG,"stopCallback");
		if(this.mFakePreview != null) {
			this.mFakePreview.stopPrev();
			this.mFakePreview = null;
		}
 
		super.mStarted = false;
		synchronized(qArray) {
			qArray.clear();
			qArray.notifyAll();
		}
	    ZangiCameraProducer.releaseCamera();
	    ZangiCameraProducer.stopCameraThread();
        ProjectWrapper.stopVideo();

		return 0;
	}

	/**
	 * Acts only while valid, started and not paused. After switching, startCameraPreview reapplies
	 * size, orientation and buffers for the new camera.
	 */
	public void toggleCamera(boolean isChecked) {
    	if(mValid && mStarted && !mPaused) {
    		if(mProducer != null) {
    			ZangiCameraProducer.toggleCamera(isChecked);
                try {
                    startCameraPreview();
                } catch (Exception e) {
                    Log.e(TAG,e.toString());
                }
    		}
    	}
	}

	/**
	 * An off-screen SurfaceTexture that gives the camera a preview target without a visible view.
	 * Creating one opens the camera with the producer's current fps and frame size and its preview
	 * callback, then configures and starts the preview.
	 */
	public static final class FakePreview extends SurfaceTexture implements Runnable {

		private volatile boolean started;

		FakePreview(ZangiProxyVideoProducer ving) {
			super(0x43C816);
			Log.i(TAG,"PING-PONG FakePreview()");
			try {
				Camera c = ZangiCameraProducer.openCamera(ving.mFps, ving.mFrameWidth, ving.mFrameHeight, this, ving.previewCallback);
				if(c != null) {
					ving.startCameraPreview();
				}
			} catch (Exception e) {
				Log.e(TAG,e.toString());
			}
		}

		@Override
		public void run() {
			Log.i(TAG,"PING-PONG FakePreview() run()");
			while(started) {
				synchronized(this) {
					try { wait(40); } catch (InterruptedException e) { e.printStackTrace(); }
				}
				updateTexImage();
			}
		}
		
		/**
		 * The flag is set before the thread starts, so the loop does not exit on its first check.
		 */
		public void startPrev() {
			Log.i(TAG,"PING-PONG FakePreview() startPrev()");
			started = true;
			new Thread(this, "FakePreviewThread").start();
		}
		
		void stopPrev() {
			Log.i(TAG,"PING-PONG FakePreview() stopPrev()");
			started = false;
		}
	}

	/**
	 * Holds the producer weakly, so registering it with the native side does not keep the producer
	 * reachable. Each callback returns 0 once the producer has been collected.
	 */
	private static final class MyProxyVideoProducerCallback extends ProxyVideoProducerCallback {
		private WeakReference<ZangiProxyVideoProducer> myProducer;

		MyProxyVideoProducerCallback(ZangiProxyVideoProducer producer) {
			this.myProducer = new WeakReference<>(producer);
			Log.i(TAG,"PING-PONG MyProxyVideoProducerCallback()");
		}
		
		@Override
		public int prepare(int width, int height, int fps) {
			ZangiProxyVideoProducer myCurrentProducer = myProducer.get();
			Log.i(TAG,"PING-PONG MyProxyVideoProducerCallback() prepare()");
			if(myCurrentProducer == null){
				Log.i(TAG,"PING-PONG MyProxyVideoProducerCallback() prepare() currentAppProxyVideoProducer == null");
				return 0;
			}
			return myCurrentProducer.prepareCallback();
		}

		@Override
		public int start() {
			ZangiProxyVideoProducer myCurrentProducer = myProducer.get();
			Log.i(TAG,"PING-PONG MyProxyVideoProducerCallback() start()");
			if(myCurrentProducer == null){
				Log.i(TAG,"PING-PONG MyProxyVideoProducerCallback() start() currentAppProxyVideoProducer == null");
				return 0;
			}
			return myCurrentProducer.startCallback();
		}

		@Override
		public int stop() {
			Log.i(TAG,"PING-PONG MyProxyVideoProducerCallback() pause()");
			ZangiProxyVideoProducer myCurrentProducer = myProducer.get();
			if(myCurrentProducer == null){
				Log.i(TAG,"PING-PONG MyProxyVideoProducerCallback() pause() currentAppProxyVideoProducer == null");
				return 0;
			}
			return myCurrentProducer.stopCallback();
		}

		@Override
		public int pause() {
			Log.i(TAG,"PING-PONG MyProxyVideoProducerCallback() pause()");
			ZangiProxyVideoProducer myCurrentProducer = myProducer.get();
			if(myCurrentProducer == null){
				Log.i(TAG,"PING-PONG MyProxyVideoProducerCallback() pause() currentAppProxyVideoProducer == null");
				return 0;
			}
			return myCurrentProducer.pauseCallback();
		}

	}

    /**
     * Pushes each frame to the native producer and adapts the camera frame rate to the measured
     * interval between frames.
     */
    private final class ZangiPreviewCallBack implements Camera.PreviewCallback {
    	private WeakReference<ZangiProxyVideoProducer> myProducer;

		public ZangiPreviewCallBack(ZangiProxyVideoProducer producer) {
			this.myProducer = new WeakReference<>(producer);
			Log.i(TAG,"PING-PONG AppPreviewCallBack()");
		}
    	
    	/**
    	 * fpsDef is the running target, starting at 20. fpsSet is the last rate applied to the
    	 * camera. fpsArr holds frame intervals in ms. currFrameTime is the last frame's timestamp.
    	 * canChangeFps turns off after the first failed rate change.
    	 */
    	long frameCount = 0;
        long fpsDef = 20;
        long fpsSet = 0;
        List<Long> fpsArr = new ArrayList<Long>();
        long currFrameTime = 0;
        private boolean canChangeFps = true;

		@Override
		public void onPreviewFrame(final byte[] _data, final Camera _camera) {
			if(_data == null){
				Log.i(TAG,"PING-PONG AppPreviewCallBack _data == null");
				return;
			}

			ZangiProxyVideoProducer myCurrentProducer = myProducer.get();
			if(myCurrentProducer == null) {
				Log.i(TAG,"PING-PONG AppPreviewCallBack currentAppProxyVideoProducer == null");
				return;
			}
			
			
			if(myCurrentProducer.mPaused) {
	            if(ZangiProxyVideoProducer.sAddCallbackBufferSupported)
	            {
	                Camera camera =ZangiCameraProducer.getCamera();
	                // The buffer is requeued only if it came from the current camera, so arrays
	                // from a replaced camera are not handed back to it.
	                if(_camera == camera)
	                ZangiCameraProducer.addCallbackBuffer(_camera, _data);
	            }
	            Log.i(TAG,"PING-PONG currentAppProxyVideoProducer.mPaused");
				return;
			}

            ZangiInviteSession activeSession = AVSession.getActiveSession();
            if(myCurrentProducer.mStarted && activeSession != null && myCurrentProducer.mValid &&
                    activeSession.isLocalHeld() == false && activeSession.isRemoteHeld() == false) {
                int rotation = myCurrentProducer.compensCamRotation(true);
                // While the app is in the background, frames are not pushed, but timing and
                // frame-rate adjustment continue.
                if(!RegistrationService.INSTANCE.getOnBackground()) {
                    myCurrentProducer.mProducer.push(_data, _data.length, myCurrentProducer.mFrameWidth, myCurrentProducer.mFrameHeight, rotation);
                }
                long frameTime = System.currentTimeMillis() - currFrameTime;
                // Only positive intervals after the first frame are stored, so avgTime is at least
                // 1 and 1000/avgTime cannot divide by zero.
                if (frameTime > 0 && currFrameTime != 0) {
                    fpsArr.add(Long.valueOf(frameTime));
                }
                currFrameTime = System.currentTimeMillis();
                frameCount++;

                // On every 20th frame, once 20 intervals are collected, the average gives a
                // measured rate that moves fpsDef one step. For example, an 80 ms average gives
                // 12, which is below 20, so fpsDef drops to 19. A measured rate equal to the
                // target raises it by one.
                if (canChangeFps && (frameCount % 20) == 0 && fpsArr.size() >= 20) {
                    int sumInt = 0;

                    Iterator<Long> it = fpsArr.iterator();
                    while (it.hasNext()) {
                        long element = it.next();
                        sumInt += element;
                    }
                    int avgTime = sumInt / fpsArr.size();
                    long fpsToSet = 1000 / avgTime;
                    if (fpsToSet < fpsDef) {
                        fpsDef--;
                    } else {
                        fpsDef++;
                    }
                    // Only targets from 10 to 30 that differ from the applied rate are sent to the
                    // camera.
                    if (fpsDef >= 10 && fpsDef <= 30) {
                        if (fpsDef != fpsSet) {
                            fpsSet = fpsDef;
                            try {
                                Camera.Parameters params = _camera.getParameters();
                                params.setPreviewFrameRate((int) fpsSet);
                                _camera.setParameters(params);
                                Log.i(TAG, "fps = " + fpsSet);
                            } catch (RuntimeException ex) {
                                canChangeFps = false;
                                Log.e(TAG, ex.getMessage());
                                ex.printStackTrace();
                            }
                        }
                    }
                    // Samples are discarded after each evaluation, so each step uses fresh
                    // intervals.
                    fpsArr.clear();
                }
            }

            // When buffers are in use, the array is returned after every non-paused frame, pushed
            // or not, so the camera keeps delivering frames.
            if (ZangiProxyVideoProducer.sAddCallbackBufferSupported) {
                ZangiCameraProducer.addCallbackBuffer(_camera, _data);
            }
		}
    }

}
