/*
 * Keeps a row of tab views in step with a ViewPager. setViewPager builds one tab per adapter page
 * and adds a listener to the pager. That listener stores the scroll position, redraws the strip
 * and marks the selected tab. It also forwards every event to the listener given through
 * setOnPageChangeListener. onDraw then places the indicator from the stored position and offset.
 * The adapter has to be in place before setViewPager, because the tabs are built only there.
 */
package com.fenbevan.getapp.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, sharing the width. A tap on a tab opens its page,
 * and a line in the accent colour under the tabs follows the pager as it scrolls. A tab shows the
 * page's icon when the adapter gives one, its title otherwise.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Implemented by a pager adapter whose tabs show icons. 0 means no icon: the tab shows the
     * page title.
     */
    public interface GuestsPageIconProvider {
        int getPageIconResId(int position);
    }

    /**
     * Holds one child per page, and the child index is the page position; selectTab and onDraw
     * both rely on that.
     */
    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    /**
     * Three dp in pixels, e.g. 6 px at density 2.
     */
    private final int indicatorHeight;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegateListener;
    /**
     * The page at the left edge while scrolling, as reported by onPageScrolled.
     */
    private int currentPosition;
    /**
     * Fraction from 0 to 1 of the way towards the next page.
     */
    private float currentOffset;
    private Typeface typeface;
    private int typefaceStyle;
    private int textSize;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the container to the strip's width, so that the weighted tabs share it.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // Makes sure onDraw runs, because the indicator is drawn there.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorHeight = Math.round(3 * getResources().getDisplayMetrics().density);
        // Uses the theme's accent colour, or white if the theme has none.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        indicatorPaint.setColor(a.getColor(0, Color.WHITE));
        a.recycle();
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Added next to the pager's other listeners rather than replacing them.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Halfway from page 1 to page 2 arrives as position 1 with offset 0.5.
                currentPosition = position;
                currentOffset = positionOffset;
                invalidate();
                if (delegateListener != null) {
                    delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Sets the selected state on the tab views, which selector drawables can show.
                selectTab(position);
                if (delegateListener != null) {
                    delegateListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegateListener != null) {
                    delegateListener.onPageScrollStateChanged(state);
                }
            }
        });
        // Tabs are built once, from the adapter as it is now.
        buildTabs();
    }

    /**
     * The listener hears the pager's page changes through the strip.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Can be set before or after setViewPager, because the strip's listener reads it on each
        // event.
        delegateListener = listener;
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        this.typefaceStyle = style;
        // Restyles the existing tabs; buildTabs styles again, so a style set before setViewPager
        // still applies.
        styleTabs();
    }

    /**
     * The size of the tab titles, in pixels.
     */
    public void setTextSize(int textSizePx) {
        this.textSize = textSizePx;
        styleTabs();
    }

    private void buildTabs() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // With no adapter the strip stays empty.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            int icon = adapter instanceof GuestsPageIconProvider
                    ? ((GuestsPageIconProvider) adapter).getPageIconResId(i) : 0;
            View tab;
            if (icon != 0) {
                ImageView image = new ImageView(getContext());
                image.setImageResource(icon);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                tab = image;
            } else {
                TextView text = new TextView(getContext());
                text.setText(adapter.getPageTitle(i));
                text.setGravity(Gravity.CENTER);
                text.setSingleLine();
                tab = text;
            }
            // A final copy of the index, for the click listener.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the width evenly, e.g. three tabs on 900 px get 300 px
            // each.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        styleTabs();
        // The indicator starts under the current page with no slide.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0;
        selectTab(currentPosition);
    }

    private void styleTabs() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            if (tab instanceof TextView) {
                if (typeface != null) {
                    ((TextView) tab).setTypeface(typeface, typefaceStyle);
                }
                // A size of 0 keeps the TextView's default size.
                if (textSize > 0) {
                    ((TextView) tab).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips drawing when there are no tabs or the position has no tab yet.
        if (currentPosition >= tabsContainer.getChildCount()) {
            return;
        }
        View tab = tabsContainer.getChildAt(currentPosition);
        float left = tab.getLeft();
        float right = tab.getRight();
        // Between two pages the line slides towards the next tab.
        if (currentOffset > 0 && currentPosition + 1 < tabsContainer.getChildCount()) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            // With tab 0 at 0–300, tab 1 at 300–600 and offset 0.25, this gives left 75 and right
            // 375.
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        // A band indicatorHeight tall along the strip's bottom edge.
        canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
    }
}
