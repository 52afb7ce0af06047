package org.zenvevex.neshan.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Unit conversions, linear interpolation of sizes and colours, and small view animations. Every
 * percent argument runs from 0 to 100, and every duration is in milliseconds.
 */
public class DensityUtils {

    /**
     * Rounds to the nearest pixel, so negative sizes stay negative: -52 dp at density 2 is -104.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * The value percent of the way from start to end: interpolate(88, 56, 50) is 72.
     */
    public static int interpolate(int start, int end, int percent) {
        return start + (end - start) * percent / 100;
    }

    /**
     * Takes two colour resource ids and mixes their colours channel by channel, alpha included,
     * percent of the way from the first to the second.
     */
    public static int interpolateColor(Context context, int fromColorRes, int toColorRes, int percent) {
        int from = context.getResources().getColor(fromColorRes);
        int to = context.getResources().getColor(toColorRes);
        return Color.argb(interpolate(Color.alpha(from), Color.alpha(to), percent),
                interpolate(Color.red(from), Color.red(to), percent),
                interpolate(Color.green(from), Color.green(to), percent),
                interpolate(Color.blue(from), Color.blue(to), percent));
    }

    /**
     * Shows the view and grows it from zero to its natural height, at the parent's width. At the
     * end its height is WRAP_CONTENT again.
     */
    public static void expand(View view, int duration) {
        View parent = (View) view.getParent();
        int widthSpec = parent != null && parent.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.setVisibility(View.VISIBLE);
        animateHeight(view, duration, 0, view.getMeasuredHeight(), ViewGroup.LayoutParams.WRAP_CONTENT, View.VISIBLE);
    }

    /**
     * Shrinks the view from its current height to zero, then hides it (GONE).
     */
    public static void collapse(View view, int duration) {
        animateHeight(view, duration, view.getHeight(), 0, 0, View.GONE);
    }

    /**
     * Animates the view's height from its current height to height (in pixels).
     */
    public static void animateHeight(View view, int duration, int height) {
        animateHeight(view, duration, view.getHeight(), height, height, View.VISIBLE);
    }

    /**
     * Flashes the view once: its alpha dips to a third and comes back to full.
     */
    public static void highlight(View view, int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0.3f, 1f);
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Sets the typeface on every tab label. The tab strip is the TabLayout's first child, with one
     * ViewGroup per tab that holds the label TextView, so it has to run after the tabs exist.
     */
    public static void applyTypefaceToTabs(TabLayout tabLayout, Typeface typeface) {
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        for (int j = 0; j < strip.getChildCount(); j++) {
            ViewGroup tab = (ViewGroup) strip.getChildAt(j);
            for (int i = 0; i < tab.getChildCount(); i++) {
                View child = tab.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTypeface(typeface);
                }
            }
        }
    }

    /**
     * Sets the layout height on every frame, and endHeight and endVisibility when the animation
     * ends.
     */
    private static void animateHeight(final View view, int duration, int from, int to, final int endHeight, final int endVisibility) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.getLayoutParams().height = endHeight;
                view.setVisibility(endVisibility);
                view.requestLayout();
            }
        });
        animator.start();
    }
}
