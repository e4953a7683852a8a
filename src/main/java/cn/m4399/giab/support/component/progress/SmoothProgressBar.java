/*
 * A ProgressBar that animates toward each new progress value instead of jumping, and can hide
 * itself on reaching the maximum. changeProgress runs an ObjectAnimator on the "progress" property
 * with a duration scaled by the distance travelled; useRandomProgress feeds it a value near the
 * top.
 */
package cn.m4399.giab.support.component.progress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import java.util.Random;

public class SmoothProgressBar extends ProgressBar {
    /**
     * Milliseconds of animation per progress unit: moving from 20 to 70 takes 50 × 10 = 500 ms.
     */
    private static final long Speed = 10;

    /**
     * Clamps into 0..high, so -5 becomes 0 and 120 with high 100 becomes 100.
     */
    private static int constrain(int amount, int high) {
        return amount < 0 ? 0 : Math.min(amount, high);
    }

    public SmoothProgressBar(Context context) {
        super(context);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public SmoothProgressBar(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Indeterminate bars are left untouched, and a target that clamps to the current progress
     * starts no animation.
     */
    @Keep
    synchronized public void changeProgress(final int newProgress, final boolean dismissAtMax) {
        if (!isIndeterminate()) {
            final int oldProgress = getProgress();

            if (constrain(newProgress, getMax()) == oldProgress)
                return;

            // A bar hidden at the end of the last load shows again for the next one.
            setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress",
                    oldProgress, newProgress);
            animator.setDuration(Math.abs(newProgress - oldProgress) * Speed);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Compares the unclamped target, so the bar hides only when newProgress equals
                    // the maximum exactly.
                    if (dismissAtMax && newProgress == getMax()) {
                        setVisibility(View.GONE);
                    }
                }
            });
            animator.setInterpolator(getInterpolator());
            animator.start();
            super.setProgress(newProgress);
        }
    }

    @SuppressWarnings("unused")
    public void useRandomProgress(int randomRange) {
        // Picks a value from max - randomRange to max - 1, e.g. max 100 and range 20 give 80..99;
        // randomRange must be positive or Random.nextInt throws.
        changeProgress((new Random().nextInt(randomRange) + getMax() - randomRange), false);
    }
}
