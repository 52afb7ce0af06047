/*
 * setViewPager registers the view as the pager's page listener and reads its current page.
 * onMeasure and onDraw read the page count from the pager's adapter on each call. onPageSelected
 * stores the new page and redraws.
 */
package org.zenvevex.neshan.widget.ViewPagerIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import org.zenvevex.neshan.traffic.shiraz.R;

/**
 * Page dots for a ViewPager: one circle per page of its adapter, in a centred row, with the
 * current page's circle in the theme colour and the others light gray.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 8 dp dots, 16 dp apart centre to centre.
        radius = 4 * density;
        spacing = 16 * density;
        currentPaint.setColor(getResources().getColor(R.color.theme_color));
        pagePaint.setColor(getResources().getColor(R.color.light_gray));
    }

    /**
     * Follows the pager's page changes from now on and starts at its current page.
     */
    public void setViewPager(ViewPager viewPager) {
        // Detaches from an earlier pager, so that pager no longer changes currentPage.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // Relayout is needed because the width depends on the new pager's page count.
        requestLayout();
        invalidate();
    }

    /**
     * 0 with no pager or no adapter, so the view measures to its padding alone and draws nothing.
     */
    private int getPageCount() {
        return viewPager != null && viewPager.getAdapter() != null ? viewPager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Span from the first dot's left edge to the last dot's right edge; e.g. at density 2 with
        // 3 pages, radius 8 and spacing 32 give 2 * 32 + 16 = 80 px plus padding.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + (count > 0 ? (count - 1) * spacing + 2 * radius : 0));
        // One dot's diameter plus padding.
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Centre of the first dot: half the room left over after the span between the first and
        // last centres. With width 80, 3 pages and spacing 32, (80 - 64) / 2 = 8, the radius.
        float startX = getPaddingLeft() + (contentWidth - (count - 1) * spacing) / 2;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // When currentPage is outside 0 to count - 1, every dot is drawn gray.
            canvas.drawCircle(startX + i * spacing, centerY, radius, i == currentPage ? currentPaint : pagePaint);
        }
    }

    /**
     * Scroll offsets are ignored, so the highlight moves only when a page is selected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
