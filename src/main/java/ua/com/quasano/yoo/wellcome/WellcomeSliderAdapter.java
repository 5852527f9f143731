/*
 * Gives a pager one full-size, white, centred TextView per message string. Views are built when a
 * page is needed and removed when the pager drops it. The view itself serves as the page key.
 */
package ua.com.quasano.yoo.wellcome;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

// A page per tutorial message
public class WellcomeSliderAdapter extends PagerAdapter {
    private final Context context;
    private final List<String> messages;

    public WellcomeSliderAdapter(Context context, List<String> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        // A null list yields zero pages instead of failing.
        return messages == null ? 0 : messages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check works because instantiateItem returns the TextView itself as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView textView = new TextView(context);
        // Converts 24dp to pixels; at density 2.0 this is 48px of side padding.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, 0, padding, 0);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setText(messages.get(position));
        container.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return textView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the TextView that instantiateItem returned for this position.
        container.removeView((View) object);
    }
}
