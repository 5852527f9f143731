/*
 * Horizontal scroller holding a TabStrip, which is a row of TextView tabs, one per page title of
 * the attached ViewPager. setViewPager rebuilds the tabs and registers the internal page listener.
 * That listener moves the indicator and the scroll position as the pager scrolls, marks the
 * selected tab, and forwards every event to the optional outside listener. setDistributeEvenly
 * must be called before setViewPager, because tabs get their layout params only while they are
 * being created. The colorizer can be changed at any time, since setting it redraws the strip.
 */
package ua.com.quasano.yoo.pager;

import android.content.Context;
import android.content.res.ColorStateList;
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
import android.widget.LinearLayout;
import android.widget.TextView;

// The tabs over a ViewPager: a tab per page title, the indicator follows the pager's scroll
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies per-tab colors; the indicator color is blended between neighbouring tabs while
     * scrolling.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
        int getDividerColor(int position);
    }

    /**
     * When scrolling to any tab but the first, this many dp of the tab to its left stay visible.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_PADDING_DIPS = 16;
    private static final int TAB_TEXT_SIZE_SP = 12;

    private final float density;
    private final TabStrip tabStrip;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Kept as a single instance, so exactly this listener can be removed from a previous pager.
     */
    private final ViewPager.OnPageChangeListener internalListener = new InternalPageChangeListener();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Converts the dp constants to pixels.
        density = getResources().getDisplayMetrics().density;
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to at least the scroller's width, so weighted tabs share the full
        // width when distributed evenly.
        setFillViewport(true);
        tabStrip = new TabStrip(context, density);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    // The pager's events are passed on to this listener
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Detaching from the old pager keeps it from moving this strip's indicator after a
            // switch.
            viewPager.removeOnPageChangeListener(internalListener);
        }
        tabStrip.removeAllViews();
        viewPager = pager;
        // With no pager or no adapter the strip stays empty; adding an adapter later needs another
        // setViewPager call.
        if (pager != null && pager.getAdapter() != null) {
            pager.addOnPageChangeListener(internalListener);
            populateTabStrip(pager.getAdapter());
        }
    }

    private void populateTabStrip(PagerAdapter adapter) {
        int padding = (int) (TAB_PADDING_DIPS * density);
        TypedValue background = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
        // Selected tabs are opaque white; the others use alpha 0xB3, about 70% white.
        ColorStateList textColors = new ColorStateList(
                new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{Color.WHITE, 0xB3FFFFFF});
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setTextColor(textColors);
            tab.setPadding(padding, padding, padding, padding);
            // The theme's selectable background gives tabs a press highlight.
            tab.setBackgroundResource(background.resourceId);
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at click time, so taps drive whichever pager is attached.
                    viewPager.setCurrentItem(position);
                }
            });
            // Evenly distributed tabs get width 0 with weight 1 and split the strip equally;
            // otherwise each tab wraps its title.
            LinearLayout.LayoutParams lp = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tabStrip.addView(tab, lp);
            // Starts with the pager's current page selected, which drives the white text color.
            tab.setSelected(i == viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager != null) {
            // Once attached, scrolls the strip so the pager's current tab is in view.
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        // Ignores positions with no tab, for example before the tabs are populated.
        if (tabIndex < 0 || tabIndex >= tabStrip.getChildCount()) {
            return;
        }
        int targetScrollX = tabStrip.getChildAt(tabIndex).getLeft() + positionOffset;
        if (tabIndex > 0 || positionOffset > 0) {
            // Example: a tab whose left edge is 300 px on a density-2 screen scrolls to 300 - 48 =
            // 252; the first tab at offset 0 scrolls to exactly 0.
            targetScrollX -= (int) (TITLE_OFFSET_DIPS * density);
        }
        scrollTo(targetScrollX, 0);
    }

    private class InternalPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Last scroll state reported by the pager, used in onPageSelected to tell whether a drag
         * or settle is still moving the indicator.
         */
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position >= 0 && position < tabStrip.getChildCount()) {
                tabStrip.onViewPagerPageChanged(position, positionOffset);
                // The fraction becomes pixels of the current tab's width: 0.5 of a 200 px tab adds
                // 100 px.
                scrollToTab(position, (int) (positionOffset * tabStrip.getChildAt(position).getWidth()));
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator, so jumping
            // it to the new page here would skip ahead; it is moved only when idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                // Exactly one tab is marked selected, which updates its text color through the
                // color state list.
                tabStrip.getChildAt(i).setSelected(i == position);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }
    }

    // The row of tabs; draws the selection indicator under the tabs and the dividers between them
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int indicatorHeight;
        private final int dividerWidth;
        /**
         * Index of the tab the indicator starts from.
         */
        private int selectedPosition;
        /**
         * Fraction from 0 to 1 of the way toward the next tab, as reported by onPageScrolled.
         */
        private float selectionOffset;
        TabColorizer colorizer;

        TabStrip(Context context, float density) {
            super(context);
            // LinearLayout skips onDraw unless this flag is cleared.
            setWillNotDraw(false);
            // The indicator is 3 dp tall; dividers are density px wide but never less than 1 px.
            indicatorHeight = (int) (3 * density);
            dividerWidth = Math.max(1, (int) density);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = getChildCount();
            int height = getHeight();
            // Draws nothing with no tabs or when the stored position is past the last tab.
            if (count == 0 || selectedPosition >= count) {
                return;
            }
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            // Without a colorizer the indicator uses the fixed color 0xFF33B5E5 and is never
            // blended.
            int color = colorizer != null ? colorizer.getIndicatorColor(selectedPosition) : 0xFF33B5E5;
            // Moves the indicator only when there is a tab to its right to slide toward.
            if (selectionOffset > 0f && selectedPosition < count - 1) {
                View next = getChildAt(selectedPosition + 1);
                if (colorizer != null) {
                    // The offset weights the next tab's color, so at 0.25 it is a quarter of the
                    // way to that color.
                    color = blendColors(colorizer.getIndicatorColor(selectedPosition + 1), color, selectionOffset);
                }
                // Interpolates each edge linearly: left 0, next left 200 and offset 0.25 gives 50.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            paint.setColor(color);
            canvas.drawRect(left, height - indicatorHeight, right, height, paint);

            // Dividers span the middle half of the height: at height 48 they run from 12 to 36.
            int dividerTop = height / 4;
            // One divider after each tab except the last, drawn at its right edge.
            for (int i = 0; i < count - 1; i++) {
                View child = getChildAt(i);
                paint.setColor(colorizer != null ? colorizer.getDividerColor(i) : 0x20000000);
                canvas.drawRect(child.getRight(), dividerTop, child.getRight() + dividerWidth, height - dividerTop, paint);
            }
        }

        private static int blendColors(int color1, int color2, float ratio) {
            float inverse = 1f - ratio;
            // Ratio is the weight of color1; alpha is dropped and the result is opaque, for
            // example red 200 and 0 at ratio 0.25 gives 50.
            return Color.rgb((int) (Color.red(color1) * ratio + Color.red(color2) * inverse),
                    (int) (Color.green(color1) * ratio + Color.green(color2) * inverse),
                    (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse));
        }
    }
}
