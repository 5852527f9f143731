/*
 * Feeds a navigation drawer RecyclerView with one header row followed by one row per title.
 * Position 0 is the header, built from the name, email, avatar URL, balance and bonus passed to
 * the constructor. Positions 1..n map to title and icon index position-1, so the titles array and
 * the icons TypedArray must line up index for index. Item taps go to a MenuClickListener. A header
 * tap opens a popup offering sign-in or sign-out, chosen by the stored login state. Sign-out runs
 * a SignOut task whose callback on this adapter clears the task's activities and restarts
 * MainActivity.
 */
package ua.com.quasano.yoo.navDrawer;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ua.com.quasano.yoo.MainActivity;
import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.apiTasks.SignOut;
import ua.com.quasano.yoo.login.LoginPager;
import ua.com.quasano.yoo.utilities.CircleTransform;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

public class NavDrawerListAdapter extends RecyclerView.Adapter<NavDrawerListAdapter.ViewHolder> implements SignOut.SignOutCallback {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private String[] mNavTitles;
    /**
     * Indexed in parallel with mNavTitles; only resource ids are read from it.
     */
    private TypedArray mIcons;

    private String name;
    private String email;
    private String avatar;
    private String balance;
    private String bonus;
    /**
     * An Activity is needed here because the sign-out callback calls finishAffinity, and the
     * header code starts activities and loads images with it.
     */
    Activity context;

    public interface MenuClickListener {
        public void drawerItemClicked(View view, int position);
    }

    /**
     * Optional; while it is null, item taps are ignored.
     */
    private MenuClickListener menuClickListener;

    NavDrawerListAdapter(Activity context, String Titles[], TypedArray Icons, String Name, String Email,
                         String avatarUrl, String balance, String bonus) {
        mNavTitles = Titles;
        mIcons = Icons;
        name = Name;
        email = Email;
        avatar = avatarUrl;
        this.balance = balance;
        this.bonus = bonus;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any viewType other than TYPE_ITEM or TYPE_HEADER returns null, but getItemViewType only
        // ever produces these two.
        ViewHolder vhHeader = null;

        if (viewType == TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_list_item, parent, false);
            vhHeader = new ViewHolder(v, viewType);
        }
        else if (viewType == TYPE_HEADER) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header_layout, parent, false);
            vhHeader = new ViewHolder(v, viewType);
        }
        return vhHeader;
    }

    public void setMenuClickListener(MenuClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Holderid is set in the ViewHolder constructor from the view type, so this picks the
        // branch that matches the layout inflated for this holder.
        if (holder.Holderid == TYPE_ITEM) {
            // Shifted by one because position 0 is the header: position 1 shows mNavTitles[0] and
            // icon 0.
            holder.textView.setText(mNavTitles[position - 1]);
            // -1 is the value used when the icon entry has no resource id.
            holder.imageView.setImageResource(mIcons.getResourceId(position - 1, -1));
        }
        else {
            // Avatar loading is skipped for a null or empty URL, leaving whatever image the view
            // already shows.
            if (avatar != null && !avatar.isEmpty()) {
                Picasso.with(context).load(avatar).transform(new CircleTransform()).into(holder.avatarView);
            }
            holder.Name.setText(name);
            holder.email.setText(email);
            // An empty email hides the balance and bonus row. email must not be null here, since
            // isEmpty is called on it.
            if (email.isEmpty()) {
                holder.balanceBonusContainer.setVisibility(View.GONE);
            } else {
                holder.balanceBonusContainer.setVisibility(View.VISIBLE);
            }
            // Balance and bonus are shown exactly as given, with the currency sign string resource
            // appended; for example "120" is followed directly by the sign.
            holder.balanceView.setText(balance + context.getString(R.string.hryvnia_sign));
            holder.bonusView.setText(bonus + context.getString(R.string.hryvnia_sign));

            // The listener is reattached on every bind, and the popup is anchored to the arrow
            // image in the header.
            holder.userInfoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //creating a popup menu
                    PopupMenu popup = new PopupMenu(context, holder.popupMenu);
                    //inflating menu from xml resource
                    popup.getMenuInflater().inflate(R.menu.signout_popup, popup.getMenu());
                    // Only one of the two actions stays in the menu: signed-in users see sign-out,
                    // everyone else sees sign-in.
                    if (SharedPrefUtil.loginCheck(context)) {
                        popup.getMenu().removeItem(R.id.signIn);
                    } else popup.getMenu().removeItem(R.id.signOut);
                    //adding click listener
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // The item is told apart by comparing its title with the sign_out
                            // string, so the menu title must match that string; any other item
                            // opens LoginPager.
                            if (TextUtils.equals(item.getTitle(), context.getString(R.string.sign_out))) {
                                SignOut signOut = new SignOut(context);
                                // This adapter receives getSignOutCallback when the task finishes.
                                signOut.setSignOutCallback(NavDrawerListAdapter.this);
                                signOut.execute();
                            }
                            else {
                                Intent loginIntent = new Intent(context, LoginPager.class);
                                context.startActivity(loginIntent);
                            }
                            // Returning true marks the click as handled.
                            return true;
                        }
                    });
                    popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                        @Override
                        public void onDismiss(PopupMenu menu) {
                            // Restores the down arrow whenever the popup closes, whether by a
                            // choice or by dismissal.
                            holder.popupMenu.setImageResource(android.R.drawable.arrow_down_float);
                        }
                    });
                    // The arrow points up while the popup is showing.
                    holder.popupMenu.setImageResource(android.R.drawable.arrow_up_float);
                    popup.show();
                }
            });

        }
    }

    @Override
    public void getSignOutCallback() {
        // finishAffinity closes this activity and the ones below it in the task, so MainActivity
        // starts on a fresh stack.
        context.finishAffinity();
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header row.
        return (mNavTitles.length + 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (isPositionHeader(position))
            return TYPE_HEADER;

        return TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds TYPE_ITEM or TYPE_HEADER. Item holders set only textView and imageView; header
         * holders set only the fields from userInfoContainer down.
         */
        int Holderid;

        TextView textView;
        ImageView imageView;

        RelativeLayout userInfoContainer;
        TextView Name;
        TextView email;
        ImageView avatarView;
        ImageView popupMenu;
        TextView balanceView;
        TextView bonusView;
        LinearLayout balanceBonusContainer;

        /**
         * The second parameter is the view type, not an adapter position.
         */
        public ViewHolder(View itemView, int position) {
            super(itemView);

            if (position == TYPE_ITEM) {
                textView = (TextView) itemView.findViewById(R.id.title);
                imageView = (ImageView) itemView.findViewById(R.id.icon);
                Holderid = TYPE_ITEM;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuClickListener != null) {
                            // getLayoutPosition counts the header, so the listener receives 1 for
                            // the first title and must subtract one to index mNavTitles.
                            menuClickListener.drawerItemClicked(v, getLayoutPosition());
                        }
                    }
                });
            } else {
                userInfoContainer = (RelativeLayout) itemView.findViewById(R.id.userInfoContainer);
                Name = (TextView) itemView.findViewById(R.id.name);
                email = (TextView) itemView.findViewById(R.id.email);
                avatarView = (ImageView) itemView.findViewById(R.id.circleView);
                popupMenu = (ImageView) itemView.findViewById(R.id.button_popup);
                balanceView = (TextView) itemView.findViewById(R.id.balance);
                bonusView = (TextView) itemView.findViewById(R.id.bonus);
                balanceBonusContainer = (LinearLayout) itemView.findViewById(R.id.balanceContainer);
                Holderid = TYPE_HEADER;
            }
        }
    }
}
