/*
 * Scans QR and other barcodes from the device camera. onStart opens the default camera and shows
 * it in a CameraPreview with a HollowRectangle overlay, and onStop releases it. Each preview frame
 * is copied into a one-slot queue, and a Timer polls that queue once a second and decodes the
 * frame with ZXing. The first decoded text stops the timer and is sent through sendQR with the
 * stored identity credentials. The fragment then goes back on the main thread, after an error
 * dialog if the request failed. timerLock guards the timer and its started flag, which are shared
 * between the UI thread and the timer thread.
 */
package com.zalrebex.project.screens.camera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.R;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.impl.ZangiHTTPServices;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiConfigurationEntry;
import com.zalrebex.project.core.utils.ZangiStringUtils;
import com.zalrebex.project.screens.BaseScreen;
import com.zalrebex.project.utils.AlertDialogUtils;
import com.zalrebex.project.utils.ProjectUtils;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CaptureCameraFragment extends BaseScreen implements CameraPreview.CameraSurfaceCb{
    private static String TAG = CaptureCameraFragment.class.getCanonicalName();
    private CameraPreview mPreview;
    private FrameLayout preview;
    private Camera mCamera;
    private int mPrevFormat;
    RelativeLayout scanningRelLay;
    RelativeLayout gotoText;
    private Timer takePictureTimer;
    /**
     * Holds at most one frame: while a frame waits, new frames are dropped, so the decoder gets
     * the first frame that arrived after the previous poll, up to a second old.
     */
    private BlockingQueue<byte[]> qArray = new LinkedBlockingQueue<byte[]>(1);
    boolean timerStarted = false;
    private final Object timerLock = new Object();

    /**
     * Draws a translucent dark overlay with a transparent rounded square cut out of it and
     * outlined, framing the scan area over the preview.
     */
    private class HollowRectangle extends View {
        int height;
        int width;
        int bottom;
        RectF innerRect;
        PorterDuffXfermode clearMode =  new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas auxCanvas;
        Bitmap outerBitmap;

        public HollowRectangle(Context context, View anchor, int bottomSpacing) {
            super(context);
            bottom = bottomSpacing;
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            requestLayout();
        }

        /**
         * Paints into the private bitmap so that CLEAR makes only the overlay's own pixels
         * transparent and the preview shows through the hole. It relies on onSizeChanged having
         * created auxCanvas and innerRect first.
         */
        @Override
        public void onDraw(Canvas canvas) {
            float rad = ProjectUtils.dpToPx(5);

            paint.setColor(0x77000000);
            paint.setStyle(Paint.Style.FILL);
            auxCanvas.drawPaint(paint);

            paint.setXfermode(clearMode);
            auxCanvas.drawRoundRect(innerRect, rad, rad, paint);
            paint.setXfermode(null);

            paint.setColor(0x88ffffff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ProjectUtils.dpToPx(2));
            auxCanvas.drawRoundRect(innerRect, rad, rad, paint);
            canvas.drawBitmap(outerBitmap, 0, 0, paint);
        }

        @Override
        protected  void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            height = h;
            width= w;

            outerBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            auxCanvas = new Canvas(outerBitmap);

            // The hole is two thirds of the width, centred horizontally and centred vertically in
            // the area above the bottom spacing. Example: 1080x1920 with bottom 200 gives size
            // 720, offset 860, top 500 and left 180, so the rect is (180,500,900,1220).
            Integer hole_size = width * 2/3;
            Integer layout_offset = (height - bottom) / 2;
            Integer hole_top = layout_offset - hole_size/2;
            Integer hole_left = width/2 - hole_size/2;


            innerRect = new RectF(hole_left , hole_top,
                    hole_left + hole_size, hole_top + hole_size);
        }
    }

    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /**
     * Opens the first back-facing camera, returning null when it is in use or absent; the callers
     * treat null as "can't open camera".
     */
    public static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
            Log.i(TAG,"cameraOpened");
        }
        catch (Exception e){
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    /**
     * NV21 frames are fed straight to ZXing as a full-frame luminance plane, using the preview
     * size currently set on the camera. Other formats are decoded as a compressed image and scaled
     * to 512 pixels high with the aspect ratio kept, for example 1600x1200 to 682x512. It returns
     * early once stopPreview has cleared mCamera.
     */
    private void processCapturedData(byte[] data, int prevFormat) {
        if(this.mCamera == null) return;
        LuminanceSource source = null;
        if (prevFormat == android.graphics.ImageFormat.NV21) {
            int dataWidth = this.mCamera.getParameters().getPreviewSize().width;
            int dataHeight = this.mCamera.getParameters().getPreviewSize().height;
            source = new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, 0, 0, dataWidth, dataHeight, false);
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            try {
                float bwratio = (float) bitmap.getWidth() / bitmap.getHeight();
                int dh = 512;
                int dw = (int)(dh * bwratio);
                bitmap = Bitmap.createScaledBitmap(bitmap, dw, dh, false);
                if (bitmap == null) return;
                int intArray[] = new int[bitmap.getWidth() * bitmap.getHeight()];
                // copy pixel data from the Bitmap into the 'intArray' array
                bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (source == null){
            Log.e(TAG, "Couldnt decode LuminanceSource");
            return;
        }
        HybridBinarizer binarizer = new HybridBinarizer(source);
        BinaryBitmap bitmap = new BinaryBitmap(binarizer);
        MultiFormatReader reader = new MultiFormatReader();
        try {
            // The request runs synchronously on the timer thread between the two posts, so the
            // scanning layout stays visible until it finishes. A NotFoundException only logs, and
            // the next frame gets another attempt.
            String qrcode = reader.decode(bitmap).getText();
            showScanning();
            makeQRcodeRequest(qrcode);
            hideScanning();
            Log.i(TAG,qrcode);

        } catch (NotFoundException e) {
            e.printStackTrace();
            Log.e(TAG,e.toString());
        }
    }

    private boolean getTimerStarted() {
        synchronized(timerLock) {
            return timerStarted;
        }
    }

    private void setTimerStarted(boolean val) {
        synchronized(timerLock) {
            timerStarted = val;
        }
    }

    private void hideScanning() {
        MainApplication.Companion.getMainHandler().post(() -> {
            if (scanningRelLay == null) {
                return;
            }
            if (scanningRelLay.getVisibility() == View.VISIBLE)
                scanningRelLay.setVisibility(View.GONE);
        });
    }

    private void showScanning() {
        MainApplication.Companion.getMainHandler().post(() -> {
            if (scanningRelLay == null) {
                return;
            }
            if (scanningRelLay.getVisibility() == View.GONE)
                scanningRelLay.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Copies the frame so the queued array is independent of the buffer the camera passed in;
     * offer never blocks, so a full slot just drops the frame.
     */
    private Camera.PreviewCallback mPrevCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Log.i(TAG,"onPreviewFrame");
            if (qArray.remainingCapacity() > 0) {
                byte[] bdata = Arrays.copyOf(data, data.length);
                qArray.offer(bdata);
            }
        }
    };
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {

            if (data == null || data.length == 0) return;

            Log.i(TAG,"PICTURE TAKEN" + data.length);

            Runnable runnable = new Runnable() {
                public void run() {
                }
            };
            new Thread(runnable).start();
        }
    };


    /**
     * Starts polling one second after the call, then repeats every second. A second call while
     * running does nothing because the check and the assignment happen under timerLock.
     */
    private void startQRreadTimer() {
        synchronized(timerLock) {
            if (!timerStarted) {
                takePictureTimer = new Timer();
                takePictureTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        try {
                            byte[] data = qArray.poll();
                            // The flag is re-checked so that a frame polled after stopQRreadTimer
                            // is not decoded.
                            if(data != null && getTimerStarted()) {
                                Log.i(TAG, "DATA FROM QUEUE AVAILABLE");
                                processCapturedData(data, mPrevFormat);
                            }
                        } catch (RuntimeException ex) {
                            ex.printStackTrace();
                            Log.i(TAG, ex.toString());
                        }
                    }
                }, 1000, 1000);
                timerStarted = true;
                Log.i(TAG, "Timer started");
            }
        }
    }

    /**
     * Can be called from inside the running task, as makeQRcodeRequest does; cancel lets that run
     * finish but prevents later runs. A later start creates a new Timer.
     */
    private void stopQRreadTimer() {
        synchronized(timerLock) {
            if (timerStarted) {
                takePictureTimer.cancel();
                takePictureTimer.purge();
                takePictureTimer = null;
                timerStarted = false;
                Log.i(TAG,"Timer stopped");
            }
        }
    }

    /**
     * Detaches the frame callback and the surface callback before release, so neither frames nor
     * surface events reach a released camera. Clearing mCamera afterwards makes
     * processCapturedData stop early.
     */
    private void stopPreview() {
        try {
            if (mCamera != null) mCamera.setPreviewCallback(null); // null bo'lishi shart releaseden avval
            if (mPreview != null) mPreview.getHolder().removeCallback(mPreview);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        preview.removeAllViews();
        stopQRreadTimer();
        try {
            if (mCamera != null) {
                mCamera.release();
                Log.i(TAG,"cameraReleased");
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        mCamera=null;
    }

    /**
     * Opens a new camera on every start; the matching release is in stopPreview from onStop.
     * mPrevFormat must already be set by onCreateView.
     */
    private void startPreview() {
        if (!checkCameraHardware(getActivity())) {
            // device does not have a camera
            showCustomAlertText("can't detect camera");
            return;
        }
        mCamera = getCameraInstance();
        if (mCamera == null) {
            showCustomAlertText("can't open camera");
            return;
        }
        mPreview = new CameraPreview(getActivity(), mCamera, mPrevCb, mPrevFormat,this);
        preview.addView(mPreview);
        startQRreadTimer();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.capture_camera_fragment, container, false);
        preview = view.findViewById(R.id.camera_preview);
        RelativeLayout rl = view.findViewById(R.id.main_view);
        scanningRelLay = view.findViewById(R.id.scanning_layout);
        gotoText = view.findViewById(R.id.goto_text);

        this.mPrevFormat = android.graphics.ImageFormat.NV21;

        // A touch requests one autofocus without a callback and returns false so the event is not
        // consumed.
        preview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (mCamera != null) mCamera.autoFocus(null);
                return false;
            }
        });

        // Posting defers the overlay until gotoText has been measured, so its height can serve as
        // the bottom spacing. Index 1 places the overlay above the first child and below the rest.
        gotoText.post(new Runnable() {
            @Override
            public void run() {
                Integer gotoMarginLayout = gotoText.getMeasuredHeight();
                HollowRectangle hw = new HollowRectangle(view.getContext(), view, gotoMarginLayout);
                rl.addView(hw, 1);
                rl.invalidate();
            }
        });

        // Inflate the layout for this fragment
        return view;
    }

    @Override
    public void onSurfaceCreated() {

    }

    @Override
    public void onSurfaceChanged() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // no need of calling stopPreview() here
        // there is already stopPreview() on onStop()
    }

    @Override
    public void onStart() {
        super.onStart();
        startPreview();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopPreview();
    }

    /**
     * Stops the timer first so no further frames are decoded while the request runs. An
     * IOException leaves fres null, which is reported like a failed result.
     */
    private void makeQRcodeRequest(final String qrcode) {
        if (ZangiStringUtils.isNullOrEmpty(qrcode)) return;
        stopQRreadTimer();
        ServiceResult fres = null;
        final String user = getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b","");
        final String password = getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b",ZangiConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);

        try {
            ServiceResult<String> fres_request = ZangiHTTPServices.getInstance().sendQR(qrcode,user,password, false);
            fres = fres_request;
        } catch (IOException e) {
            e.printStackTrace();
        }

        final ServiceResult f_fres = fres;
        MainApplication.Companion.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached while the request ran; without an activity,
                // neither the dialog nor back() is attempted.
                if (getActivity() == null) return;
                if (f_fres == null || !f_fres.isOk()) {
                    // On failure, back() runs only after the user dismisses the non-cancelable
                    // dialog; on success it runs at once.
                    AlertDialogUtils.showAlertWithMessage(getActivity(),R.string.web_desk_qr_scan_err_title,R.string.web_desk_qr_scan_err_text,R.string.ok,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            back();
                        }},false);
                } else {
                    back();
                }
            }
        });
    }
}
