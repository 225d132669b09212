/*
 * Places children in left-to-right rows that wrap when the next child would not fit, then centres
 * each row horizontally. onMeasure measures each visible child, stores one shared row height in
 * rowHeight and sizes the view. onLayout reads rowHeight to step between rows, so a measure pass
 * must come first. Both passes cast children's params to FlowLayoutParams for their spacing.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {

    /**
     * The largest child height plus vertical spacing over all visible children. Every row in
     * onLayout is spaced by this one value.
     */
    private int rowHeight;

    public static class FlowLayoutParams extends LayoutParams {
        // Horizontal and vertical spacing between child views.
        public final int horizontalSpacing;
        public final int verticalSpacing;

        /**
         * Width and height are 0 because onMeasure builds its own specs and never reads them.
         */
        public FlowLayoutParams(int horizontalSpacing, int verticalSpacing) {
            super(0, 0);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        public FlowLayoutParams(int horizontalSpacing, int verticalSpacing, LayoutParams layoutParams) {
            super(layoutParams);
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each child is first placed left-aligned. When a child overflows, the finished row is placed
     * again, shifted right by half its unused width. The open row is handled the same way after
     * the loop.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        final int width = r - l;

        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
        int lastSpacing = 0;
        int rowStartIndex = 0;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                final FlowLayoutParams flowLayoutParams = (FlowLayoutParams) child.getLayoutParams();
                if (xpos + childWidth > width) {
                    // centre the previous row
                    int flexLength = width - xpos + lastSpacing;
                    int leftMargin = getPaddingLeft() + flexLength / 2;

                    // draw centred row
                    for (int x = rowStartIndex; x < i; x++){
                        View rowChild = getChildAt(x);
                        if (rowChild.getVisibility() == GONE) continue;

                        rowChild.layout(leftMargin, ypos,
                                leftMargin + rowChild.getMeasuredWidth(),
                                ypos + rowChild.getMeasuredHeight());

                        leftMargin = leftMargin + rowChild.getMeasuredWidth() +
                                ((FlowLayoutParams)rowChild.getLayoutParams()).horizontalSpacing;
                    }

                    // start drawing the new row
                    xpos = getPaddingLeft();
                    ypos += rowHeight;
                    rowStartIndex = i;
                }
                // This left-aligned position is provisional and is replaced when this child's row
                // is centred.
                child.layout(xpos, ypos, xpos + childWidth, ypos + childHeight);
                lastSpacing = flowLayoutParams.horizontalSpacing;
                xpos += childWidth + lastSpacing;
            }
        }

        // centre the last row
        if (rowStartIndex < count){
            // Centres the row still open when the loop ends, the same way as above. With no
            // children, rowStartIndex equals count and nothing is laid out.
            int flexLength = width - xpos + lastSpacing;
            int leftMargin = getPaddingLeft() + flexLength / 2;

            // draw centred row
            for (int x = rowStartIndex; x < count; x++){
                View rowChild = getChildAt(x);
                if (rowChild.getVisibility() == GONE) continue;

                rowChild.layout(leftMargin, ypos,
                        leftMargin + rowChild.getMeasuredWidth(),
                        ypos + rowChild.getMeasuredHeight());

                leftMargin = leftMargin + rowChild.getMeasuredWidth() +
                        ((FlowLayoutParams)rowChild.getLayoutParams()).horizontalSpacing;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        final int count = getChildCount();

        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();

        int childHeightMeasureSpec;
        // Under AT_MOST, children are capped at the available height. Under EXACTLY or UNSPECIFIED
        // they are measured with no height limit.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.AT_MOST);
        } else {
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        rowHeight = 0;

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                final FlowLayoutParams flowLayoutParams = (FlowLayoutParams) child.getLayoutParams();

                child.measure(MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.AT_MOST),
                        childHeightMeasureSpec);
                final int childWidth = child.getMeasuredWidth();
                // The maximum is updated before the wrap test, so a row break advances ypos by the
                // tallest height seen so far.
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + flowLayoutParams.verticalSpacing);

                if (xpos + childWidth > widthSpecSize) {
                    xpos = getPaddingLeft();
                    ypos += rowHeight;
                }
                xpos += childWidth + flowLayoutParams.horizontalSpacing;
            }
        }

        // EXACTLY keeps the given height minus vertical padding. For example, three rows of 40 px
        // children with vertical spacing 1 and no padding end with ypos 82, so wrap content gives
        // 82 + 41 = 123.
        int wantedHeight = heightSpecSize;
        // Wrap content
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            wantedHeight = ypos + rowHeight;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            int measuredHeight = ypos + rowHeight;
            wantedHeight = measuredHeight < heightSpecSize ? measuredHeight : heightSpecSize;
        }

        setMeasuredDimension(widthSpecSize, wantedHeight);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Default horizontal and vertical spacing of 1 pixel.
        return new FlowLayoutParams(1, 1);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams layoutParams) {
        // Default horizontal and vertical spacing of 1 pixel.
        return new FlowLayoutParams(1, 1, layoutParams);
    }

    /**
     * When this returns false for a child's params, ViewGroup replaces them through
     * generateLayoutParams on add. That keeps the casts to FlowLayoutParams in both passes valid.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams layoutParams) {
        return layoutParams instanceof FlowLayoutParams;
    }
}
