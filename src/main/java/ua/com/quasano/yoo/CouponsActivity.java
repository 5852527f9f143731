/*
 * Lists the coupons of one action, read from the local database by the ACTION_ID extra, and starts
 * the buy flow for the tapped coupon. onCreate reads the extras, fetches the coupons and hands
 * them, with the discount-unit flag, to a CouponCardAdapter. The adapter's clicks come back to
 * couponItemClicked, which indexes the same list by position. The tracker obtained in onCreate
 * sends a screen view there and an event per tap. The toolbar menu leads to the user screen or
 * closes the activity.
 */
package ua.com.quasano.yoo;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import ua.com.quasano.yoo.apiTasks.OrderRequest;
import ua.com.quasano.yoo.models.CouponModel;
import ua.com.quasano.yoo.utilities.DBHelper;

public class CouponsActivity extends AppCompatActivity implements CouponCardAdapter.ClickListener {

    /**
     * Set in onCreate, then reused for click events and passed on to the buy dialog.
     */
    Tracker t;

    private boolean isUahDiscount;
    private int actionId;
    /**
     * Stays null when no extras arrive, and the adapter then shows no cards.
     */
    private List<CouponModel> coupons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupons);
        t = ((MyAnalytics) getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Action coupons");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        DBHelper dbHelper = new DBHelper(this);
        Resources res = getResources();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            actionId = extras.getInt("ACTION_ID");
            // Only the value 1 selects currency discounts; any other value, including a missing
            // key that getInt reads as 0, selects percentages.
            isUahDiscount = extras.getInt("UAH_DISCOUNT") == 1;
            coupons = dbHelper.getCouponsOfAction(actionId);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Button toolbarBtn = (Button) findViewById(R.id.balance);
        toolbarBtn.setText(res.getString(R.string.choose_offer));

        RecyclerView recList = (RecyclerView) findViewById(R.id.couponList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);

        CouponCardAdapter couponAdapter = new CouponCardAdapter(this, isUahDiscount, coupons);
        couponAdapter.setClickListener(this);
        recList.setAdapter(couponAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics tracks when this screen is
        // visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void couponItemClicked(View view, int position) {

        // The event action numbers buttons from 1, so position 0 is logged as "Coupon button 1",
        // labelled with the action ID.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Action coupons")
                .setAction("Coupon button " + (position + 1))
                .setLabel("Action: "+ actionId)
                .build());

        // This tag marks where the purchase started. It is passed to the buy dialog together with
        // the tracker, the tapped coupon and its position.
        String utm_content = "buyButtonInAction";
        OrderRequest.showBuyDialog(this, t, coupons.get(position), position, utm_content);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        if(item.getItemId() == R.id.my_cabinet){
            startActivity(new Intent(this, UserActivity.class));
            result = true;
        } else {

            // Up finishes the activity, and the item is still handed to the superclass, whose
            // result is returned.
            if (item.getItemId() == android.R.id.home) {
                finish();
            }

            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
