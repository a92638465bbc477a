/*
 * A FrameLayout whose measuring pass repeats FrameLayout's own. Each visible child is measured
 * with its margins, and the largest child plus padding, minimum size and foreground drawable sets
 * this view's size. Children that match the parent are measured again against that size when there
 * are more than one of them. The children's measured states are merged, so a too-small flag
 * reaches the parent. If the pass throws any exception, measuring falls back to
 * FrameLayout.onMeasure.
 */
package com.fenbevan.getapp.ui.event;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class FrameLayoutFixed extends FrameLayout {

    /**
     * Reused across passes and cleared at the start of each one.
     */
    private final ArrayList<View> matchParentChildren = new ArrayList<>(1);

    public FrameLayoutFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Packs the width state into the top 8 bits and moves the height state down by
     * MEASURED_HEIGHT_STATE_SHIFT (16). A too-small height, 0x01000000, becomes 0x100.
     */
    public final int measuredStateOf(View child) {
        return (child.getMeasuredWidthAndState() & View.MEASURED_STATE_MASK) | ((child.getMeasuredHeightAndState() >> View.MEASURED_HEIGHT_STATE_SHIFT) & (View.MEASURED_STATE_MASK >> View.MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * With AT_MOST, the wanted size is kept unless the spec is smaller. Then the spec size is
     * used, flagged too small: size 300 under AT_MOST 200 gives 200 | MEASURED_STATE_TOO_SMALL.
     * EXACTLY always uses the spec size, and UNSPECIFIED keeps the wanted size. Only the top 8
     * state bits of childMeasuredState are added.
     */
    public static int resolveSizeWithState(int size, int measureSpec, int childMeasuredState) {
        int result = size;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST:
                if (specSize < size) {
                    result = specSize | (View.MEASURED_STATE_TOO_SMALL );
                }
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                break;
        }
        return result | (childMeasuredState & (View.MEASURED_STATE_MASK));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int count = getChildCount();

            // Children that match the parent need a second pass only when one of this view's
            // dimensions is not exact, because their first measure came before the final size was
            // known.
            final boolean measureMatchParentChildren = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY ||
                    MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY;
            matchParentChildren.clear();

            int maxWidth = 0;
            int maxHeight = 0;
            int childState = 0;

            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    // Each child is measured against the full parent spec, with no space marked as
                    // used.
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
                    maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                    // Merges the states of all visible children.
                    childState |= measuredStateOf(child);
                    if (measureMatchParentChildren) {
                        if (lp.width == LayoutParams.MATCH_PARENT ||
                                lp.height == LayoutParams.MATCH_PARENT) {
                            matchParentChildren.add(child);
                        }
                    }
                }
            }

            // Account for padding too
            maxWidth += getPaddingLeft() + getPaddingRight();
            maxHeight += getPaddingTop() + getPaddingBottom();

            // Check against our minimum height and width
            maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
            maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());


            Drawable drawable = getForeground();
            if (drawable != null) {
                maxHeight = Math.max(maxHeight, drawable.getMinimumHeight());
                maxWidth = Math.max(maxWidth, drawable.getMinimumWidth());
            }

            // The height state sits 16 bits lower in childState, so it is shifted back up for the
            // mask in resolveSizeWithState to keep it.
            setMeasuredDimension(resolveSizeWithState(maxWidth, widthMeasureSpec, childState), resolveSizeWithState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));

            count = matchParentChildren.size();
            // Only when more than one child matches the parent. A single such child keeps its
            // first measurement.
            if (count > 1) {
                for (int i = 0; i < count; i++) {
                    final View child = matchParentChildren.get(i);
                    final MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

                    final int childWidthMeasureSpec;
                    // Example: a measured width of 400 with padding 10 + 10 and margins 5 + 5
                    // gives an exact width of 370.
                    if (lp.width == LayoutParams.MATCH_PARENT) {
                        final int width = getMeasuredWidth() - getPaddingLeft() -
                                getPaddingRight() - lp.leftMargin - lp.rightMargin;
                        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    } else {
                        // The dimension that does not match the parent is derived again from the
                        // parent's spec, less padding and margins.
                        childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                                getPaddingLeft() + getPaddingRight() +
                                        lp.leftMargin + lp.rightMargin,
                                lp.width);
                    }

                    final int childHeightMeasureSpec;
                    if (lp.height == LayoutParams.MATCH_PARENT) {
                        final int height = getMeasuredHeight() - getPaddingTop() -
                                getPaddingBottom() - lp.topMargin - lp.bottomMargin;
                        childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                    } else {
                        childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                                getPaddingTop() + getPaddingBottom() +
                                        lp.topMargin + lp.bottomMargin,
                                lp.height);
                    }

                    child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                }
            }
        }catch (Exception exception){
            // Any exception in the custom pass hands measuring to FrameLayout's own
            // implementation.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
