/*
 * An ImageView that fits its drawable into the view, then lets the user pinch-zoom between 1x and
 * 3x and drag the zoomed image, with a short tap counted as a click. onMeasure sets the initial
 * fit-and-centre matrix and records the fitted content size. The touch listener feeds every event
 * to the scale detector, then handles dragging and taps. Both drag and scale end in fixTrans,
 * which clamps the translation so a larger-than-view image leaves no uncovered edge and a smaller
 * one stays inside the view.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ScaleGestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    private Matrix matrix;

    /**
     * Gesture state: 0 idle, 1 dragging with one finger, 2 scaling; only state 1 moves the image
     * on ACTION_MOVE.
     */
    private int mode = 0;
    private final PointF last = new PointF();
    private final PointF start = new PointF();

    private float maxScale = 3f;
    /**
     * Zoom relative to the fitted size in contentWidth/contentHeight, kept between 1 and maxScale.
     */
    private float currentScale = 1f;

    private ScaleGestureDetector scaleDetector;
    private int viewWidth;
    private int viewHeight;
    private float contentWidth;
    private float contentHeight;
    private int lastHeight;
    private float[] values;

    public TouchImageView(Context context) {
        super(context);
        setup(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    private void setup(Context context) {
        super.setClickable(true);

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // Quick scale lets a double-tap-and-slide gesture zoom through the same listener.
        ScaleGestureDetectorCompat.setQuickScaleEnabled(scaleDetector,true);
        matrix = new Matrix();
        values = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // The detector sees every event first; once it starts scaling, onScaleBegin sets
                // mode 2, and dragging stays off until the next ACTION_DOWN.
                scaleDetector.onTouchEvent(e);
                PointF curr = new PointF(e.getX(), e.getY());

                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        last.set(curr);
                        start.set(last);
                        mode = 1;
                        break;
                    case MotionEvent.ACTION_UP:
                        mode = 0;
                        int xDiff = (int) Math.abs(curr.x - start.x);
                        int yDiff = (int) Math.abs(curr.y - start.y);
                        // A release within 3 pixels of the press on both axes counts as a click.
                        if (xDiff < 3 && yDiff < 3) performClick();
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        mode = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mode == 1) {
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;
                            float scaleWidth = contentWidth * currentScale;
                            float scaleHeight = contentHeight * currentScale;
                            // Movement along an axis is dropped when the scaled content fits in
                            // the view on that axis, then fixTrans clamps what remains.
                            float fixTransX = getTranslateIfScrollable(deltaX, viewWidth, scaleWidth);
                            float fixTransY = getTranslateIfScrollable(deltaY, viewHeight, scaleHeight);
                            matrix.postTranslate(fixTransX, fixTransY);
                            fixTrans();
                            last.set(curr.x, curr.y);
                        }
                        break;
                }

                setImageMatrix(matrix);
                invalidate();
                return true;
            }
        });
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float origScale = currentScale;
            currentScale *= scaleFactor;
            if (currentScale > maxScale) {
                currentScale = maxScale;
                // Clamping recomputes the factor so the matrix lands exactly on the limit: at
                // scale 2.8 a factor of 1.2 gives 3.36, so currentScale becomes 3 and the applied
                // factor is 3 / 2.8 ≈ 1.07.
                scaleFactor = maxScale / origScale;
            } else if (currentScale < 1) {
                currentScale = 1f;
                scaleFactor = 1f / origScale;
            }
            // While the scaled content still fits the view on either axis, zoom around the view
            // centre so it stays centred; otherwise zoom around the fingers' focus point.
            if (contentWidth * currentScale <= viewWidth || contentHeight * currentScale <= viewHeight)
                matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            else
                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            fixTrans();
            return true;
        }
    }

    private void fixTrans() {
        matrix.getValues(values);
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float fixTransX = getFixDelta(transX, viewWidth, contentWidth * currentScale);
        float fixTransY = getFixDelta(transY, viewHeight, contentHeight * currentScale);
        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * Returns the shift that puts trans back into the allowed range. Content larger than the view
     * may move from viewSize - contentSize up to 0: view 1080, content 2160, trans 50 gives -50.
     * Smaller content may sit from 0 to viewSize - contentSize: view 1920, content 1080, trans 900
     * gives -60.
     */
    private float getFixDelta(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;
        float delta = 0f;
        if (contentSize <= viewSize) {
            maxTrans = viewSize - contentSize;
            minTrans = 0;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans)
            delta = -trans + minTrans;
        else if (trans > maxTrans)
            delta = -trans + maxTrans;
        return delta;
    }

    private float getTranslateIfScrollable(float delta, float viewSize, float contentSize) {
        float fixTrans = delta;
        if (contentSize <= viewSize)
            fixTrans = 0;
        return fixTrans;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Refitting is skipped when either size is 0 or both sizes equal the stored lastHeight; a
        // zoomed image keeps its matrix and is only clamped again.
        if (!((lastHeight == viewWidth && lastHeight == viewHeight) || (viewWidth == 0 || viewHeight == 0))) {
            lastHeight = viewHeight;
            if (currentScale == 1f) {
                Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                    return;
                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();
                float scaleX = (float) viewWidth / (float) bmWidth;
                float scaleY = (float) viewHeight / (float) bmHeight;
                // The smaller ratio fits the whole drawable: a 1080x1920 view and a 540x540
                // drawable give scales 2 and about 3.56, so 2 is used, the image becomes 1080x1080
                // and is moved down by (1920 - 1080) / 2 = 420.
                float scale = Math.min(scaleX, scaleY);
                matrix.setScale(scale, scale);
                float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
                float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);
                float vTrans = redundantYSpace / 2f;
                float hTrans = redundantXSpace / 2f;
                matrix.postTranslate(hTrans, vTrans);
                // Equals the drawable size times the fit scale; this is the base that currentScale
                // multiplies in the drag and clamp code.
                contentWidth = viewWidth - (2f * hTrans);
                contentHeight = viewHeight - (2f * vTrans);
                setImageMatrix(matrix);
            }
            fixTrans();
        }
    }

}
