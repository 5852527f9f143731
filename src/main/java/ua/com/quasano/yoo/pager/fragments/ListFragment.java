/*
 * Shows the shared address or action list in a RecyclerView inside a pull-to-refresh layout, and
 * slides the activity's tab bar out of view as the list scrolls. refreshList chooses the data.
 * When PagerActivity reports a detected location it binds a deduplicated copy of
 * PagerActivity.addresses sorted by distance; otherwise it binds PagerActivity.actions. Item
 * clicks open ActionDetailActivity with the item's action id. Toolbar offsets and scroll states go
 * to the host through OnToolBarScrolledListener, so mCallback must be set in onAttach before any
 * scrolling or refresh.
 */
package ua.com.quasano.yoo.pager.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ua.com.quasano.yoo.ActionDetailActivity;
import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.models.ActionsModel;
import ua.com.quasano.yoo.models.AddressModel;
import ua.com.quasano.yoo.pager.ActionCardAdapter;
import ua.com.quasano.yoo.pager.AddressCardAdapter;
import ua.com.quasano.yoo.pager.PagerActivity;
import ua.com.quasano.yoo.utilities.RecyclerScrollListener;

public class ListFragment extends Fragment implements AddressCardAdapter.ClickListener, ActionCardAdapter.ClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Host activity, cast in onAttach; it receives every toolbar offset and scroll state this
     * fragment produces.
     */
    OnToolBarScrolledListener mCallback;

    private View toolBarTabsContainer;
    /**
     * List bound to the address adapter; addressItemClicked indexes it by adapter position, so it
     * must stay the list the adapter holds.
     */
    List<AddressModel> listAddresses;
    int mNum;
    private RecyclerView recList;
    private RecyclerScrollListener toolBarHideShow;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Passes the number through the arguments bundle so it survives fragment recreation; onCreate
     * reads it back and uses 1 when no arguments are set.
     */
    public static ListFragment newInstance(int num) {
        ListFragment f = new ListFragment();
        Bundle args = new Bundle();
        args.putInt("num", num);
        f.setArguments(args);
        return f;
    }

    public ListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNum = getArguments() != null ? getArguments().getInt("num") : 1;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_list, container, false);
        swipeLayout = (SwipeRefreshLayout) fragView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.accentColor);
        swipeLayout.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(getActivity(), R.color.yooGreen));
        recList = (RecyclerView) fragView.findViewById(R.id.cardList);
        // Column count depends on orientation and screen width; onConfigurationChanged reruns the
        // same choice for a new orientation.
        int display_mode = getResources().getConfiguration().orientation;
        setRecListLayout(display_mode);
        return fragView;

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View toolBar = getActivity().findViewById(R.id.tool_bar);
        toolBarTabsContainer = getActivity().findViewById(R.id.toolBarTabsContainer);
        // onMoved shifts the tab container up by the scrolled distance and reports it. onShow and
        // onHide animate it back to 0 or up by the full toolbar height, and report 0 or that
        // height so the host sees the final offset.
        toolBarHideShow = new RecyclerScrollListener(getActivity()) {
            @Override
            public void onMoved(int distance) {
                toolBarTabsContainer.setTranslationY(-distance);
                mCallback.onToolBarMoved(distance);
            }
            @Override
            public void onShow() {
                toolBarTabsContainer.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
                mCallback.onToolBarMoved(0);

            }

            @Override
            public void onHide() {
                toolBarTabsContainer.animate().translationY(-toolBar.getHeight()).setInterpolator(new AccelerateInterpolator(2)).start();
                mCallback.onToolBarMoved(toolBar.getHeight());
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                mCallback.onScrollState(newState);
            }
        };
        recList.addOnScrollListener(toolBarHideShow);
        TypedValue typed_value = new TypedValue();
        // Resolves the theme's action bar size so the refresh spinner ends at twice that height,
        // below the toolbar and tabs.
        getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, typed_value, true);
        swipeLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(typed_value.resourceId) * 2);
        // Runs last because it uses recList, swipeLayout and toolBarHideShow, which are all set
        // above.
        refreshList();
    }


    public interface OnToolBarScrolledListener {
        void onToolBarMoved(int distance);
        void onScrollState(int newState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                mCallback = (OnToolBarScrolledListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnHeadlineSelectedListener");
            }
        }
    }

    /**
     * Rebinds the adapter from PagerActivity's static data and returns the toolbar to its shown
     * position; runs on view creation and on every pull to refresh.
     */
    public void refreshList () {
        listAddresses = PagerActivity.addresses;
        if(PagerActivity.locationDetected) {
            // The HashSet drops entries that are equal under AddressModel's equals and hashCode.
            // Copying into a new ArrayList also keeps the sort from reordering
            // PagerActivity.addresses, and the sort then replaces the set's arbitrary order.
            Set<AddressModel> s = new HashSet<>();
            s.addAll(listAddresses);
            listAddresses = new ArrayList<>();
            listAddresses.addAll(s);
            // Sorts by ascending distance: entries at 300 and 120 end up with 120 first. The
            // distances are the ints MapFrag writes in onLocationChanged.
            Comparator<AddressModel> comp = new Comparator<AddressModel>(){
                @Override
                public int compare(AddressModel c1, AddressModel c2) {
                    return c1.getDistanceToMyLocation() - c2.getDistanceToMyLocation();
                }
            };
            Collections.sort(listAddresses, comp);
            AddressCardAdapter listAdapter = new AddressCardAdapter(getActivity(), listAddresses);
            listAdapter.setClickListener(this);
            recList.setAdapter(listAdapter);
        }
        else {
            ActionCardAdapter listAdapter = new ActionCardAdapter(getActivity(), PagerActivity.actions);
            listAdapter.setClickListener(this);
            recList.setAdapter(listAdapter);
        }
        // Stops the spinner started by the pull gesture, resets the listener's tracked offset and
        // puts the tab bar back at 0, so listener state and view position agree.
        swipeLayout.setRefreshing(false);
        toolBarHideShow.resetToolbar();
        mCallback.onToolBarMoved(0);
        toolBarTabsContainer.setTranslationY(0);
        // Removing before adding leaves exactly one registration, since onViewCreated already
        // added this listener.
        recList.removeOnScrollListener(toolBarHideShow);
        recList.addOnScrollListener(toolBarHideShow);
    }


    @Override
    public void actionItemClicked(View view, int position) {
        // The action adapter was built from PagerActivity.actions, so the adapter position indexes
        // that same list.
        ActionsModel act = PagerActivity.actions.get(position);
        int actionId = act.getActionId();

        PagerActivity.t.send(new HitBuilders.EventBuilder()
                .setCategory("Actions List")
                .setAction("Show action")
                .setLabel("Action: " + actionId)
                .build());
        Intent intent = new Intent(getActivity(), ActionDetailActivity.class);
        intent.putExtra("ACTION_ID", actionId);
        startActivity(intent);
    }

    @Override
    public void addressItemClicked(View view, int position) {
        // Reads listAddresses, the deduplicated and sorted list given to the address adapter,
        // because PagerActivity.addresses has a different order.
        AddressModel add = listAddresses.get(position);
        int actionId = add.getActionId();
        Intent intent = new Intent(getActivity(), ActionDetailActivity.class);
        intent.putExtra("ACTION_ID", actionId);
        startActivity(intent);
    }

    public void onRefresh() {
        refreshList();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setRecListLayout(newConfig.orientation);
    }

    /**
     * Picks the layout manager from the screen width in inches, which is pixels divided by dpi.
     * For example, 1080 px at 480 dpi is 2.25 in, giving one column in portrait, and 1920 px at
     * 320 dpi is 6.0 in, giving three columns in landscape.
     */
    private void setRecListLayout(int layoutMode) {

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float widthInch = (float) metrics.widthPixels / metrics.densityDpi;

        if (layoutMode == Configuration.ORIENTATION_PORTRAIT) {

            if (widthInch < 4) {
                recList.setLayoutManager(new LinearLayoutManager(getActivity()));
            } else {
                recList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            }
        }
        else {

            if (widthInch < 4.5) {
                recList.setLayoutManager(new LinearLayoutManager(getActivity()));
            } else if (widthInch < 6) {
                recList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            } else {
                recList.setLayoutManager(new GridLayoutManager(getActivity(), 3));
            }
        }

     }
}
