/*
 * Pager adapter that builds one ImageView per image URL and loads it with Picasso after passing
 * the URL through NetworkUtil.rebuildUrl. destroyItem cancels a page's pending load and removes
 * its view. Two optional listeners shape the behaviour. Setting a ClickListener makes pages
 * clickable and also switches them from whole-image fitting to cropping. The Listener is told, on
 * the main thread, each time a page's image loads. The click listener is read when a page is
 * instantiated, so it must be set before the adapter is attached for every page to use it.
 */
package ua.com.quasano.yoo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import ua.com.quasano.yoo.utilities.NetworkUtil;

// Pages of action images loaded by Picasso
public class ImageSliderAdapter extends PagerAdapter {

    /**
     * Receives the position of each page whose image finished loading; it may be called again for
     * the same position when a page is rebuilt.
     */
    public interface Listener {
        void onPhotoDownloaded(int position);
    }

    /**
     * Receives the tapped view and the page position captured when that page was created.
     */
    public interface ClickListener {
        void onImageClicked(View view, int position);
    }

    private final Context context;
    private final List<String> images;
    /**
     * Main-thread handler used to defer onPhotoDownloaded out of Picasso's callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private ClickListener clickListener;

    public ImageSliderAdapter(Context context, List<String> images) {
        this.context = context;
        this.images = images;
    }

    public void setOnPhotoDownloadListener(Listener listener) {
        this.listener = listener;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        // A null list is treated as having no pages.
        return images == null ? 0 : images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the ImageView itself, so identity is the
        // match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        ImageView imageView = new ImageView(context);
        // the clickable slider is cropped, the full screen gallery shows whole images
        imageView.setScaleType(clickListener != null
                ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        if (clickListener != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onImageClicked(v, position);
                }
            });
        }
        // The view fills the pager page; it must be added before returning it as the page key.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Picasso.with(context).load(NetworkUtil.rebuildUrl(context, images.get(position)))
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // posted: Picasso calls back at once for cached images, maybe before
                        // the caller has finished setting the adapter up
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The listener is read when the posted task runs, so a listener
                                // set just after the load still receives the event.
                                if (listener != null) listener.onPhotoDownloaded(position);
                            }
                        });
                    }

                    @Override
                    public void onError() {
                    }
                });
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Cancelling stops a late Picasso result from being written into a view that is no longer
        // in the pager.
        Picasso.with(context).cancelRequest((ImageView) object);
        container.removeView((View) object);
    }
}
