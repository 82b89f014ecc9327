/*
 * Animates a search overlay open and shut. bloomIn scales the root from a 0.30 × 0.20 sliver to
 * full size with two spring-driven ValueAnimators, one per axis, with Y starting 45 ms later, and
 * fades it in. Direct children of a ViewGroup then fade and slide down in a staggered order.
 * bloomOut shrinks the root back to the same sliver and runs the callback.
 */
package io.github.zenleza;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Bouncy "bloom" animation for the search overlay. Container springs open from a narrow
 * sliver, then its children cascade in. Each axis uses its own spring curve.
 */
final class SearchOverlay {

    private SearchOverlay() {}

    /** The spring animators still opening each view, so bloomOut can stop them. */
    private static final Map<View, Animator[]> OPENING = new WeakHashMap<>();

    /** Damped spring: rises fast, may overshoot 1.0, then settles. */
    static final class Spring implements TimeInterpolator {
        final float ratio; // lower = bouncier
        Spring(float ratio) { this.ratio = ratio; }
        @Override public float getInterpolation(float t) {
            double raw;
            // With a ratio of 1 or more, this critically damped form rises to 1 without
            // overshooting.
            if (ratio >= 1f) raw = 1.0 - Math.exp(-12f * t) * (1f + 12f * t);
            else {
                // The damped frequency falls as the ratio rises, e.g. a ratio of 0.62 gives 12 ×
                // √(1 − 0.3844) ≈ 9.42.
                double omega = 12.0 * Math.sqrt(1f - ratio * ratio);
                // At t = 0 the result is 1 − 1 × (1 + 0) = 0.
                raw = 1.0 - Math.exp(-ratio * 12f * t)
                        * (Math.cos(omega * t) + (ratio * 12f / omega) * Math.sin(omega * t));
            }
            return (float) raw;
        }
    }

    /** Bloom the root container open from an elongated sliver; children cascade in. */
    static void bloomIn(View root) {
        root.setScaleX(0.30f);
        root.setScaleY(0.20f);
        root.setAlpha(0f);

        ValueAnimator springX = ValueAnimator.ofFloat(0f, 1f);
        springX.setDuration(430);
        springX.setInterpolator(new Spring(0.62f));
        springX.addUpdateListener(a -> {
            // Maps the spring value onto 0.30..1.0, so any overshoot above 1 briefly enlarges the
            // view past its natural width.
            root.setScaleX(0.30f + (float) a.getAnimatedValue() * 0.70f);
            // Alpha uses the linear fraction, so it is fully opaque after a quarter of the run,
            // about 108 of 430 ms.
            root.setAlpha(Math.min(1f, a.getAnimatedFraction() * 4f));
        });

        ValueAnimator springY = ValueAnimator.ofFloat(0f, 1f);
        // The delay and longer duration make the height settle at 515 ms, after the width settles
        // at 430 ms.
        springY.setStartDelay(45);
        springY.setDuration(470);
        springY.setInterpolator(new Spring(0.66f));
        springY.addUpdateListener(a -> root.setScaleY(0.20f + (float) a.getAnimatedValue() * 0.80f));

        springX.start();
        springY.start();
        Animator[] springs = {springX, springY};
        OPENING.put(root, springs);
        // Y ends last; its animators hold the view, so the entry must go for the view to be freed.
        springY.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) { OPENING.remove(root, springs); }
        });

        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View ch = vg.getChildAt(i);
                ch.setAlpha(0f);
                // Converts 10 dp to pixels, so each child starts slightly above its resting place.
                ch.setTranslationY(-10f * root.getResources().getDisplayMetrics().density);
                // Child i starts at 110 + 45i ms, e.g. the third child (i = 2) starts at 200 ms.
                ch.animate().alpha(1f).translationY(0f)
                        .setStartDelay(110 + i * 45L).setDuration(300)
                        .setInterpolator(new DecelerateInterpolator(2f)).start();
            }
        }
    }

    /** Quick snap-shut on dismiss (no bounce); runs {@code end} when finished. */
    static void bloomOut(View root, Runnable end) {
        root.animate().cancel();
        Animator[] opening = OPENING.remove(root);
        if (opening != null) for (Animator a : opening) a.cancel();
        root.animate().scaleX(0.30f).scaleY(0.20f).alpha(0f).setStartDelay(0)
                .setDuration(170).setInterpolator(new AccelerateInterpolator(1.4f))
                .withEndAction(end).start();
    }
}
