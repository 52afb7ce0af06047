/*
 * Hosts one content view under a dimming view and a bottom sheet that slides up from the bottom
 * edge and rests at one of several peek heights, at an expanded height, or hidden. The sheet's
 * position is held in sheetTranslation, the distance in pixels from the bottom edge to the sheet's
 * top. setSheetTranslation applies it to the sheet view, the dim view, the view transformer and
 * the scroll callbacks, and ObjectAnimators drive it through sheetTranslationProperty.
 * showWithSheetViewInternal inflates the sheet, adds a fragment under a fixed tag and peeks or
 * expands it before the first draw, while dismissWithCallback animates it back to zero and removes
 * it. Drags and the back key move between peek indexes, expand or dismiss, and the listener fields
 * and the tagged fragment are told of each change.
 */
package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Property;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.zenvevex.neshan.helper.DensityUtils;
import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * Children keep a fixed order: index 0 is the content view, index 1 the dim view added right after
 * it, and index 2 the sheet view added by showWithSheetViewInternal. getContentView and
 * getSheetView find them by these positions, and the context must be a FragmentActivity because
 * many methods cast it to reach the support fragment manager.
 */
public class BottomSheetLayout extends FrameLayout {
    /**
     * Lets ObjectAnimator read and write sheetTranslation. The setter goes through
     * setSheetTranslation, so every animation frame is capped at the max translation and updates
     * the sheet view, the dim view and the scroll callbacks.
     */
    private static final Property<BottomSheetLayout, Float> sheetTranslationProperty = new Property<BottomSheetLayout, Float>(Float.class, "sheetTranslation") {
        @Override
        public Float get(BottomSheetLayout bottomSheetLayout) {
            return bottomSheetLayout.sheetTranslation;
        }

        @Override
        public void set(BottomSheetLayout bottomSheetLayout, Float value) {
            bottomSheetLayout.setSheetTranslation(value);
        }
    };
    /**
     * Area above the sheet's top edge, from the left edge to the full width and down to height
     * minus the rounded-up translation; rebuilt on layout and on every translation change.
     */
    private Rect sheetRect = new Rect();
    private float minFlingVelocity;
    private float touchSlop;
    private VelocityTracker velocityTracker;
    /**
     * Set by onInterceptTouchEvent on a DOWN while the sheet is shown; onTouchEvent runs its drag
     * logic only while this is true.
     */
    private boolean interceptingTouch;
    /**
     * Becomes true once the finger has moved more than touchSlop from touchStartY, and is reset on
     * every DOWN.
     */
    public boolean dragging;
    /**
     * With touchStartTranslation, the anchor of the current drag: the new translation is
     * touchStartTranslation plus the upward travel since touchStartY. Both are rebased when
     * dragging starts and when an expanded sheet hands the gesture back to peek mode.
     */
    private float touchStartY;
    private float touchStartTranslation;
    /**
     * Pixels from the bottom edge to the sheet's top; 0 puts the sheet fully below the visible
     * area. setSheetTranslation caps it at getMaxSheetTranslation.
     */
    private float sheetTranslation;
    /**
     * State at the start of the gesture; a CANCEL event uses it to choose between expanding,
     * dismissing and peeking again.
     */
    private SheetState touchStartState;
    private TimeInterpolator interpolator = new DecelerateInterpolator(1.6f);
    /**
     * Settled peek index used by the animations; peekIndexInMove follows the finger during a drag
     * and is copied back into peekIndex on UP or CANCEL. setPeekIndex writes both.
     */
    private int peekIndex;
    private int peekIndexInMove;
    /**
     * Peek heights in pixels, each converted from dp when added. The drag code steps the index
     * down when the sheet falls below the previous entry and up when it rises above the next, so
     * it treats the list as ordered from lowest to highest.
     */
    private List<Float> peekSheetTranslations;
    private boolean canExpand;
    private boolean canHide;
    /**
     * When set, dragging below the lowest peek (with hiding off) or above the top peek (with
     * expanding off) still moves the sheet, at a quarter of the finger's travel.
     */
    private boolean canSlowMoveUp;
    private boolean canSlowMoveDown;
    /**
     * While true, touch events are offered to the sheet view before the drag logic runs.
     */
    private boolean locked;
    /**
     * Non-null while an animation started here is running; onTouchEvent ignores touches while it
     * is set. The end listeners clear it only on a normal finish.
     */
    private Animator currentAnimator;
    private SheetState state = SheetState.HIDDEN;
    /**
     * When true, the back key steps an expanded sheet down to the top peek and a peeked sheet down
     * one index before it dismisses.
     */
    private boolean peekOnDismiss = false;
    private View dimView;
    private boolean shouldDimContent = true;
    private boolean useHardwareLayer = true;
    /**
     * Both listener sets are emptied after each completed dismiss animation; copy-on-write sets
     * keep iteration valid if a listener changes a set while being notified.
     */
    private CopyOnWriteArraySet<OnSheetDismissedListener> dismissListeners = new CopyOnWriteArraySet<>();
    private CopyOnWriteArraySet<OnStateChangeListener> stateListeners = new CopyOnWriteArraySet<>();
    /**
     * When false, a touch that starts above the sheet is not intercepted, so the content view
     * receives it and a tap there does not dismiss.
     */
    private boolean interceptContentTouch = true;
    /**
     * Registered on the sheet view while it is shown and removed at the start of a dismiss;
     * lastSheetHeight is the sheet height it saw last.
     */
    private View.OnLayoutChangeListener layoutChangeListener;
    private int lastSheetHeight;
    private String fragmentTag = "bsl_fragment";
    /**
     * Makes the show listener fire once per show; reset by every dismiss.
     */
    private boolean showListenerNotified = false;
    /**
     * Set at the start of each dismiss and cleared only when the show listener is notified; while
     * set, sheetScrollListener gets no scroll updates.
     */
    private boolean dismissing = false;



    /**
     * Used whenever no per-show transformer is set; viewTransformer is set by each show and
     * cleared at the end of each dismiss.
     */
    private SheetViewTransformer defaultViewTransformer = new DefaultViewTransformer();

    private SheetViewTransformer viewTransformer;

    /**
     * Run once after the dismiss animation finishes normally; showWithSheetViewInternal uses it to
     * show a new sheet after the current one is gone.
     */
    private Runnable pendingCallback;
    /**
     * Single-listener fields, each replaced by its setter further down.
     */
    OnPeekChangeListener peekListener;
    OnSheetScrollListener sheetScrollListener;
    OnDismissSheetListener dismissListener;
    OnShowSheetListener showListener;
    OnBackPressedListener backPressedListener;
    OnExpandSheetListener expandListener;
    OnFinishLoadListener finishLoadListener;
    OnVisibilityChangeListener visibilityListener;
    private boolean dismissByBack;
    private boolean defaultExpanded;
    private boolean preparing;

    public BottomSheetLayout(Context context) {
        super(context);
        initialize();
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Called by both constructors. The dim view starts black, fully transparent and invisible; it
     * is only added as a child in setContentView. Focusable in touch mode lets the layout hold
     * focus, so onKeyPreIme can see the back key.
     */
    private void initialize() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
        dimView = new View(getContext());
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0);
        dimView.setVisibility(INVISIBLE);

        peekIndex = 0;
        peekIndexInMove = 0;
        peekSheetTranslations = new ArrayList<>();
        canExpand = true;
        canHide = true;

        canSlowMoveUp = true;
        canSlowMoveDown = true;
        locked = false;
        dismissByBack = false;
        defaultExpanded = false;

        preparing = false;

        setFocusableInTouchMode(true);
    }

    /**
     * Every addView overload funnels here, so a layout or inflater can give the layout only one
     * child, which becomes the content view plus the dim view. setContentView calls super.addView,
     * so it bypasses this check and does not recurse.
     */
    @Override
    public void addView(View child) {
        if (getChildCount() > 0) {
            throw new IllegalArgumentException("You may not declare more then one child of bottom sheet. The sheet view must be added dynamically with showWithSheetView()");
        }
        setContentView(child);
    }

    /**
     * Index and layout params are ignored; the child goes through the single-child check.
     */
    @Override
    public void addView(View child, int index) {
        addView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        addView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addView(child);
    }

    @Override
    public void addView(View child, int width, int height) {
        addView(child);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tracker is obtained on each attach and recycled on detach.
        velocityTracker = VelocityTracker.obtain();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Returns the tracker to the pool and cancels any running animation, so nothing keeps
        // driving the translation of a detached view.
        super.onDetachedFromWindow();
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        cancelAnimation();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rounding the translation up keeps sheetTop at or above the sheet's real top; for
        // example, height 1000 and translation 300.4 give ceil 301 and sheetTop 699.
        int sheetTop = (int) (getHeight() - Math.ceil(sheetTranslation));
        sheetRect.set(0, 0, getWidth(), sheetTop);
    }

    /**
     * Translation of the settled peek index; ArrayList.get throws when the index is outside the
     * list.
     */
    public float getPeekSheetTranslation() {
        return peekSheetTranslations.get(getPeekIndex());
    }

    /**
     * Returns 0 for any index the list can't serve, such as -1 when asking for the entry below
     * index 0; notifyPeekProgress relies on this for a lower bound of 0.
     */
    private float getPeekTranslationSafe(int index) {
        try {
            return peekSheetTranslations.get(index);
        } catch (Exception ex) {
            return 0;
        }
    }

    private float getDefaultPeekTranslation() {
        // isSheetAtFullHeight is true when there is no sheet view, so getSheetView().getHeight()
        // only runs with a sheet present; a full-height sheet on a 1800 px layout gives 600.
        return isSheetAtFullHeight() ? getHeight() / 3 : getSheetView().getHeight();
    }

    /**
     * Adds a peek show height
     *
     * @param peekSheetTranslations Peek height to add (in dp)
     */
    public void addPeekHeight(float peekSheetTranslations) {
        // Stored in pixels; at density 2.0, 100 dp is stored as 200.
        this.peekSheetTranslations.add(dpToPixels(peekSheetTranslations));
    }

    /**
     * Adds multiple to the list of peek heights
     *
     * @param peekSheetTranslations The peek height(s) to add (in dp)
     */
    public void addPeekHeights(float... peekSheetTranslations) {
        for (float currentPeek : peekSheetTranslations) {
            addPeekHeight(currentPeek);
        }
    }

    public void insertPeekHeight(int index, float peekSheetTranslations) {
        // Later entries shift up by one index, so a settled peekIndex may now point at a different
        // height.
        this.peekSheetTranslations.add(index, dpToPixels(peekSheetTranslations));
    }

    private float dpToPixels(float dp) {
        // Example: at density 2.5, 80 dp becomes 200 px.
        return dp * getResources().getDisplayMetrics().density;
    }

    public void updatePeekHeight(int index, float peekSheetTranslations) {
        // Replaces the entry by removing it and inserting the new height at the same index; an
        // empty list is left untouched, and an index outside the list throws from remove.
        if (this.peekSheetTranslations != null && this.peekSheetTranslations.size() > 0) {
            this.peekSheetTranslations.remove(index);
            insertPeekHeight(index, peekSheetTranslations);
        }
    }

    /**
     * Besides emptying the list, this removes the tagged fragment through its own transaction and
     * resets both peek indexes to 0.
     */
    public void clearPeekHeights() {
        peekSheetTranslations.clear();
        FragmentManager manager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        Fragment fragAtIndex = manager.findFragmentByTag(fragmentTag);
        if (fragAtIndex != null) {
            manager.beginTransaction().remove(fragAtIndex).commit();
        }
        setPeekIndex(0);
    }

    /**
     * Set the active peek state to use
     *
     * @param peekIndex The peek state index to use
     */
    public void setPeekActiveIndex(int peekIndex) {
        // An index past the last entry falls back to 0, so with three heights
        // setPeekActiveIndex(5) peeks at index 0; the sheet then animates to it.
        setPeekIndex((peekIndex > peekSheetTranslations.size() - 1) ? 0 : peekIndex);

        peekSheet();
    }

    public int getPeekActiveIndex() {
        return peekIndex;
    }

    public int getPeekActiveIndexSize() {
        // Converts the active peek height back from pixels with DensityUtils.pxToDp.
        return DensityUtils.pxToDp(getContext(), peekSheetTranslations.get(peekIndex));
    }

    public float getPeekTranslation(int index) {
        return peekSheetTranslations.get(index);
    }

    public int getPeekSheetSize() {
        return peekSheetTranslations.size();
    }

    public boolean isExpandable() {
        return canExpand;
    }

    public void setCanExpand(boolean expandable) {
        canExpand = expandable;
    }

    public boolean isHideable() {
        return canHide;
    }

    public void setCanHide(boolean hideable) {
        canHide = hideable;
    }

    public boolean isSlowMoveUpEnabled() {
        return canSlowMoveUp;
    }

    public void setCanSlowMoveUp(boolean allowed) {
        canSlowMoveUp = allowed;
    }

    public boolean isSlowMoveDownEnabled() {
        return canSlowMoveDown;
    }

    public void setCanSlowMoveDown(boolean allowed) {
        canSlowMoveDown = allowed;
    }

    public boolean isLocked() {
        return locked;
    }

    public void lock() {
        this.locked = true;
    }

    public void unlock() {
        this.locked = false;
    }

    /**
     * Same effect as lock() and unlock().
     */
    @Deprecated
    public void setLocked(boolean isLocked) {
        this.locked = isLocked;
    }

    public boolean isDismissByBack() {
        return dismissByBack;
    }

    public void setDismissByBack(boolean dismiss) {
        dismissByBack = dismiss;
    }

    public boolean isDefaultExpanded() {
        return defaultExpanded;
    }

    public void setDefaultExpanded(boolean expanded) {
        defaultExpanded = expanded;
    }

    private boolean isSheetAtFullHeight() {
        // A missing sheet counts as full height, which makes the callers use layout-based values
        // instead of a sheet height.
        return getSheetView() == null || getSheetView().getHeight() == getHeight();
    }

    public float getMaxSheetTranslation() {
        // A full-height sheet stops below the status bar; on a 1920 px layout with a 72 px status
        // bar the max is 1848. A shorter sheet may rise only by its own height.
        return isSheetAtFullHeight() ? (getHeight() - getStatusBarHeight()) : getSheetView().getHeight();
    }

    private int getStatusBarHeight() {
        // Looks up the platform status bar dimension by name; 0 when the platform does not define
        // it.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Sets the field directly instead of calling setSheetTranslation, so no transformer or scroll
     * callback runs; the sheet view is pushed a full layout height down, below the visible area.
     */
    private void resetSheetTranslation() {
        sheetTranslation = 0;
        sheetRect.set(0, 0, getWidth(), getHeight());
        View view = getSheetView();
        if (view != null) {
            view.setTranslationY(getHeight());
        }
        dimView.setAlpha(0);
        dimView.setVisibility(INVISIBLE);
    }

    public View getContentView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public View getSheetView() {
        // Null until a sheet has been added as the third child.
        return getChildCount() > 2 ? getChildAt(2) : null;
    }

    public void setContentView(View contentView) {
        // Adding the dim view right after the content places it above the content and below the
        // sheet view that is added later.
        super.addView(contentView, -1, this.generateDefaultLayoutParams());
        super.addView(dimView, -1, this.generateDefaultLayoutParams());
    }

    /**
     * State becomes EXPANDED and the expand callbacks fire at once, before the 300 ms animation
     * ends. The sheet view's layer type is set to none, and the end listener clears
     * currentAnimator only if the animator was not cancelled.
     */
    public void expandSheet() {
        cancelAnimation();
        setSheetLayerTypeIfEnabled(LAYER_TYPE_NONE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, sheetTranslationProperty, getMaxSheetTranslation());
        animator.setDuration(300);
        animator.setInterpolator(interpolator);
        animator.addListener(new AnimationCancelListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    currentAnimator = null;
                }
            }
        });
        animator.start();
        currentAnimator = animator;
        setState(SheetState.EXPANDED);
    }

    /**
     * Animates to the settled peek height with a hardware layer on the sheet when enabled.
     * peekListener hears the index at once; the tagged fragment hears it only when the animation
     * ends normally. At index 0 the end also calls the fragment's onSheetShown and fires the show
     * listener once per show.
     */
    public void peekSheet() {
        cancelAnimation();
        setSheetLayerTypeIfEnabled(LAYER_TYPE_HARDWARE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, sheetTranslationProperty, getPeekSheetTranslation());
        animator.setDuration(300);
        animator.setInterpolator(interpolator);
        animator.addListener(new AnimationCancelListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    currentAnimator = null;

                    if (getPeekIndex() == 0) {
                        Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
                        if (fragment instanceof BottomSheetFragment) {
                            ((BottomSheetFragment) fragment).onSheetShown();
                        }
                        if (showListener != null && !showListenerNotified) {
                            showListenerNotified = true;
                            dismissing = false;
                            showListener.onShow();
                        }
                    }

                    Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
                    if (fragment instanceof BottomSheetFragment) {
                        ((BottomSheetFragment) fragment).onPeekIndexChanged(getPeekIndex());
                    }
                }
            }
        });
        animator.start();
        currentAnimator = animator;
        setState(SheetState.PEEKED);
        if (peekListener != null) {
            peekListener.onPeekChanged(getPeekIndex());
        }
    }

    private boolean isAnimating() {
        return currentAnimator != null;
    }

    /**
     * Animator.cancel calls onAnimationCancel and then onAnimationEnd; the AnimationCancelListener
     * flag makes each end handler here skip its work in that case.
     */
    private void cancelAnimation() {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Consumes the back key only while a sheet is shown. The first DOWN starts tracking; the
        // UP acts only if that tracking is intact and the key was not canceled, and anything
        // unhandled goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && isSheetShown()) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state != null) {
                    state.startTracking(event, this);
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state != null) {
                    state.handleUpEvent(event);
                }
                if (isSheetShown() && event.isTracking() && !event.isCanceled()) {
                    // With three peeks and peekOnDismiss on, repeated back presses go expanded,
                    // index 2, index 1, index 0, then dismiss if dismissByBack is set; without
                    // dismissByBack, the press at index 0 falls through to the superclass.
                    if (getPeekOnDismiss()) {
                        if (this.state == SheetState.EXPANDED) {
                            setPeekIndex(getPeekSheetSize() - 1);
                            peekSheet();
                            return true;
                        } else if (this.state == SheetState.PEEKED && getPeekIndex() > 0) {
                            moveToPreviousPeek();
                            peekSheet();
                            return true;
                        } else if (isDismissByBack()) {
                            // A back-press listener takes over the dismiss, so the sheet stays up
                            // unless that listener closes it.
                            if (backPressedListener != null) {
                                backPressedListener.onBackPressed();
                            } else {
                                dismiss();
                            }
                            return true;
                        }
                    } else if (isDismissByBack()) {
                        if (backPressedListener != null) {
                            backPressedListener.onBackPressed();
                        } else {
                            dismiss();
                        }
                        return true;
                    }
                }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }


    private void setSheetTranslation(float sheetTranslation) {
        // Caps the value only from above; on a 1000 px layout, translation 400 gives the sheet
        // view translationY 600 and sheetTop 600.
        sheetTranslation = Math.min(sheetTranslation, getMaxSheetTranslation());
        this.sheetTranslation = sheetTranslation;
        int sheetTop = (int) (getHeight() - Math.ceil(sheetTranslation));
        sheetRect.set(0, 0, getWidth(), sheetTop);
        View child = getSheetView();
        if (child != null) {
            child.setTranslationY(getHeight() - sheetTranslation);
        }
        // Transform and progress run after the field is stored, because both read sheetTranslation
        // instead of the argument.
        applyViewTransform();
        notifyPeekProgress();
        if (shouldDimContent) {
            float alpha = computeDimAlpha(sheetTranslation);
            dimView.setAlpha(alpha);
            // The dim view is made invisible at alpha 0 so a fully transparent overlay is not
            // drawn.
            dimView.setVisibility((alpha > 0) ? VISIBLE : INVISIBLE);
        }
    }


    /**
     * A per-show transformer wins over the default one; DefaultViewTransformer's transformView
     * does nothing.
     */
    private void applyViewTransform() {
        if (viewTransformer != null) {
            viewTransformer.transformView(sheetTranslation, getMaxSheetTranslation(), getPeekSheetTranslation(), this, getContentView());
        } else if (defaultViewTransformer != null) {
            defaultViewTransformer.transformView(sheetTranslation, getMaxSheetTranslation(), getPeekSheetTranslation(), this, getContentView());
        }
    }

    /**
     * Same precedence as applyViewTransform, and 0 when neither transformer is set.
     */
    private float computeDimAlpha(float progress) {
        return viewTransformer != null ?
                viewTransformer.getDimAlpha(progress, getMaxSheetTranslation(), getPeekSheetTranslation(), this, getContentView()) : defaultViewTransformer != null ?
                defaultViewTransformer.getDimAlpha(progress, getMaxSheetTranslation(), getPeekSheetTranslation(), this, getContentView()) : 0;
    }

    /**
     * Walks the children under the point, converting the point into each child's coordinates by
     * subtracting its left and top, and returns true if any view on that path can still scroll its
     * content toward the top. Points exactly on a child's edge miss it because the test uses
     * strict inequalities.
     */
    private boolean isScrollableAt(View view, float x, float y) {
        if (view != null) {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View child = viewGroup.getChildAt(i);
                    int left = child.getLeft();
                    int top = child.getTop();
                    int right = child.getRight();
                    int bottom = child.getBottom();
                    boolean hit = x > left && x < right && y > top && y < bottom;
                    if (hit && isScrollableAt(child, x - left, y - top)) {
                        return true;
                    }
                }
            }
            return view.canScrollVertically(-1);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hidden sheets and running animations take no touches, so a drag can't fight an animator.
        if (!isSheetShown()) {
            return false;
        }

        if (isAnimating()) {
            return false;
        }

        // forward event to sheet view if locked
        if (isLocked()) {
            // The sheet's top sits at height minus translation, so this shifts the point into
            // sheet coordinates; with height 1000 and translation 400, y 700 becomes y 100.
            event.offsetLocation(0, sheetTranslation - getHeight());
            View sheetView = getSheetView();
            if (sheetView != null && sheetView.dispatchTouchEvent(event)) {
                return true;
            }
        }

        // Without an interception from onInterceptTouchEvent, the result is what
        // onInterceptTouchEvent decides for this event.
        if (interceptingTouch) {
            // A new gesture rebases the drag on the current translation and state and clears old
            // velocity samples.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragging = false;
                touchStartY = event.getY();
                touchStartTranslation = sheetTranslation;
                touchStartState = state;
                velocityTracker.clear();
            }

            notifyPeekProgress();

            velocityTracker.addMovement(event);

            float maxTranslation = getMaxSheetTranslation();

            // Positive when the finger has moved up, which raises the sheet.
            float dragTranslationY = touchStartY - event.getY();
            if (!dragging) {
                // Once past the slop, a peeked sheet sends CANCEL to its children so they drop the
                // press, and touchStartY is rebased so the sheet does not jump by the slop
                // distance.
                dragging = Math.abs(dragTranslationY) > touchSlop;
                if (dragging) {
                    if (state == SheetState.PEEKED) {
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.offsetLocation(0f, sheetTranslation - getHeight());
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        View sheetView = getSheetView();
                        if (sheetView != null) {
                            sheetView.dispatchTouchEvent(cancelEvent);
                        }
                        cancelEvent.recycle();
                    }
                    touchStartY = event.getY();
                    dragTranslationY = 0;
                }
            }

            float newSheetTranslation = touchStartTranslation + dragTranslationY;
            if (dragging) {
                // leave the expanded state when dragging down while the sheet content is scrolled to its top
                boolean scrollingUp = dragTranslationY < 0;
                View sheetView = getSheetView();
                boolean scrollableAt = isScrollableAt(sheetView, event.getX(),
                        event.getY() + (this.sheetTranslation - getHeight()));
                // When expanded content can't scroll further up, the gesture is rebased at the
                // current translation, the state drops to PEEKED, and a CANCEL stops the sheet's
                // children from handling the rest of it.
                if (state == SheetState.EXPANDED && scrollingUp && !scrollableAt) {
                    touchStartY = event.getY();
                    touchStartTranslation = sheetTranslation;
                    velocityTracker.clear();
                    setState(SheetState.PEEKED);
                    setSheetLayerTypeIfEnabled(LAYER_TYPE_HARDWARE);
                    newSheetTranslation = this.sheetTranslation;
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    sheetView = getSheetView();
                    if (sheetView != null) {
                        sheetView.dispatchTouchEvent(cancelEvent);
                    }
                    cancelEvent.recycle();
                }

                // Dragging a peeked sheet past the max pins it there and sends the sheet a
                // synthetic DOWN, so its content receives the rest of the gesture as a fresh touch
                // while the state becomes EXPANDED.
                if (state == SheetState.PEEKED && newSheetTranslation > maxTranslation && isExpandable()) {
                    setSheetTranslation(maxTranslation);
                    newSheetTranslation = Math.min(maxTranslation, newSheetTranslation);
                    MotionEvent downEvent = MotionEvent.obtain(event);
                    downEvent.setAction(MotionEvent.ACTION_DOWN);
                    getSheetView().dispatchTouchEvent(downEvent);
                    downEvent.recycle();
                    setState(SheetState.EXPANDED);
                    setSheetLayerTypeIfEnabled(LAYER_TYPE_NONE);
                }


                // forward event to sheet view if expanded
                if (state == SheetState.EXPANDED) {
                    // Expanded sheets get every further event of the gesture in sheet coordinates,
                    // so their content scrolls instead of the sheet moving.
                    event.offsetLocation(0, sheetTranslation - getHeight());
                    getSheetView().dispatchTouchEvent(event);
                } else {
                    // The in-move index moves at most one step per event. With peeks 200, 500 and
                    // 800 at index 1, a translation of 450 keeps index 1, 150 drops it to 0, and
                    // 850 raises it to 2; each step notifies peekListener and the fragment.
                    if (newSheetTranslation < getPeekTranslationSafe(getPeekIndexInMove()) && getPeekIndexInMove() > 0) {
                        if (newSheetTranslation < getPeekTranslationSafe(getPeekIndexInMove() - 1)) {
                            setPeekIndexInMove(peekIndexInMove - 1);
                            if (peekListener != null) {
                                peekListener.onPeekChanged(getPeekIndexInMove());
                            }
                            Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
                            if (fragment instanceof BottomSheetFragment) {
                                ((BottomSheetFragment) fragment).onPeekIndexChanged(getPeekIndexInMove());
                            }
                        }
                    } else if (newSheetTranslation >= getPeekTranslationSafe(getPeekIndexInMove()) && getPeekIndexInMove() < getPeekSheetSize() - 1) {
                        if (newSheetTranslation > getPeekTranslationSafe(getPeekIndexInMove() + 1)) {
                            setPeekIndexInMove(peekIndexInMove + 1);
                            if (peekListener != null) {
                                peekListener.onPeekChanged(getPeekIndexInMove());
                            }
                            Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
                            if (fragment instanceof BottomSheetFragment) {
                                ((BottomSheetFragment) fragment).onPeekIndexChanged(getPeekIndexInMove());
                            }
                        }
                    }

                    float newPeekTranslation;
                    // Below the lowest peek with hiding off, the sheet either stops at that peek
                    // or follows at a quarter rate: peek 200 and drag to 120 gives 200 - 80 / 4 =
                    // 180.
                    if (newSheetTranslation < getPeekTranslationSafe(getPeekIndexInMove()) && getPeekIndexInMove() == 0 && !isHideable()) {
                        newPeekTranslation = isSlowMoveDownEnabled() ?
                                getPeekTranslationSafe(getPeekIndexInMove()) - ((getPeekTranslationSafe(getPeekIndexInMove()) - newSheetTranslation) / 4) :
                                getPeekTranslationSafe(getPeekIndexInMove());
                    } else {
                        // Above the top peek with expanding off, the same quarter rate applies
                        // upward: peek 800 and drag to 900 gives 825.
                        if (newSheetTranslation >= getPeekTranslationSafe(getPeekIndexInMove()) && getPeekIndexInMove() == getPeekSheetSize() - 1 && !isExpandable()) {
                            newPeekTranslation = isSlowMoveUpEnabled() ?
                                    getPeekTranslationSafe(getPeekIndexInMove()) + ((newSheetTranslation - getPeekTranslationSafe(getPeekIndexInMove())) / 4) :
                                    getPeekTranslationSafe(getPeekIndexInMove());
                        } else {
                            // Reduces to newSheetTranslation, so the sheet follows the finger one
                            // to one.
                            newPeekTranslation = getPeekTranslationSafe(getPeekIndexInMove()) - (getPeekTranslationSafe(getPeekIndexInMove()) - newSheetTranslation);
                        }
                    }
                    setSheetTranslation(newPeekTranslation);
                    // A cancelled gesture settles on the in-move index and returns toward the
                    // state it started from. An EXPANDED start that can no longer expand starts no
                    // animation, and PEEKED or PREPARING starts peek again.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        setPeekIndex(getPeekIndexInMove());
                        switch (touchStartState) {
                            case EXPANDED: {
                                if (isExpandable()) {
                                    expandSheet();
                                }
                            }
                            break;
                            case HIDDEN: {
                                if (isHideable()) {
                                    dismiss();
                                }
                            }
                            break;
                            default: {
                                peekSheet();
                            }
                        }
                    }
                    // On release the in-move index is settled, then the code picks a target from
                    // the position and the vertical velocity in pixels per second; a negative
                    // velocity is an upward fling.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setPeekIndex(getPeekIndexInMove());
                        // Releasing below the lowest peek of a hideable sheet always dismisses,
                        // whatever the velocity.
                        if (newPeekTranslation < getPeekSheetTranslation() && getPeekIndex() == 0 && isHideable()) {
                            dismiss();
                        } else {
                            // Below a middle peek: a slow release moves to the next index only
                            // past the midpoint between the settled peek and the next one, an
                            // upward fling peeks back at the settled index, and a downward fling
                            // drops one index.
                            if (newPeekTranslation < getPeekSheetTranslation() && getPeekIndex() > 0 && getPeekIndex() < getPeekSheetSize() - 1) {
                                velocityTracker.computeCurrentVelocity(1000);
                                float yvel = velocityTracker.getYVelocity();
                                if (Math.abs(yvel) < minFlingVelocity) {
                                    if (sheetTranslation > (getPeekSheetTranslation() + getPeekTranslationSafe(getPeekIndex() + 1)) / 2) {
                                        moveToNextPeek();
                                    }
                                    peekSheet();
                                } else if (yvel < 0) {
                                    peekSheet();
                                } else {
                                    moveToPreviousPeek();
                                    peekSheet();
                                }
                            } else if (newPeekTranslation < getPeekSheetTranslation() && getPeekIndex() > 0 && getPeekIndex() == getPeekSheetSize() - 1) {
                                velocityTracker.computeCurrentVelocity(1000);
                                float yvel = velocityTracker.getYVelocity();
                                if (Math.abs(yvel) < minFlingVelocity) {
                                    if (sheetTranslation > (getPeekSheetTranslation() + getPeekSheetTranslation()) / 2 && isExpandable()) {
                                        expandSheet();
                                    } else {
                                        peekSheet();
                                    }
                                } else if (yvel < 0) {
                                    peekSheet();
                                } else if (getPeekIndex() > 0) {
                                   moveToPreviousPeek();
                                    peekSheet();
                                } else if(isHideable()) {
                                    dismiss();
                                }
                            } else {
                                // At or above the settled peek, or below a lowest peek that can't
                                // hide. With peeks 200 and 500 at index 0, a slow release at 380
                                // passes the midpoint 350 and moves to index 1; at the top index,
                                // passing the midpoint between layout height and that peek expands
                                // if allowed.
                                velocityTracker.computeCurrentVelocity(1000);
                                float yvel = velocityTracker.getYVelocity();
                                if (Math.abs(yvel) < minFlingVelocity) {
                                    if (getPeekIndex() < getPeekSheetSize() - 1 && sheetTranslation > (getPeekTranslationSafe(getPeekIndex() + 1) + getPeekSheetTranslation()) / 2) {
                                        moveToNextPeek();
                                        peekSheet();
                                    } else if (getPeekIndex() == getPeekSheetSize() - 1 && sheetTranslation > (getHeight() + getPeekSheetTranslation()) / 2 && isExpandable()) {
                                        expandSheet();
                                    } else {
                                        peekSheet();
                                    }
                                } else if (yvel < 0) {
                                    // An upward fling climbs one index, or expands from the top
                                    // index when allowed; a downward fling here returns to the
                                    // settled peek.
                                    if (getPeekIndex() < getPeekSheetSize() - 1) {
                                        moveToNextPeek();
                                        peekSheet();
                                    } else if (isExpandable()) {
                                        expandSheet();
                                    } else {
                                        peekSheet();
                                    }
                                } else {
                                    peekSheet();
                                }
                            }
                        }
                    }
                }
            } else {
                // dismiss on a tap outside of the sheet view, otherwise forward the event to the sheet view
                boolean eventOutsideSheet = event.getY() < getHeight() - sheetTranslation;
                // Before the slop is crossed, only an UP above the sheet dismisses, and only while
                // content touches are intercepted; every other event, including DOWN and small
                // moves, reaches the sheet view in its own coordinates so taps on its children
                // still work.
                if (event.getAction() == MotionEvent.ACTION_UP && eventOutsideSheet && interceptContentTouch) {
                    dismiss();
                } else {
                    event.offsetLocation(0, sheetTranslation - getHeight());
                    View sheetView = getSheetView();
                    if (sheetView != null) {
                        sheetView.dispatchTouchEvent(event);
                    }
                }
            }
        } else {
            return onInterceptTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A true result on DOWN makes the framework send the rest of the gesture to onTouchEvent,
        // so interceptingTouch stays true for it; any other event that reaches this method sets it
        // false.
        boolean dispatchingDownEvent = event.getActionMasked() == MotionEvent.ACTION_DOWN;
        if (dispatchingDownEvent) {
            interceptingTouch = false;
        }
        // With content interception off, only touches below the sheet's top can start a sheet
        // gesture.
        if (interceptContentTouch || event.getY() > getHeight() - sheetTranslation) {
            interceptingTouch = dispatchingDownEvent && isSheetShown();
        } else {
            interceptingTouch = false;
        }
        return interceptingTouch;
    }

    /**
     * This method triggers the peek state update callback regardless of
     * whether or not the percent scrolled changed.
     */
    private void notifyPeekProgress() {
        int peekTarget;
        int lowerBound;
        int upperBound;
        int percent;

        // Three cases: at the max, or exactly at the top peek of a sheet that can't expand,
        // reports the last index at 100. A hideable sheet or one above the lowest peek reports
        // progress between two bounds. A non-hideable sheet at or below the lowest peek reports
        // index 0 at 0.
        if (sheetTranslation >= getMaxSheetTranslation() || !isExpandable() && sheetTranslation == getPeekTranslation(getPeekSheetSize() - 1)) {
            peekTarget = getPeekSheetSize() - 1;
            percent = 100;
        } else if (isHideable() || sheetTranslation > getPeekTranslation(0)) {
            // Up to the top peek, the target is the first peek above the translation. Above it on
            // an expandable sheet, the target is one past the last index and the bounds run from
            // the top peek to the max translation.
            if (!isExpandable() || sheetTranslation <= getPeekTranslation(getPeekSheetSize() - 1)) {
                peekTarget = -1;
                lowerBound = 0;
                upperBound = 0;
                // The first peek above the current translation in list order sets the bounds.
                // Below index 0, getPeekTranslationSafe gives 0 as the lower bound.
                for (int i = 0; i < getPeekSheetSize(); ++i) {
                    if (sheetTranslation < getPeekTranslation(i)) {
                        upperBound = (int) getPeekTranslation(i);
                        lowerBound = (int) getPeekTranslationSafe(i - 1);
                        peekTarget = i;
                        break;
                    }
                }
            } else {
                peekTarget = getPeekSheetSize();
                upperBound = (int) getMaxSheetTranslation();
                lowerBound = (int) getPeekTranslation(getPeekSheetSize() - 1);
            }
            // Example: bounds 200 and 500 with translation 350 give 150 / 300 * 100 = 50. If no
            // peek lies above, the bounds stay 0 and a positive translation divides to infinity,
            // which the clamp below turns into 100.
            percent = (int) ((float) (int) (sheetTranslation - lowerBound) / (upperBound - lowerBound) * 100);
        } else {
            peekTarget = 0;
            percent = 0;
        }

        // Keeps the percent in 0 to 100, so overshoot and undershoot report the ends.
        percent = (percent >= 100) ? 100 : (percent > 0) ? percent : 0;
        
        // The fragment hears every update; the scroll listener is silenced while a dismiss is in
        // progress.
        Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment instanceof BottomSheetFragment) {
            ((BottomSheetFragment) fragment).onSheetScrolled(peekTarget, percent);
        }

        if (sheetScrollListener != null && !dismissing) {
            sheetScrollListener.onSheetScrolled(peekTarget, percent);
        }
    }

    private void setSheetLayerTypeIfEnabled(int layerType) {
        // Layer switching is on by default; the sheet view's layer type is left alone when it is
        // turned off.
        if (useHardwareLayer) {
            View sheetView = getSheetView();
            if (sheetView != null) {
                sheetView.setLayerType(layerType, null);
            }
        }
    }

    /**
     * Expand callbacks fire only when expanding is allowed, while state listeners hear every call,
     * including repeats of the same state.
     */
    private void setState(SheetState state) {
        this.state = state;
        if (canExpand && state == SheetState.EXPANDED) {
            Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment instanceof BottomSheetFragment) {
                ((BottomSheetFragment) fragment).onSheetExpanded();
            }
            if (expandListener != null) {
                expandListener.onExpand();
            }
        }

        for (OnStateChangeListener listener : stateListeners) {
            listener.onStateChanged(state);
        }
    }

    public void showWithSheetViewAt(Fragment fragment, int peekIndex) {
        // The index is reduced by one before use, so passing 1 selects the first peek height,
        // index 0.
        showWithSheetViewInternal(fragment, null, peekIndex - 1);
    }

    /**
     * If a sheet is already shown, this dismisses it and calls itself again from the dismiss
     * callback, once the state is HIDDEN. Otherwise it enters PREPARING, commits the fragment
     * under the tag and into the R.id.bsl_base container, adds the inflated sheet as the third
     * child below the visible area, and defers the first peek or expand until the next pre-draw.
     */
    public void showWithSheetViewInternal(final Fragment fragment, final SheetViewTransformer transformer, final int index) {
        if (state != SheetState.HIDDEN) {
            dismissWithCallback(new Runnable() {
                @Override
                public void run() {
                    showWithSheetViewInternal(fragment, transformer, index);
                }
            });
        } else {
            setState(SheetState.PREPARING);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(true);
            }
            preparing = true;
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final View sheetView = inflater.inflate(R.layout.bottom_sheet_layout, this, false);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sheetView.getLayoutParams();
            FrameLayout.LayoutParams _params = params == null
                    ? new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL)
                    : params;

            FragmentManager manager = ((FragmentActivity) getContext()).getSupportFragmentManager();
            FragmentTransaction trx = manager.beginTransaction().add(fragment, fragmentTag);
            // FragmentTransaction.commit schedules the work, so the fragment is attached later
            // than this call.
            trx.commit();

            manager.beginTransaction().replace(R.id.bsl_base, fragment).commit();

            // As the third child, the sheet is what getSheetView returns from here on.
            super.addView(sheetView, -1, _params);
            resetSheetTranslation();
            viewTransformer = transformer;

            // A one-shot pre-draw listener runs after layout, so the sheet's measured height is
            // known when the peek or expand animation reads getMaxSheetTranslation. Returning true
            // lets that frame draw.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    if (getSheetView() != null) {
                        setPeekIndex(index);

                        if (isDefaultExpanded()) {
                            expandSheet();
                        } else {
                            peekSheet();
                        }
                    }
                    return true;
                }
            });

            // Records the sheet's measured height at this moment as the first value for the shrink
            // check below.
            lastSheetHeight = sheetView.getMeasuredHeight();
            // Only shrinking moves the sheet: an expanded sheet falls back to PEEKED and the
            // translation becomes the new height, so 800 shrinking to 600 gives translation 600;
            // growth only updates lastSheetHeight.
            layoutChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int sheetHeight = v.getMeasuredHeight();
                    if (state != SheetState.HIDDEN && sheetHeight < lastSheetHeight) {
                        if (state == SheetState.EXPANDED) {
                            setState(SheetState.PEEKED);
                        }
                        setSheetTranslation(sheetHeight);
                    }
                    lastSheetHeight = sheetHeight;
                }
            };
            sheetView.addOnLayoutChangeListener(layoutChangeListener);
            // Fires synchronously, before the fragment is attached and before the sheet has
            // peeked.
            if (finishLoadListener != null) {
                finishLoadListener.onFinishLoad();
            }
        }
    }

    public void dismiss() {
        dismissWithCallback(null);
    }

    /**
     * The tagged fragment hears onSheetDismissing even when nothing is shown, and a hidden sheet
     * discards the callback without running it. Otherwise the sheet animates to 0. A normal finish
     * removes the fragment and the sheet view, sets HIDDEN, notifies and clears the listener sets,
     * then runs the stored callback.
     */
    private void dismissWithCallback(final Runnable callback) {
        dismissing = true;
        showListenerNotified = false;
        final FragmentManager manager = ((FragmentActivity) getContext()).getSupportFragmentManager();
        final Fragment fragment = manager.findFragmentByTag(fragmentTag);
        if (fragment instanceof BottomSheetFragment) {
            ((BottomSheetFragment) fragment).onSheetDismissing();
        }

        if (state == SheetState.HIDDEN) {
            pendingCallback = null;
        } else {
            pendingCallback = callback;
            // Without a sheet view, the state and callback are left as they are and no animation
            // starts.
            final View sheetView = getSheetView();
            if (sheetView == null) {
                return;
            }
            // Dropping the layout listener first stops a shrinking sheet from setting its own
            // translation during the slide out.
            sheetView.removeOnLayoutChangeListener(layoutChangeListener);
            cancelAnimation();
            ObjectAnimator translateY = ObjectAnimator.ofFloat(BottomSheetLayout.this, sheetTranslationProperty, 0);
            translateY.setDuration(300);
            translateY.setInterpolator(interpolator);
            translateY.addListener(new AnimationCancelListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!cancelled) {
                            if (fragment != null) {
                                try {
                                    manager.beginTransaction().remove(fragment).commit();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                            currentAnimator = null;
                            setState(SheetState.HIDDEN);
                            setSheetLayerTypeIfEnabled(LAYER_TYPE_NONE);
                            removeView(sheetView);
                            for (OnSheetDismissedListener listener : dismissListeners) {
                                listener.onSheetDismissed(BottomSheetLayout.this);
                            }
                            if (visibilityListener != null) {
                                visibilityListener.onVisibilityChanged(false);
                            }
                            preparing = false;
                            viewTransformer = null;
                            dismissListeners.clear();
                            stateListeners.clear();
                            if (pendingCallback != null) {
                                pendingCallback.run();
                                pendingCallback = null;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            translateY.start();
            currentAnimator = translateY;
            // The dismiss listener fires as the animation starts, not when it ends.
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }

            showListenerNotified = false;
        }
    }

    /**
     * Determine whether the back key steps back through the peek states before dismissing
     *
     * @param peekOnDismiss Whether or not the back key should return the Bottom Sheet to a peek state
     */
    public void setPeekOnDismiss(boolean peekOnDismiss) {
        this.peekOnDismiss = peekOnDismiss;
    }

    public boolean getPeekOnDismiss() {
        return peekOnDismiss;
    }

    public void setInterceptContentTouch(boolean interceptContentTouch) {
        this.interceptContentTouch = interceptContentTouch;
    }

    public boolean getInterceptContentTouch() {
        return interceptContentTouch;
    }

    public SheetState getState() {
        return state;
    }

    /**
     * PREPARING counts as shown, so back-key and touch handling apply from the moment a show
     * begins.
     */
    public boolean isSheetShown() {
        return state != SheetState.HIDDEN;
    }

    /**
     * Applies to every show that passes no transformer of its own.
     */
    public void setDefaultViewTransformer(SheetViewTransformer viewTransformer) {
        this.defaultViewTransformer = viewTransformer;
    }

    /**
     * Set to true if the content view should be dimmed behind the sheet.
     * Default value is true.
     */
    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContent = shouldDimContentView;
    }

    /**
     * Set to true if the sheet view can make use of hardware layers.
     * If true, the layer type of the sheet view is switched while the
     * sheet is animating or being dragged by the user.
     */
    public void setUseHardwareLayerWhileAnimating(boolean useHardwareLayer) {
        this.useHardwareLayer = useHardwareLayer;
    }

    /**
     * Both step helpers go through setPeekIndex, so the in-move index follows.
     */
    private void moveToNextPeek() {
        setPeekIndex(peekIndex + 1);
    }

    private void moveToPreviousPeek() {
        setPeekIndex(peekIndex - 1);
    }

    private int getPeekIndex() {
        return peekIndex;
    }

    /**
     * Keeping peekIndexInMove in step means the next drag starts counting from the settled peek.
     */
    private void setPeekIndex(int peekIndex) {
        this.peekIndex = peekIndex;
        setPeekIndexInMove(peekIndex);
    }

    private int getPeekIndexInMove() {
        return peekIndexInMove;
    }

    private void setPeekIndexInMove(int peekIndex) {
        this.peekIndexInMove = peekIndex;
    }

    /**
     * Same lookup by tag that the callbacks use; null when no fragment is attached under it.
     */
    public Fragment getInnerFragment() {
        return ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentByTag(fragmentTag);
    }

    /**
     * True from the start of a show until a dismiss animation finishes normally.
     */
    public boolean isPreparing() {
        return preparing;
    }

    /**
     * PREPARING covers the time from a show request until the first peek or expand sets the state.
     */
    public enum SheetState {
        HIDDEN, PREPARING, PEEKED, EXPANDED
    }

    /**
     * Leaves the content view untouched; getDimAlpha comes from BaseViewTransformer.
     */
    private static class DefaultViewTransformer extends BaseViewTransformer {

        @Override
        public void transformView(float fullProgress, float translation, float anchorY, BottomSheetLayout bottomSheetLayout, View contentView) {
        }
    }

    /**
     * Each animation gets its own instance, so the flag tells that animation's onAnimationEnd
     * whether it finished normally or was cancelled.
     */
    private static class AnimationCancelListener extends AnimatorListenerAdapter {
        protected boolean cancelled;

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }
    }

    /**
     * Hears the in-move index during drags and the settled index each time peekSheet starts.
     */
    public void setOnPeekChangeListener(OnPeekChangeListener listener) {
        peekListener = listener;
    }

    /**
     * Receives the peek target and a percent from 0 to 100; the target can be -1, or one past the
     * last index while the sheet is between the top peek and the max.
     */
    public void setSheetScrollListener(OnSheetScrollListener listener) {
        sheetScrollListener = listener;
    }

    public void setOnDismissSheetListener(OnDismissSheetListener listener) {
        dismissListener = listener;
    }

    public void setOnShowSheetListener(OnShowSheetListener listener) {
        showListener = listener;
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListener = listener;
    }

    public void setOnExpandSheetListener(OnExpandSheetListener listener) {
        expandListener = listener;
    }

    public void setOnFinishLoadListener(OnFinishLoadListener listener) {
        finishLoadListener = listener;
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        visibilityListener = listener;
    }

    public interface OnPeekChangeListener {
        void onPeekChanged(int peekIndex);
    }

    public interface OnSheetScrollListener {
        void onSheetScrolled(int peekIndex, int scrollPercent);
    }

    public interface OnDismissSheetListener {
        void onDismiss();
    }

    public interface OnShowSheetListener {
        void onShow();
    }

    public interface OnBackPressedListener {
        void onBackPressed();
    }

    public interface OnExpandSheetListener {
        void onExpand();
    }

    public interface OnFinishLoadListener {
        void onFinishLoad();
    }

    public interface OnVisibilityChangeListener {
        void onVisibilityChanged(boolean shown);
    }

    public interface OnStateChangeListener {
        void onStateChanged(SheetState state);
    }
}
