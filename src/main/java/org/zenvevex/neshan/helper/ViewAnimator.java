/*
 * Animates views in two ways. An instance wraps an XML view-animation resource, with optional
 * duration and start-offset overrides, and plays it when start2 is called. The static animate
 * picks one of six property animations by code: 1 fade in, 2 scale in, 3 slide up from bottom, 4
 * from right, 5 from left, 6 scale out. Property animators start at once and are not kept, so this
 * class cannot cancel them.
 */
package org.zenvevex.neshan.helper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class ViewAnimator {
    private Context context;
    private int animResId;
    /**
     * -1 means keep the value from the animation resource; the three-argument constructor leaves
     * both fields at -1.
     */
    private long duration = -1;
    private int startOffset = -1;
    private View view;

    public ViewAnimator(Context context, View view, int animResId) {
        this.context = context;
        this.view = view;
        this.animResId = animResId;
    }

    public ViewAnimator(Context context, View view, int animResId, long duration, int startOffset) {
        this.context = context;
        this.view = view;
        this.animResId = animResId;
        this.duration = duration;
        this.startOffset = startOffset;
    }

    /**
     * Loads the resource again on each call and applies only the overrides that are not -1.
     */
    public void start2() {
        Animation animation = AnimationUtils.loadAnimation(context, animResId);
        if(duration != -1)
            animation.setDuration(duration);
        if(startOffset != -1)
            animation.setStartOffset(startOffset);
        view.startAnimation(animation);
    }

    /**
     * Codes outside 1–6 do nothing. duration is in milliseconds.
     */
    public static void animate(View view, int anim, int duration, Interpolator intp){
        switch (anim){
            case 1:
                fadeIn(view, duration, intp);
                break;
            case 2:
                scaleIn(view, duration, intp);
                break;
            case 3:
                slideInFromBottom(view, duration, intp);
                break;
            case 4:
                slideInFromRight(view, duration, intp);
                break;
            case 5:
                slideInFromLeft(view, duration, intp);
                break;
            case 6:
                scaleOut(view, duration, intp);
                break;
        }
    }

    /**
     * Alpha goes from 0.5 to 1, so the view starts half visible rather than hidden.
     */
    private static void fadeIn(View view, int duration, Interpolator intp) {
        Animator[] animators = new Animator[1];
        animators[0] = ObjectAnimator.ofFloat(view, "alpha", .50f, 1f);
        for (Animator animator : animators) {
            animator.setDuration(duration).start();
            if (intp != null)
                animator.setInterpolator(intp);
        }
    }

    private static void scaleIn(View view, int duration, Interpolator intp) {
        Animator[] animators = new Animator[2];
        // Separate X and Y animators start one after the other, growing the view from half to full
        // size around its pivot.
        animators[0] = ObjectAnimator.ofFloat(view, "scaleX", new float[]{0.5f, 1f});
        animators[1] = ObjectAnimator.ofFloat(view, "scaleY", new float[]{0.5f, 1f});
        for (Animator anim : animators) {
            anim.setDuration(duration).start();
            if (intp != null)
                anim.setInterpolator(intp);
        }
    }

    private static void scaleOut(View view, int duration, Interpolator intp) {
        Animator[] animators = new Animator[2];
        // The view is left at half scale when the animation ends.
        animators[0] = ObjectAnimator.ofFloat(view, "scaleX", new float[]{1f, .5f});
        animators[1] = ObjectAnimator.ofFloat(view, "scaleY", new float[]{1f, .5f});
        for (Animator anim : animators) {
            anim.setDuration(duration).start();
            if (intp != null)
                anim.setInterpolator(intp);
        }
    }

    private static void slideInFromBottom(View view, int duration, Interpolator intp) {
        Animator[] animators = new Animator[1];
        // Starts one measured height below its place; an unmeasured view has height 0 and does not
        // move.
        animators[0] = ObjectAnimator.ofFloat(view, "translationY", new float[]{(float) view.getMeasuredHeight(), 0f});
        for (Animator anim : animators) {
            anim.setDuration(duration).start();
            if (intp != null)
                anim.setInterpolator(intp);
        }
    }

    private static void slideInFromRight(View view, int duration, Interpolator intp) {
        Animator[] animators = new Animator[1];
        // Starts one root-view width to the right and slides back to translation 0.
        animators[0] = ObjectAnimator.ofFloat(view, "translationX", new float[]{(float) view.getRootView().getWidth(), 0f});
        for (Animator anim : animators) {
            anim.setDuration(duration).start();
            if (intp != null)
                anim.setInterpolator(intp);
        }
    }

    private static void slideInFromLeft(View view, int duration, Interpolator intp) {
        Animator[] animators = new Animator[1];
        // Mirrors slideInFromRight, starting one root-view width to the left.
        animators[0] = ObjectAnimator.ofFloat(view, "translationX", new float[]{(float) -view.getRootView().getWidth(), 0f});
        for (Animator anim : animators) {
            anim.setDuration(duration).start();
            if (intp != null)
                anim.setInterpolator(intp);
        }
    }
}
