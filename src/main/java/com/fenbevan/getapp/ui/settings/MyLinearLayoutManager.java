/*
 * A LinearLayoutManager that can size its RecyclerView to its content. When the measure specs are
 * not both EXACTLY, onMeasure measures the children one by one through the recycler and sums their
 * sizes along the orientation. cachedSize carries the last measured child's size across iterations
 * and passes; cacheDefaultSize seeds it and setOrientation resets it. measureItem makes
 * RecyclerView recompute decoration insets by setting a private LayoutParams field through
 * reflection. That reflection is switched off for the whole process once the field is missing or
 * not writable. When built with a RecyclerView, the manager also turns over-scroll on or off
 * depending on whether the content fits.
 */
package com.fenbevan.getapp.ui.settings;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

public class MyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Static, so a single reflection failure disables the inset reset for every instance.
     */
    private static boolean reflectionEnabled = true;

    /**
     * Looked up lazily once and then shared by all instances.
     */
    private static Field insetsDirtyField;

    private final RecyclerView recyclerView;
    /**
     * Index 0 holds the width and index 1 the height of the last measured item. An item that
     * cannot be measured keeps these values, so it counts as the same size as the item before it.
     */
    private final int[] cachedSize = new int[2];
    /**
     * Size in pixels assumed along the scroll axis before any item has been measured.
     */
    private int defaultSize = 100;
    /**
     * When true, onMeasure sums cachedSize for every item without measuring any of them.
     */
    private boolean skipMeasure;
    /**
     * Used only when a RecyclerView was passed in. OVER_SCROLL_IF_CONTENT_SCROLLS turns on the fit
     * check in onMeasure.
     */
    private int overScrollMode = ViewCompat.OVER_SCROLL_ALWAYS;
    private final Rect tempRect = new Rect();
    /**
     * Height from the last content-based pass, padding included. It is not updated when both specs
     * are EXACTLY.
     */
    public int measuredHeight;

    /**
     * Construct a vertical LinearLayoutManager which will lay out items like a list, and has no
     * associated RecyclerView.
     *
     * @param context Current context, will be used to access resources.
     */
    public MyLinearLayoutManager(Context context) {
        super(context);
        // Without a RecyclerView, onMeasure skips the over-scroll adjustment.
        recyclerView = null;
    }

    /**
     * Construct a LinearLayoutManager, optionally providing a way to reverse the layout.  Has no
     * associated RecyclerView.
     *
     * @param context    Current context, will be used to access resources.
     * @param orientation Layout orientation, HORIZONTAL or VERTICAL
     * @param reverseLayout When set to true, layouts from end to start
     */
    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        recyclerView = null;
    }
    /**
     * Construct a vertical LinearLayoutManager which will lay out items like a list.
     *
     * @param recyclerView The view to which this layout manager is attached
     */
    public MyLinearLayoutManager(RecyclerView recyclerView) {
        super(recyclerView.getContext());
        this.recyclerView = recyclerView;
        // Reads the view's mode once. onMeasure later overwrites the view's mode but not this
        // field, so the IF_CONTENT_SCROLLS check keeps applying on every pass.
        overScrollMode = ViewCompat.getOverScrollMode(recyclerView);
    }
    /**
     * Construct a LinearLayoutManager, optionally providing a way to reverse the layout.
     *
     * @param recyclerView The view to which this layout manager is attached
     * @param orientation    Layout orientation, HORIZONTAL or VERTICAL
     * @param reverseLayout When set to true, layouts from end to start
     */
    public MyLinearLayoutManager(RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(recyclerView.getContext(), orientation, reverseLayout);
        this.recyclerView = recyclerView;
        overScrollMode = ViewCompat.getOverScrollMode(recyclerView);
    }

    private void onMissingItem(int index) {

    }

    public static int unspecifiedMeasureSpec() {
        // A size-0 UNSPECIFIED spec lets each child take its preferred size along the scroll axis.
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);

        final boolean widthLimited = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean heightLimited = heightMode != View.MeasureSpec.UNSPECIFIED;
        boolean exactWidth = widthMode == View.MeasureSpec.EXACTLY;
        boolean exactHeight = heightMode == View.MeasureSpec.EXACTLY;
        int unspecified = unspecifiedMeasureSpec();

        // Both dimensions are fixed by the parent and do not depend on content, so the default
        // measuring is used.
        if (exactWidth && exactHeight) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        } else {
            boolean vertical = getOrientation() == LinearLayoutManager.VERTICAL;
            cacheDefaultSize(widthSize, heightSize, vertical);

            // Clears the recycler's scrap before children are fetched for measuring.
            recycler.clear();
            // Positions the state does not yet count are not measured, so they reuse cachedSize.
            int itemCountInState = state.getItemCount();
            int itemCount = getItemCount();

            int w = 0;
            int h = 0;
            // Vertical example with a height spec of AT_MOST 500 and items of 120 each: h goes
            // 120, 240, 360, 480, 600, and the loop stops at the fifth item because 600 >= 500.
            for (int i = 0; i < itemCount; i++) {
                if (vertical) {
                    if (!skipMeasure) {
                        if (i < itemCountInState) {
                            measureItem(recycler, i, widthSize, unspecified, cachedSize);
                        } else {
                            onMissingItem(i);
                        }
                    }
                    h += cachedSize[1];
                    if (i == 0) {
                        // The cross-axis size is taken from the first item only.
                        w = cachedSize[0];
                    }

                    if (heightLimited && h >= heightSize) {
                        break;
                    }
                } else {
                    if (!skipMeasure) {
                        if (i < itemCountInState) {
                            measureItem(recycler, i, unspecified, heightSize, cachedSize);
                        } else {
                            onMissingItem(i);
                        }
                    }
                    w += cachedSize[0];
                    if (i == 0) {
                        h = cachedSize[1];
                    }

                    if (widthLimited && w >= widthSize) {
                        break;
                    }
                }
            }

            if (exactWidth) {
                w = widthSize;
            } else {
                // Padding is added to the summed content and the result is then capped at the
                // parent's limit. For example, 600 plus 16 padding under AT_MOST 500 gives 500.
                w += (this.getPaddingLeft() + this.getPaddingRight());
                if (widthLimited) {
                    w = Math.min(w, widthSize);
                }
            }

            if (exactHeight) {
                h = heightSize;
            } else {
                h += (this.getPaddingTop() + this.getPaddingBottom());
                if (heightLimited) {
                    h = Math.min(h, heightSize);
                }
            }

            this.measuredHeight = h;
            this.setMeasuredDimension(w, h);

            if (recyclerView != null && overScrollMode == ViewCompat.OVER_SCROLL_IF_CONTENT_SCROLLS) {
                // fit is true when the scroll axis is unbounded or the content is below the limit.
                // Over-scroll is then turned off, since there is nothing to scroll.
                boolean fit = (vertical && (!heightLimited || h < heightSize)) || (!vertical && (!widthLimited || w < widthSize));
                ViewCompat.setOverScrollMode(recyclerView, fit ? ViewCompat.OVER_SCROLL_NEVER : ViewCompat.OVER_SCROLL_ALWAYS);
            }
        }
    }

    private void cacheDefaultSize(int widthSize, int heightSize, boolean vertical) {
        // Seeds the cache only when both values are zero, which happens on the first pass or after
        // an orientation change. The cross axis is seeded with the parent's size.
        if (cachedSize[0] == 0 && cachedSize[1] == 0) {
            if (vertical) {
                cachedSize[0] = widthSize;
                cachedSize[1] = defaultSize;
            } else {
                cachedSize[0] = defaultSize;
                cachedSize[1] = heightSize;
            }
        }
    }

    @Override
    public void setOrientation(int orientation) {
        // setOrientation can run from the superclass constructor before cachedSize is assigned,
        // hence the null check.
        if (cachedSize != null && getOrientation() != orientation) {
            cachedSize[0] = 0;
            cachedSize[1] = 0;
        }
        super.setOrientation(orientation);
    }

    private void measureItem(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] result) {
        View child;
        try {
            // An out-of-range position leaves result unchanged, so the previous item's size is
            // reused.
            child = recycler.getViewForPosition(position);
        }
        catch (IndexOutOfBoundsException e) {
            return;
        }

        RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) child.getLayoutParams();
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        int hMargin = p.leftMargin + p.rightMargin;
        int vMargin = p.topMargin + p.bottomMargin;

        // Setting the dirty flag before calculateItemDecorationsForChild makes RecyclerView
        // compute fresh decoration offsets instead of returning the cached ones.
        markInsetsDirty(p);
        calculateItemDecorationsForChild(child, tempRect);
        hMargin += (getRightDecorationWidth(child) + getLeftDecorationWidth(child));
        vMargin += (getTopDecorationHeight(child) + getBottomDecorationHeight(child));

        // getChildMeasureSpec removes padding, margins and decorations from the available size.
        // With an UNSPECIFIED spec along the scroll axis, the child measures to the size it wants.
        child.measure(getChildMeasureSpec(widthSpec, hPadding + hMargin, p.width, canScrollHorizontally()),
                getChildMeasureSpec(heightSpec, vPadding + vMargin, p.height, canScrollVertically()));
        // The decorated measured sizes already include the insets, so adding the margins gives the
        // full space the item takes.
        result[0] = getDecoratedMeasuredWidth(child) + p.leftMargin + p.rightMargin;
        result[1] = getDecoratedMeasuredHeight(child) + p.bottomMargin + p.topMargin;

        // Marked dirty again so that the next real layout of this view recomputes its insets.
        markInsetsDirty(p);
        // Returns the view to the recycler's pool so that measuring leaves no views held.
        recycler.recycleView(child);
    }

    private static void markInsetsDirty(RecyclerView.LayoutParams p) {
        if (!reflectionEnabled) {
            return;
        }

        try {
            if (insetsDirtyField == null) {
                insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                insetsDirtyField.setAccessible(true);
            }

            insetsDirtyField.set(p, true);
        }
        catch (NoSuchFieldException | IllegalAccessException e) {
            // After either failure, measuring continues without the dirty flag for the rest of the
            // process.
            disableReflection();
        }
    }

    private static void disableReflection() {
        reflectionEnabled = false;
    }
}
