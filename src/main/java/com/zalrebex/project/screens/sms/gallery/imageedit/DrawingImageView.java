/*
 * Draws freehand strokes or a single text label over an image, and bakes recorded strokes into a
 * bitmap. A gesture is fed in as touch_start, any number of touch_move calls and then touch_up,
 * which all extend the one mPath that onDraw strokes with mPaint. touch_up returns that path so it
 * can be stored in a DrawingAction with the view's size. drawByCanvasOnBitmap later replays such
 * actions, rescaling each path to the bitmap. Calling drawText switches onDraw to text only until
 * the next touch_start.
 */
package com.zalrebex.project.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.project.R;
import com.zalrebex.project.utils.ProjectUtils;

import java.util.List;

public class DrawingImageView extends View {

    private static final float TOUCH_TOLERANCE = 4;
    private static final String TAG = "myLogs";
    /**
     * Last accepted touch point, used as the curve control point for the next move.
     */
    private float mX, mY;
    private Paint mPaint;
    private TextPaint textPaint = null;
    private String text;

    private PathParcelable mPath = new PathParcelable();

    public DrawingImageView(Context context, Paint paint, ViewGroup.LayoutParams param) {
        super(context);
        // Keeps the caller's Paint object itself, so drawByPath changes its stroke width for the
        // caller too.
        mPaint = paint;
        setLayoutParams(param);
    }

    public static Bitmap drawByCanvasOnBitmap(Context context, Bitmap imageBitmap, List<DrawingAction> drawingActionList) {
        // Draws into the passed bitmap itself and returns it, so the bitmap must be mutable for
        // the Canvas to accept it.
        Bitmap resultBitmap = imageBitmap;
        Canvas canvas = new Canvas(resultBitmap);
        for (DrawingAction action : drawingActionList) {
            Matrix matrix = new Matrix();
            Paint paint = getPaint(context);

            // For example, an action recorded on a 1080x1920 view and replayed on a 2160x3840
            // bitmap gets a scale of 2 on both axes.
            float scaleY = ((float) imageBitmap.getHeight()) / action.height;
            float scaleX = ((float) imageBitmap.getWidth()) / action.width;
            matrix.setScale(scaleX, scaleY);
            paint.setColor(action.color);
            // The stroke width is scaled by hand, because the matrix scales only the path
            // coordinates.
            paint.setStrokeWidth(action.strokeWidth * (scaleX + scaleY) / 2f);

            Path path = new Path();
            path.addPath(action.path, matrix);
            canvas.drawPath(path, paint);
        }
        return resultBitmap;
    }

    public static Paint getPaint(Context context) {
        final Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // Context.getColor exists only from API 23, so older versions go through Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mPaint.setColor(context.getColor(R.color.stroke_blue));
        } else {
            mPaint.setColor(context.getResources().getColor(R.color.stroke_blue));
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(ProjectUtils.dpToPx(25));
        return mPaint;
    }

    public static TextPaint getTextPaint(Context context) {
        TextPaint textPaint = new TextPaint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textPaint.setColor(context.getColor(R.color.stroke_blue));
        } else {
            textPaint.setColor(context.getResources().getColor(R.color.stroke_blue));
        }
        textPaint.setTextSize((float)ProjectUtils.dpToPx(10));
        return textPaint;
    }

    public DrawingImageView(Context context, int color, float strokeWidth, ViewGroup.LayoutParams param) {
        super(context);
        mPaint = getPaint(context);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(strokeWidth);
        setLayoutParams(param);
    }

    /**
     * Appends the scaled path to the existing mPath rather than replacing it, and multiplies the
     * current stroke width, so two calls with factor 2 make the stroke four times as wide.
     */
    public void drawByPath(PathParcelable path, float strokeFactor) {
        Matrix matrix = new Matrix();
        matrix.setScale(strokeFactor, strokeFactor);
        mPaint.setStrokeWidth(mPaint.getStrokeWidth() * strokeFactor);
        mPath.addPath(path, matrix);
        invalidate();
    }

    /**
     * A non-null textPaint makes onDraw draw only this text, at a fixed position of 100 pixels on
     * each axis, and hides the path until touch_start clears it.
     */
    public void drawText(String text, TextPaint textPaint) {
        this.textPaint = textPaint;
        this.text = text;
        invalidate();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textPaint == null) {
            canvas.drawPath(mPath, mPaint);
        } else {
            canvas.drawText(text, 100.0f, 100.0f, textPaint);
        }
    }

    public void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Moves shorter than 4 pixels on both axes are dropped to avoid jitter; otherwise the
        // curve ends at the midpoint, so from (10,10) to (20,10) it bends toward (15,10) with
        // (10,10) as control point.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
            invalidate();
        }
    }

    public void touch_start(float x, float y) {
        textPaint = null;
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        invalidate();
    }

    public PathParcelable touch_up() {
        // Joins the path to the last accepted point, which the midpoint curves stop short of, and
        // returns the live mPath, which later gestures keep extending.
        mPath.lineTo(mX, mY);
        invalidate();
        return mPath;
    }
}
