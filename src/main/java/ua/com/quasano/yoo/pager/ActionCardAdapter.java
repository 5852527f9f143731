/*
 * Binds a list of ActionsModel offers to card views, one card per model in list order. Each card
 * shows the offer name, a discount and a coupon price, and loads the large image through Picasso
 * after NetworkUtil.rebuildUrl adjusts its URL. Card taps are passed to an optional ClickListener
 * along with the card's layout position.
 */
package ua.com.quasano.yoo.pager;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.models.ActionsModel;
import ua.com.quasano.yoo.utilities.NetworkUtil;

public class ActionCardAdapter extends RecyclerView.Adapter<ActionCardAdapter.ActionViewHolder> {
    Activity context;

    public interface ClickListener {
        void actionItemClicked(View v, int position);
    }

    List<ActionsModel> actions;
    /**
     * Optional; while it is null, card taps do nothing.
     */
    private ClickListener clickListener;

    public ActionCardAdapter(Activity context, List<ActionsModel> actions) {
        this.context = context;
        this.actions = actions;
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be created before any data arrives.
        return actions != null ? actions.size() : 0 ;
    }

    @Override
    public void onBindViewHolder(final ActionViewHolder holder, final int position) {
        ActionsModel act = actions.get(position);
        holder.txtOffer.setText(act.getOfferName());
        // A getUahDiscount value of 1 marks a fixed-amount discount, shown with the currency
        // string: discount 50 gives "-50" followed by the currency. Any other value shows a
        // percentage, such as "-50%".
        if (act.getUahDiscount() != 1) {
            holder.txtDiscount.setText("-" + act.getDiscount() + "%");
        }
        else {
            holder.txtDiscount.setText("-" + act.getDiscount() + context.getString(R.string.currency));
        }
        // The price is shown as returned, with the currency string appended.
        holder.txtPrice.setText(act.getPriceCoupon() + context.getString(R.string.currency));
        // The stored image URL goes through rebuildUrl before Picasso loads it into the thumbnail.
        String imageUrl = NetworkUtil.rebuildUrl(context, act.getLargeImageURL());
        Picasso.with(context).load(imageUrl).into(holder.imageView);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.list_item_card, viewGroup, false);

        return new ActionViewHolder(itemView);
    }

    class ActionViewHolder extends RecyclerView.ViewHolder {
        protected View cardContainer;
        protected ImageView imageView;
        protected TextView txtOffer;
        protected TextView txtDiscount ;
        protected TextView txtPrice;
        protected TextView txtDistance;
        protected RelativeLayout progress;

        public ActionViewHolder(View v) {
            super(v);
            cardContainer =  v.findViewById(R.id.cardContainer);
            imageView = (ImageView) v.findViewById(R.id.thumbnail);
            txtOffer = (TextView) v.findViewById(R.id.offerName);
            txtDiscount = (TextView) v.findViewById(R.id.discount);
            txtPrice = (TextView) v.findViewById(R.id.price);
            txtDistance = (TextView) v.findViewById(R.id.distance);
            progress =  (RelativeLayout) v.findViewById(R.id.loadingPanel);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // There is no header row, so the layout position indexes the actions list
                        // directly.
                        clickListener.actionItemClicked(v, getLayoutPosition());
                    }
                }
            });
        }
    }
}
