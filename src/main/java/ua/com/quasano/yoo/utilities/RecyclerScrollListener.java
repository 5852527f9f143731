package ua.com.quasano.yoo.utilities;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;

import ua.com.quasano.yoo.R;

// Pushes the toolbar up while the list scrolls down and brings it back while it scrolls up;
// when the scroll stops the toolbar is hidden or shown entirely
public abstract class RecyclerScrollListener extends RecyclerView.OnScrollListener {
    private final int toolbarHeight;
    private int toolbarOffset = 0;
    private int lastScrollY = 0;

    public RecyclerScrollListener(Context context) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
    }

    /**
     * Receives the new offset, not the change: 0 is fully shown, the toolbar height fully hidden.
     */
    public abstract void onMoved(int distance);

    public abstract void onShow();

    public abstract void onHide();

    /**
     * Call when the list is replaced or reset, or the next delta is measured from the old list's
     * position.
     */
    public void resetToolbar() {
        toolbarOffset = 0;
        lastScrollY = 0;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // the scroll position instead of dy: the offset follows where the list is
        int scrollY = recyclerView.computeVerticalScrollOffset();
        // Clamped to 0..toolbarHeight: with height 56, offset 40 and a scroll from 100 to 130, 70
        // becomes 56.
        int offset = Math.max(0, Math.min(toolbarHeight, toolbarOffset + scrollY - lastScrollY));
        lastScrollY = scrollY;
        if (offset != toolbarOffset) {
            toolbarOffset = offset;
            onMoved(toolbarOffset);
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // More than half hidden snaps to hidden, else to shown; at the top of the list it
            // always shows.
            if (toolbarOffset > toolbarHeight / 2 && recyclerView.canScrollVertically(-1)) {
                toolbarOffset = toolbarHeight;
                onHide();
            } else {
                toolbarOffset = 0;
                onShow();
            }
        }
    }
}
