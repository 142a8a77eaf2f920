package com.zalrebex.project.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrebex.project.screens.sms.gallery.CropImageViewDelegate;

import java.util.ArrayList;

/**
 * The image being edited. It shows the crop rectangles (HighlightViews) over the image, lets the
 * user drag them while cropping is on, and rotates the image in steps of 90 degrees, keeping the
 * total rotation in rotationAngel.
 */
public class CropImageView extends AppCompatImageView {

    public final ArrayList<HighlightView> highlightViews = new ArrayList<>();
    /** Told to stop page turning while a crop area is dragged. */
    public CropImageViewDelegate delegate;
    private int rotationAngel = 0;
    private boolean cropEnabled;
    private boolean drawEnabled;
    private HighlightView motionHighlightView;
    private int motionEdge;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Runs the job off the main thread unless the activity is already finishing. */
    public static void startBackgroundJob(MonitoredActivity activity, Runnable job, Handler handler) {
        if (activity.isFinishing()) {
            return;
        }
        new Thread(job).start();
    }

    public ArrayList<HighlightView> getHighlightViews() {
        return highlightViews;
    }

    /** Crop touches are taken only while crop is on; while draw is on, touches go to the parent. */
    public void setOnTouchEvent(boolean crop, boolean draw) {
        this.cropEnabled = crop;
        this.drawEnabled = draw;
    }

    public int getRotationAngel() {
        return rotationAngel;
    }

    public void resetRotationAngel() {
        rotationAngel = 0;
    }

    /** Rotates the shown bitmap by the degrees given and returns the rotated bitmap. */
    public Bitmap rotateBitmap(int degrees) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        Matrix m = new Matrix();
        m.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        rotationAngel = ((rotationAngel + degrees) % 360 + 360) % 360;
        setImageBitmap(rotated);
        return rotated;
    }

    /** Shows the bitmap turned by the given EXIF orientation in degrees. */
    public void setRotatedBitmap(Bitmap bitmap, int orientation) {
        if (bitmap == null) {
            return;
        }
        if (orientation == 0) {
            setImageBitmap(bitmap);
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(orientation);
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    /** Lays the image out again from scratch (no zoom). */
    public void setImageRotateBitmapResetBase(boolean resetSupp) {
        if (resetSupp) {
            resetZoom();
        }
        requestLayout();
        invalidate();
    }

    /** The matrix from image pixels to view pixels. */
    public Matrix getUnrotatedMatrix() {
        return new Matrix(getImageMatrix());
    }

    public float getScale() {
        return 1f;
    }

    public void resetScale() {
        resetZoom();
    }

    public void resetZoom() {
        invalidate();
    }

    public void center() {
        invalidate();
    }

    public void add(HighlightView hv) {
        highlightViews.add(hv);
        invalidate();
    }

    public void removeHighlightView() {
        highlightViews.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (HighlightView hv : highlightViews) {
            hv.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawEnabled || !cropEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                motionHighlightView = null;
                for (HighlightView hv : highlightViews) {
                    int edge = hv.getHit(event.getX(), event.getY());
                    if (edge != HighlightView.GROW_NONE) {
                        motionHighlightView = hv;
                        motionEdge = edge;
                        if (delegate != null) {
                            delegate.setPagingEnable(false);
                        }
                        break;
                    }
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (motionHighlightView != null) {
                    motionHighlightView.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            default:
                if (motionHighlightView != null && delegate != null) {
                    delegate.setPagingEnable(true);
                }
                motionHighlightView = null;
                break;
        }
        return true;
    }
}
