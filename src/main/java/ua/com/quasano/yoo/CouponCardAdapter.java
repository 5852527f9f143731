/*
 * Binds coupon models to cards showing the offer name, the regular service price, the discount and
 * the coupon price. The isUahDiscount flag, fixed at construction, decides for all cards whether
 * the discount is shown as a currency amount or as a percentage. Taps go to one ClickListener with
 * the card's current layout position.
 */
package ua.com.quasano.yoo;

import android.app.Activity;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ua.com.quasano.yoo.models.CouponModel;

public class CouponCardAdapter extends RecyclerView.Adapter<CouponCardAdapter.CouponViewHolder> {

    /**
     * True makes every discount read as an amount in currency; false makes it a percentage.
     */
    private boolean isUahDiscount;
    Activity context;
    List<CouponModel> coupons;
    private ClickListener clickListener;

    public CouponCardAdapter(Activity context, boolean isUahDiscount, List<CouponModel> coupons) {
        this.context = context;
        this.isUahDiscount = isUahDiscount;
        this.coupons = coupons;
    }

    public interface ClickListener {
        void couponItemClicked(View view, int position);
    }

    class CouponViewHolder extends RecyclerView.ViewHolder {

        protected TextView txtCouponName;
        protected TextView txtOldPrice;
        protected TextView txtDiscount;
        protected TextView txtCouponPrice;

        public CouponViewHolder(View v) {
            super(v);
             txtCouponName = (TextView)  v.findViewById(R.id.couponName);
             txtOldPrice = (TextView)  v.findViewById(R.id.oldPrice);
             txtDiscount = (TextView)  v.findViewById(R.id.discount);
             txtCouponPrice = (TextView)  v.findViewById(R.id.price);
        }
    }

    @Override
    public int getItemCount() {
        // A null coupon list yields zero cards.
        return (null != coupons ? coupons.size() : 0);
    }

    @Override
    public void onBindViewHolder(CouponViewHolder holder, int position) {

        CouponModel cpn = coupons.get(position);

        holder.txtCouponName.setText(cpn.getOfferName());

        // A service price of 0 is shown as the unlimited text at 14sp instead of a struck-through
        // price.
        if(cpn.getServicePrice() == 0){
            holder.txtOldPrice.setText(context.getString(R.string.unlimited));
            holder.txtOldPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // The strike-through flag is cleared explicitly because holders are recycled, and one
            // that last showed a struck price would otherwise keep the line.
            holder.txtOldPrice.setPaintFlags(holder.txtOldPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.txtOldPrice.setText(cpn.getServicePrice() + context.getString(R.string.currency));
            // Bitwise OR adds strike-through while keeping the other paint flags already set.
            holder.txtOldPrice.setPaintFlags(holder.txtOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        // For a discount of 30 this gives "-30" plus the currency text when isUahDiscount is true,
        // and "-30%" otherwise.
        if(isUahDiscount){
            holder.txtDiscount.setText("-"+ cpn.getDiscount() + context.getString(R.string.currency));
        } else {
            holder.txtDiscount.setText("-"+ cpn.getDiscount() + "%");
        }

        holder.txtCouponPrice.setText(cpn.getPriceCoupon() + context.getString(R.string.currency));
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_coupon , parent, false);

        CouponViewHolder vh = new CouponViewHolder(itemView);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before setClickListener is called are dropped.
                if(clickListener != null){
                    clickListener.couponItemClicked(v, vh.getLayoutPosition());
                }
            }
        });

        return vh;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }


}
