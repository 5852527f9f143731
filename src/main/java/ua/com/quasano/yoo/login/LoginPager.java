/*
 * Hosts the sign-in screen as a two-page ViewPager with sliding tabs, whose titles come from a
 * string-array resource and whose pages come from LoginPagerAdapter. It sends Google Analytics
 * screen views on creation and on each tab change, and reports activity start and stop. Two static
 * helpers handle password reset: one shows a dialog that collects an email, the other posts it in
 * the background with the stored request token and reports the outcome in a toast.
 */
package ua.com.quasano.yoo.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ua.com.quasano.yoo.MyAnalytics;
import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.pager.SlidingTabLayout;
import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

public class LoginPager extends AppCompatActivity {

    /**
     * Passed to the adapter as its page count, so R.array.login_pages needs at least this many
     * entries for getPageTitle.
     */
    int numboftabs = 2;
    CharSequence Titles[];
    Resources res;
    LoginPagerAdapter adapter;
    /**
     * Static, so it holds the tracker from the most recently created LoginPager; it is set in
     * onCreate before any page change can send hits.
     */
    public static Tracker t;
    ViewPager pager;
    SlidingTabLayout tabs;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_pager);
        res = getResources();
        // The application object must be a MyAnalytics, or this cast throws ClassCastException.
        t = ((MyAnalytics) getApplication()).getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Login");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        //ToolBar

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.logo);
        // getSupportActionBar can return null, so hiding the title is guarded; the toolbar logo is
        // shown in its place.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Creating an array of titles for every fragments
        Titles = res.getStringArray(R.array.login_pages);

        // Creating The LoginPagerAdapter and Passing Fragment manager, Titles fot the Tabs and Number Of Tabs.
        adapter = new LoginPagerAdapter(getSupportFragmentManager(), Titles, numboftabs);

        // Assigning ViewPager View and setting the adapter
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(true);

        // Both colors ignore position, so every tab gets the same indicator and divider color.
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position) {

                return ContextCompat.getColor(LoginPager.this, R.color.indicatorColor);

            }

            @Override
            public int getDividerColor(int position) {

                return ContextCompat.getColor(LoginPager.this, R.color.tabsDivider);

            }

        });

        tabs.setViewPager(pager);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the login page and any other position is reported as "Register";
                // with two tabs that is position 1.
                if (position == 0) {
                    t.setScreenName("Login");
                    t.send(new HitBuilders.ScreenViewBuilder().build());
                } else {
                    t.setScreenName("Register");
                    t.send(new HitBuilders.ScreenViewBuilder().build());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with reportActivityStop in onStop so Google Analytics sees when this activity
        // becomes visible and when it stops.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Represents dialog for password reset
     */
    public static void showResetPassDialog(final Context cnt, final String email) {

        // The email argument fills in the field only when non-empty, and the user can still edit
        // it before sending.
        final Dialog dialog = new Dialog(cnt, R.style.MyAlertDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_layout);

        TextView title = (TextView) dialog.findViewById(R.id.txt_dialog_title);
        title.setText(cnt.getString(R.string.reset_password));
        TextView text = (TextView) dialog.findViewById(R.id.textView);
        text.setText(cnt.getString(R.string.reset_pass_message));
        final EditText editText = (EditText) dialog.findViewById(R.id.email);
        if (!email.isEmpty())
            editText.setText(email);
        Button sendButton = (Button) dialog.findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty field Send does nothing and the dialog stays open; otherwise the
                // reset task starts and the dialog closes at once.
                if (!editText.getText().toString().isEmpty()) {
                    resetPasswordTask(cnt, editText.getText().toString());
                    dialog.dismiss();
                }
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Represents async task to reset password on server side
     */
    public static void resetPasswordTask(final Context cnt, final String email) {

        // A new anonymous task is created on each call, so each reset request gets its own
        // progress dialog bound to cnt.
        AsyncTask<Void, Void, String> mTask = new AsyncTask<Void, Void, String>() {

            ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(cnt);
                dialog.setMessage(cnt.getResources().getString(R.string.login_loading));
                dialog.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                // Uses the request token from shared preferences, not the access token that the
                // other signed requests use.
                String token = SharedPrefUtil.getRequestTokenFromShared(cnt);
                String nonce = NetworkUtil.generateNonce();
                String signature = NetworkUtil.computeSignature(cnt, token + nonce);

                Map<String, String> parameters = new HashMap<>();
                parameters.put("TOKEN", token);
                parameters.put("YOO_NONCE", nonce);
                parameters.put("YOO_SIGNATURE", signature);
                parameters.put("name", email);

                try {
                    // Leaves result empty if the request throws, which then fails JSON parsing
                    // below.
                    result = NetworkUtil.sendRequest(cnt, "POST", "yoo/user/request_new_password", parameters);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // The reply should be a JSON array whose first element is the outcome; if
                    // parsing fails, result keeps the raw text. A reply of ["true"] gives the
                    // success toast, while "" or ["false"] gives the error toast naming the email.
                    JSONArray jarray = new JSONArray(result);
                    result = jarray.getString(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (result.equals("true"))
                    new MyToaster(cnt, MyToaster.SUCCESS, Toast.LENGTH_LONG, cnt.getString(R.string.new_pass_success), 0, 0).showToast();
                else
                    new MyToaster(cnt, MyToaster.ERROR, Toast.LENGTH_LONG, String.format(cnt.getString(R.string.new_pass_error), email), 0, 0).showToast();
                // Runs after either toast, so the progress dialog is dismissed on success and
                // failure alike.
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        };
        // Runs on the thread pool instead of queuing behind other AsyncTasks on the default serial
        // executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
