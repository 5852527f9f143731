/*
 * Shows a list of actions that share an address and opens the detail screen for whichever card is
 * tapped. onCreate loads each action from the local database by the IDs in the ACTION_IDS extra,
 * then hands that same list to a ClusterCardAdapter. The activity registers itself as the
 * adapter's click listener, so adapter positions index directly into actions. Analytics records a
 * screen view on creation, start and stop through the lifecycle, and one event per tapped card.
 * The toolbar menu leads to the user screen or closes the activity.
 */
package ua.com.quasano.yoo;

import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

import ua.com.quasano.yoo.models.ActionsModel;
import ua.com.quasano.yoo.utilities.DBHelper;

public class ClusterActivity extends AppCompatActivity implements ClusterCardAdapter.ClickListener {

    Tracker t;
    /**
     * Starts empty, so without extras the adapter simply shows no cards; the adapter keeps a
     * reference to this same list object.
     */
    private List<ActionsModel> actions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cluster);
        t = ((MyAnalytics) getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Cluster actions");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        DBHelper dbHelper = new DBHelper(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String[] actionIds = extras.getStringArray("ACTION_IDS");
            // Each ID arrives as a string and is parsed to int before the database lookup, and a
            // non-numeric ID makes Integer.parseInt throw NumberFormatException inside onCreate.
            // Cards appear in the order the IDs were passed.
            for (String actionId : actionIds) {
                actions.add(dbHelper.getActionbyNID(Integer.parseInt(actionId)));
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Button toolbarBtn = (Button) findViewById(R.id.balance);
        toolbarBtn.setText(getString(R.string.same_address_title));

        RecyclerView recList = (RecyclerView) findViewById(R.id.actionList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);

        ClusterCardAdapter clusterAdapter = new ClusterCardAdapter(this, actions);
        clusterAdapter.setClickListener(this);
        recList.setAdapter(clusterAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so analytics sees when this screen is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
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

            // The Up arrow finishes the activity, and the item is still passed to the superclass,
            // whose result is returned.
            if (item.getItemId() == android.R.id.home) {
                finish();
            }

            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void clusterItemClicked(View view, int position) {
        // position comes from the adapter's getLayoutPosition and indexes the same list that was
        // given to the adapter.
        ActionsModel act = actions.get(position);
        int actionId = act.getActionId();

        t.send(new HitBuilders.EventBuilder()
                .setCategory("Cluster actions")
                .setAction("Show action")
                .setLabel("Action: " + actionId)
                .build());

        // The detail screen receives the action ID as an int extra under ACTION_ID.
        Intent intent = new Intent(this, ActionDetailActivity.class);
        intent.putExtra("ACTION_ID", actionId);
        startActivity(intent);
    }
}
