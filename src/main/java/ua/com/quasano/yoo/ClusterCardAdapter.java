/*
 * Binds action models to card views in a RecyclerView, each card showing a thumbnail loaded by
 * Picasso, the offer name, and the coupon price followed by the currency string. Taps on a card go
 * to a single ClickListener together with the card's current layout position, which the host uses
 * to index the same list it passed in.
 */
package ua.com.quasano.yoo;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ua.com.quasano.yoo.models.ActionsModel;
import ua.com.quasano.yoo.utilities.NetworkUtil;

public class ClusterCardAdapter extends RecyclerView.Adapter<ClusterCardAdapter.CouponViewHolder> {

    Activity context;
    List<ActionsModel> actions;
    private ClickListener clickListener;

    public ClusterCardAdapter(Activity context, List<ActionsModel> actions) {
        this.context = context;
        this.actions = actions;
    }

    public interface ClickListener {
        void clusterItemClicked(View view, int position);
    }

    class CouponViewHolder extends RecyclerView.ViewHolder {

        protected ImageView thumbnail;
        protected TextView txtActionName;
        protected TextView txtPrice;

        public CouponViewHolder(View v) {
            super(v);
             thumbnail = (ImageView)  v.findViewById(R.id.actionThumbnail);
             txtActionName = (TextView)  v.findViewById(R.id.actionName);
             txtPrice = (TextView)  v.findViewById(R.id.price);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero cards instead of throwing.
        return (null != actions ? actions.size() : 0);
    }

    @Override
    public void onBindViewHolder(CouponViewHolder holder, int position) {

        ActionsModel act = actions.get(position);

        // The small image URL goes through NetworkUtil.rebuildUrl before Picasso loads it into the
        // thumbnail of this possibly recycled holder.
        String imageUrl = NetworkUtil.rebuildUrl(context, act.getSmallImageURL());
        Picasso.with(context).load(imageUrl).into(holder.thumbnail);
        holder.txtActionName.setText(act.getOfferName());
        // Price and currency are joined as a string, so a price of 150 gives "150" followed by the
        // currency resource text.
        holder.txtPrice.setText(act.getPriceCoupon() + context.getString(R.string.currency));

    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_cluster    , parent, false);

        CouponViewHolder vh = new CouponViewHolder(itemView);

        // The listener is attached once per created view, not on every bind, and reads the
        // position only at click time, so a recycled holder reports the item it currently shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that happen before setClickListener is called are ignored.
                if(clickListener != null){
                    clickListener.clusterItemClicked(v, vh.getLayoutPosition());
                }
            }
        });

        return vh;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }


}
