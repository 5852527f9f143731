/*
 * Shows paid coupons as cards in a RecyclerView, each with an image, a name, a live countdown to
 * the coupon's end time, a popup options menu and two code buttons. Each row gets its own view
 * type, so the holder is built for one position, and its constructor reads that coupon and starts
 * a per-second countdown timer. Clicks on the card, its buttons and its menu items are forwarded,
 * with the row's current layout position, to whichever listeners the host has set; unset listeners
 * make those clicks do nothing. All timers started by holders are kept so they can be cancelled
 * together when the adapter is detached.
 */
package ua.com.quasano.yoo;

import android.app.Activity;
import android.os.CountDownTimer;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ua.com.quasano.yoo.models.PaidCouponModel;

public class PaidCouponCardAdapter extends RecyclerView.Adapter<PaidCouponCardAdapter.CouponViewHolder> {

    Activity context;
    List<PaidCouponModel> coupons;

    private CouponClickListener couponClickListener;

    private SecureButtonClickListener secureButtonClickListener;

    private CouponCodeClickListener couponCodeClickListener;

    private OptionsClickListener optionsClickListener;

    /**
     * One timer is appended per created holder and none is removed; they are only cancelled, all
     * at once, in onDetachedFromRecyclerView.
     */
    private List<CountDownTimer> timers = new ArrayList<>();

    public PaidCouponCardAdapter(Activity context, List<PaidCouponModel> coupons) {
        this.context = context;
        this.coupons = coupons;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the RecyclerView shows no rows instead of failing.
        return coupons != null ? coupons.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type makes every row a distinct type, so a holder is
        // never recycled into another position and onCreateViewHolder receives the row index as
        // viewType.
        return position;
    }

    @Override
    public void onBindViewHolder(final CouponViewHolder holder, final int position) {

        // Binding only refreshes the name and image; the end-time text is updated by the timer the
        // holder started when it was created.
        PaidCouponModel cpn = coupons.get(position);
        holder.txtCouponName.setText(cpn.getCouponName());
        Picasso.with(context).load(cpn.getCouponImage()).into(holder.imageView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        for (CountDownTimer timer : timers) {
            timer.cancel();
        }
    }

    public void setCouponClickListener(CouponClickListener listener) {
        couponClickListener = listener;
    }

    public void setSecureButtonClickListener(SecureButtonClickListener listener) {
        secureButtonClickListener = listener;
    }

    public void setCouponCodeClickListener(CouponCodeClickListener listener) {
        couponCodeClickListener = listener;
    }

    public void setOptionsClickListener(OptionsClickListener listener) {
        optionsClickListener = listener;
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.paid_list_item_coupon, parent, false);
        // Here viewType equals the row position (see getItemViewType), which the holder uses to
        // pick the coupon whose countdown it runs.
        return new CouponViewHolder(itemView, viewType);
    }


    class CouponViewHolder extends RecyclerView.ViewHolder {

        protected ImageView imageView;
        protected TextView txtCouponName;
        protected TextView txtCouponEndTime;
        protected Button btnSecretCode;
        protected Button btnCouponCode;

        protected ImageView popupBtn;

        /**
         * position is the row index passed in as the view type; it is read once to set up the
         * countdown.
         */
        public CouponViewHolder(View v, int position) {
            super(v);

            imageView = (ImageView) v.findViewById(R.id.couponImage);
            txtCouponName = (TextView) v.findViewById(R.id.couponName);
            txtCouponEndTime = (TextView) v.findViewById(R.id.couponEndTime);

            popupBtn = (ImageView) v.findViewById(R.id.button_popup);
            popupBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(context, popupBtn);
                    popup.getMenuInflater().inflate(R.menu.paid_coupon_popup_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (optionsClickListener != null) {
                                // The position is read at click time, so it reflects where the row
                                // currently sits; returning true marks the menu click as handled.
                                optionsClickListener.optionsClicked(item.getItemId(), getLayoutPosition());
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            btnSecretCode = (Button) v.findViewById(R.id.showSecret);
            btnSecretCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (secureButtonClickListener != null) {
                        // Like the other click handlers, this does nothing until a listener has
                        // been set.
                        secureButtonClickListener.secureButtonClicked(v, getLayoutPosition());
                    }
                }
            });

            btnCouponCode = (Button) v.findViewById(R.id.showQR);
            btnCouponCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (couponCodeClickListener != null) {
                        couponCodeClickListener.couponButtonClicked(v, getLayoutPosition());
                    }
                }
            });


            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (couponClickListener != null) {
                        couponClickListener.couponItemClicked(v, getLayoutPosition());
                    }
                }
            });

            PaidCouponModel cpn = coupons.get(position);
            //Getting countDown time
            long endTime = cpn.getCouponEndTime();
            // The end time is compared with the current time in whole seconds, so it is treated as
            // epoch seconds and countFrom is the remaining seconds.
            long current = System.currentTimeMillis() / 1000L;
            long countFrom = endTime - current;

            // The remaining seconds are turned back into milliseconds, and the timer ticks once a
            // second.
            timers.add(new CountDownTimer(countFrom * 1000L, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Example: 90061 seconds left gives 1 day, remainder 3661, so 1 hour, 1 minute
                    // and 1 second, shown as "1d, 01:01:01".
                    int timeInSec = (int) (millisUntilFinished / 1000);
                    int days = timeInSec / (3600 * 24);
                    int hours = (timeInSec % (3600 * 24)) / 3600;
                    int minutes = ((timeInSec % (3600 * 24)) % 3600) / 60;
                    int seconds = ((timeInSec % (3600 * 24)) % 3600) % 60;

                    txtCouponEndTime.setText(String.format("%dd, %02d:%02d:%02d", days, hours, minutes, seconds));
                }

                public void onFinish() {
                    // When the countdown runs out, the time text is replaced by the expired
                    // message.
                    txtCouponEndTime.setText(context.getString(R.string.coupon_expired));
                }
            }.start());
        }
    }

    /**
     * Each listener receives the adapter position of the clicked row, taken at the moment of the
     * click.
     */
    public interface CouponClickListener {

        void couponItemClicked(View v, int position);
    }

    public interface SecureButtonClickListener {
        void secureButtonClicked(View v, int position);
    }

    public interface OptionsClickListener {
        void optionsClicked(int itemId, int position);
    }

    public interface CouponCodeClickListener {
        void couponButtonClicked(View v, int position);
    }
}
