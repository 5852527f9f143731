/*
 * Binds AddressModel entries to the same card layout the offer list uses, one card per address.
 * For each address it looks up the linked ActionsModel in the local database by action id. The
 * card shows that offer's name, discount, price and image, plus the distance to the user's
 * location in kilometres when it is known. Taps go to an optional ClickListener along with the
 * layout position.
 */
package ua.com.quasano.yoo.pager;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.models.ActionsModel;
import ua.com.quasano.yoo.models.AddressModel;
import ua.com.quasano.yoo.utilities.DBHelper;
import ua.com.quasano.yoo.utilities.NetworkUtil;

public class AddressCardAdapter extends RecyclerView.Adapter<AddressCardAdapter.AddressViewHolder> {
    Activity context;

    public interface ClickListener {
        void addressItemClicked(View v, int position);
    }

    List<AddressModel> addresses;
    private ClickListener clickListener;

    public AddressCardAdapter(Activity context, List<AddressModel> addresses) {
        this.context = context;
        this.addresses = addresses;
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return addresses != null ? addresses.size() : 0 ;
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, final int position) {
        // A new DBHelper is opened on every bind. Every address's action id must match a stored
        // offer, because act is read right away.
        DBHelper dbHelper = new DBHelper(context);
        AddressModel add = addresses.get(position);
        ActionsModel act = dbHelper.getActionbyNID(add.getActionId());
        holder.txtOffer.setText(act.getOfferName());
        // The same discount rule as the offer list applies: a value of 1 shows a fixed amount with
        // the currency string, and any other value shows a percentage.
        if (act.getUahDiscount() != 1) {
            holder.txtDiscount.setText("-" + act.getDiscount() + "%");
        }
        else {
            holder.txtDiscount.setText("-" + act.getDiscount() + context.getString(R.string.currency));
        }
        holder.txtPrice.setText(act.getPriceCoupon() + context.getString(R.string.currency));
        if (add.getDistanceToMyLocation() != 0) {
            // Distance is taken as metres and scaled to kilometres with one decimal: 2345 becomes
            // "2.3", followed by the kilometres string. The decimal separator follows the default
            // locale.
            holder.txtDistance.setText(String.format("%.1f", add.getDistanceToMyLocation() * 0.001) + context.getText(R.string.kilometers));
        }
        else {
            // A distance of exactly 0 is treated as unknown. The text is cleared because a
            // recycled holder may still show the previous address's distance.
            holder.txtDistance.setText("");
        }
        // The image comes from the linked offer, not from the address.
        String imageUrl = NetworkUtil.rebuildUrl(context, act.getLargeImageURL());
        Picasso.with(context).load(imageUrl).into(holder.imageView);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.list_item_card, viewGroup, false);

        return new AddressViewHolder(itemView);
    }

    class AddressViewHolder extends RecyclerView.ViewHolder {
        protected View cardContainer;
        protected ImageView imageView;
        protected TextView txtOffer;
        protected TextView txtDiscount ;
        protected TextView txtPrice;
        protected TextView txtDistance;

        public AddressViewHolder(View v) {
            super(v);
            cardContainer =  v.findViewById(R.id.cardContainer);
            imageView = (ImageView) v.findViewById(R.id.thumbnail);
            txtOffer = (TextView) v.findViewById(R.id.offerName);
            txtDiscount = (TextView) v.findViewById(R.id.discount);
            txtPrice = (TextView) v.findViewById(R.id.price);
            txtDistance = (TextView) v.findViewById(R.id.distance);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        // The position indexes the addresses list directly; there is no header
                        // row.
                        clickListener.addressItemClicked(v, getLayoutPosition());
                    }
                }
            });
        }
    }
}
