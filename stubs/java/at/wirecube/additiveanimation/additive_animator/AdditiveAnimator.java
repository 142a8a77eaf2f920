// Stand-in for AdditiveAnimator (at.wirecube:additive_animator), which no registry here serves.
// Only the members the app calls; one ValueAnimator drives every property of every view.
package at.wirecube.additiveanimation.additive_animator;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

public class AdditiveAnimator {
    private final View[] views;
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private Float alpha, translationX, translationY;
    private Integer width, height, backgroundColor;

    private AdditiveAnimator(View... views) { this.views = views; animator.setDuration(300); }

    public static AdditiveAnimator animate(View view) { return new AdditiveAnimator(view); }
    public static AdditiveAnimator animate(View... views) { return new AdditiveAnimator(views); }

    public AdditiveAnimator setDuration(long ms) { animator.setDuration(ms); return this; }
    public AdditiveAnimator addListener(Animator.AnimatorListener l) { animator.addListener(l); return this; }
    public AdditiveAnimator addUpdateListener(ValueAnimator.AnimatorUpdateListener l) { animator.addUpdateListener(l); return this; }
    public AdditiveAnimator alpha(float v) { alpha = v; return this; }
    public AdditiveAnimator translationX(float v) { translationX = v; return this; }
    public AdditiveAnimator translationY(float v) { translationY = v; return this; }
    public AdditiveAnimator width(int v) { width = v; return this; }
    public AdditiveAnimator height(int v) { height = v; return this; }
    public AdditiveAnimator backgroundColor(int v) { backgroundColor = v; return this; }

    /** Start values are read from each view now, then every set property moves to its target. */
    public void start() {
        List<Runnable> steps = new ArrayList<>();
        for (View v : views) {
            float a0 = v.getAlpha(), x0 = v.getTranslationX(), y0 = v.getTranslationY();
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            int w0 = lp != null ? lp.width : v.getWidth(), h0 = lp != null ? lp.height : v.getHeight();
            int c0 = v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
            steps.add(() -> {
                float f = animator.getAnimatedFraction();
                if (alpha != null) v.setAlpha(a0 + (alpha - a0) * f);
                if (translationX != null) v.setTranslationX(x0 + (translationX - x0) * f);
                if (translationY != null) v.setTranslationY(y0 + (translationY - y0) * f);
                if (backgroundColor != null) v.setBackgroundColor((Integer) new ArgbEvaluator().evaluate(f, c0, backgroundColor));
                if ((width != null || height != null) && lp != null) {
                    if (width != null) lp.width = (int) (w0 + (width - w0) * f);
                    if (height != null) lp.height = (int) (h0 + (height - h0) * f);
                    v.setLayoutParams(lp);
                }
            });
        }
        // Unlike the library, where animations of one property on one view add together, each
        // start here runs its own animator from the values read at that moment, so overlapping
        // starts on a view overwrite each other.
        animator.addUpdateListener(a -> { for (Runnable r : steps) r.run(); });
        animator.start();
    }
}
