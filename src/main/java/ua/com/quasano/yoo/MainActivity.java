/*
 * Acts as the launch screen: it animates loading dots, checks stored tokens with the server,
 * registers the device for Google Cloud Messaging when needed, refreshes the local database from
 * XML and then opens the pager. Control starts in onCreate, goes to AccessTokenCheck when an
 * access token is stored and otherwise to requestTokenSharedCheck. From there it runs through
 * RequestTokenCheck, or through GCM registration and GetRequestToken, or through UpdateDevice, and
 * then reaches readyDB. readyDB either calls startPager directly or starts RefreshDBfromXML, whose
 * activityCallback calls startPager. The appUpdated field is set by isAppUpdated and later read by
 * readyDB and by the GCM success handler.
 */
package ua.com.quasano.yoo;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.quasano.yoo.apiTasks.GetRequestToken;
import ua.com.quasano.yoo.apiTasks.RefreshDBfromXML;
import ua.com.quasano.yoo.pager.PagerActivity;
import ua.com.quasano.yoo.utilities.DBHelper;
import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;
import ua.com.quasano.yoo.wellcome.WellcomeActivity;

public class MainActivity extends AppCompatActivity implements RefreshDBfromXML.CallbackActivity,RefreshDBfromXML.Listener, GetRequestToken.GetReqTokenCallbackActivity {
    /**
     * Set only by isAppUpdated when the stored version differs from the running one. It forces
     * readyDB to refresh even a recently updated database, and it makes a successful GCM
     * registration lead to a device update instead of a new request token.
     */
    private boolean appUpdated = false;


    private String deviceId;

    private String accessToken;
    private String requestToken;
    private Context context;
    private DBHelper dbHelper;

    private ProgressBar progressBar;
    private GoogleCloudMessaging gcm;
    static final String TAG = "Register GCM";
    private int loadingCounter = 0;
    /**
     * Set just before the first getDeviceIdFromNet call but not before the 5-second retries, so
     * the reported registration time includes failed attempts and waits.
     */
    private long gcmStartTime;
    private TextView threeDots;

    private Handler dotsHandler = new Handler();
    private Tracker t;

    static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Request code passed to the Play Services error dialog; onActivityResult matches it to retry
     * the token path.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Obtain the shared Tracker instance.
        MyAnalytics application = (MyAnalytics) getApplication();
        t = application.getTracker(MyAnalytics.TrackerName.APP_TRACKER);


        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);


        dbHelper = new DBHelper(this);
        context = this;

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        TextView loadingText = (TextView) findViewById(R.id.loadingText);
        loadingText.setText(getString(R.string.loading));

        threeDots = (TextView) findViewById(R.id.threeDots);

        // Starts the dots animation; onResume posts it again after removing any queued copy.
        dotsHandler.post(loadingRunnable);

        accessToken = SharedPrefUtil.getAccessTokenFromShared(context);
        requestToken = SharedPrefUtil.getRequestTokenFromShared(context);
        // A stored access token is verified first; without one, the request-token path decides
        // what to do.
        if (!accessToken.isEmpty()) {
            new AccessTokenCheck().execute(accessToken);
        } else {
            requestTokenSharedCheck();
        }
    }

    @Override
    public void activityCallback() {
        // Called by RefreshDBfromXML, registered in readyDB, once the download into the database
        // is done.
        startPager();
    }


    @Override
    public void onProgressUpdate(int progress) {
        // Receives progress from RefreshDBfromXML, registered as its listener in readyDB.
        progressBar.setProgress(progress);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the self-rescheduling dots runnable while the screen is hidden.
        dotsHandler.removeCallbacks(loadingRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting keeps one chain of the runnable, since onCreate has already
        // posted it before the first onResume.
        dotsHandler.removeCallbacks(loadingRunnable);
        dotsHandler.post(loadingRunnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the Play Services resolution dialog returns, the whole request-token path runs
        // again, including a fresh checkPlayServices.
        if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
            requestTokenSharedCheck();
        }
    }

    @Override
    public void getReqActivityCallback(int result) {
        // SUCCESS moves on to the database, FAIL clears the tokens and offers an update, and
        // REQUEST_PROBLEM shows a closing alert; any other value leaves the loading screen as it
        // is.
        if (result == GetRequestToken.SUCCESS) {
            readyDB();
        } else if (result == GetRequestToken.FAIL) {
            showUpdateAlert();
        } else if (result == GetRequestToken.REQUEST_PROBLEM) {
            showAlert(getString(R.string.no_internet), getString(R.string.connection_error));
        }
    }


    /**
     * A stored request token is checked with the server. Otherwise a device id is needed first:
     * one saved in preferences goes straight to GetRequestToken, and an empty one starts GCM
     * registration.
     */
    private void requestTokenSharedCheck() {
        if (!requestToken.isEmpty()) {
            new RequestTokenCheck().execute(requestToken);
        } else {
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(context);
                deviceId = SharedPrefUtil.getDeviceIdFromShared(context);

                if (deviceId.isEmpty()) {
                    gcmStartTime = System.currentTimeMillis();
                    getDeviceIdFromNet();
                } else {
                    GetRequestToken getReqTkn = new GetRequestToken(this);
                    getReqTkn.setCallbackActivity(this);
                    getReqTkn.execute();
                }
            } else {
                // Nothing further starts here; checkPlayServices has either shown a dialog, whose
                // result arrives in onActivityResult, or finished the activity.
                Log.i(TAG, "No valid Google Play Services APK found.");
            }
        }
    }



    /**
     * Decides whether to download. An empty database must be filled, and the app closes when
     * offline. A filled one is reused if it was updated within three hours and the app version is
     * unchanged. For example, 2 hours old opens the pager at 100%, while 4 hours old either
     * refreshes when online or shows a toast and opens the stale data when offline.
     */
    private void readyDB() {
        SharedPreferences prefs = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // The default 0 makes the age check fail, so a missing timestamp always triggers a
        // refresh.
        long updateTime = prefs.getLong("dbUpdateTime", 0);

        if (dbHelper.isDBEmpty()) {
            if (NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED) {
                RefreshDBfromXML refreshTask = new RefreshDBfromXML(this,t);
                refreshTask.setCallbackActivity(this);
                refreshTask.setOnProgressUpdateListener(this);
                refreshTask.execute(getResources().getString(R.string.xml_url));
            } else {
                showAlert(getResources().getString(R.string.dbEmpty_noInternet), getResources().getString(R.string.app_close));
            }
        } else {
            // 3 * DateUtils.HOUR_IN_MILLIS is 10,800,000 ms.
            if (System.currentTimeMillis() - updateTime <= 3 * DateUtils.HOUR_IN_MILLIS && !appUpdated) {
                progressBar.setProgress(100);
                startPager();
            } else {
                if (NetworkUtil.getConnectivityStatus(context) != NetworkUtil.TYPE_NOT_CONNECTED) {
                    RefreshDBfromXML refreshTask = new RefreshDBfromXML(this,t);
                    refreshTask.setCallbackActivity(this);
                    refreshTask.setOnProgressUpdateListener(this);
                    refreshTask.execute(getResources().getString(R.string.xml_url));
                } else {
                    MyToaster myToaster = new MyToaster(context, MyToaster.ERROR, Toast.LENGTH_LONG, getString(R.string.check_connection), 0, 0);
                    myToaster.showToast();
                    startPager();
                }
            }
        }
    }

    /**
     * Dialog for states the screen cannot recover from: it cannot be cancelled, and OK closes the
     * activity.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        // Устанавливаем заголовок
        alertDialogBuilder.setTitle(title);
        // Устанавливаем сообщение
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Both buttons close the activity; "go market" first opens the app's store page.
     */
    private void showUpdateAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        // Устанавливаем сообщение
        alertDialogBuilder.setMessage(getString(R.string.update_app))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.go_market),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                final String appPackageName = getPackageName();
                                try {
                                    // The market scheme targets the Play Store app; if no activity
                                    // handles it, the web URL is opened instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                finish();
                            }
                        })
        .setNegativeButton(getResources().getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        // The token entries are emptied before the dialog appears, so they are cleared no matter
        // which button is pressed.
        SharedPreferences.Editor editor = getSharedPreferences("myPreferences", MODE_PRIVATE).edit();
        editor.putString("accessToken", "");
        editor.putString("request_token", "");
        editor.apply();

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Both branches open PagerActivity. Without the skipTutorial flag, WellcomeActivity is started
     * after it so that it shows on top, with the pager beneath it. finish keeps this screen out of
     * the back stack.
     */
    private void startPager() {
        SharedPreferences prefs = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        boolean skipTutorialFlag = prefs.getBoolean("skipTutorial", false);

        if (skipTutorialFlag) {
            startActivity(new Intent(this, PagerActivity.class));
            finish();
        } else {
            startActivity(new Intent(this, PagerActivity.class));
            startActivity(new Intent(this, WellcomeActivity.class));
            finish();
        }
    }

    /**
     * Returns true only when Play Services is available. A recoverable error shows the resolution
     * dialog, an unrecoverable one finishes the activity, and both return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Compares the version saved along with the GCM registration id against the current version
     * code. The Integer.MIN_VALUE default makes a missing entry count as changed. As a side effect
     * it sets appUpdated, which is never reset afterwards.
     */
    private boolean isAppUpdated() {
        boolean result = false;

        SharedPreferences prefs = getSharedPreferences(
                "myPreferences", Context.MODE_PRIVATE);
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);

        int currentVersion = SharedPrefUtil.getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            appUpdated = true;
            result = true;
        }
        return result;
    }

    /**
     * Registers with GCM on a background thread and saves the id. The result is handled on the
     * main thread, where success is recognised from the returned message text.
     */
    private void getDeviceIdFromNet() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    // gcm is still null when this is reached from AccessTokenCheck, which skips
                    // requestTokenSharedCheck.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    deviceId = gcm.register(PROJECT_ID);
                    msg = "Device registered";

                    // Saving the current version here is what makes isAppUpdated return false on
                    // later launches.
                    storeRegistrationId(context, deviceId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                Log.w("register", "mdg: " + msg);
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // doInBackground returns either "Device registered" or an "Error :" message, so
                // the substring test separates the two outcomes.
                if (msg.contains("Device registered")) {
                    t.send(new HitBuilders.TimingBuilder()
                            .setCategory("GCM time")
                            .setLabel("GCM register success")
                            .setValue(System.currentTimeMillis() - gcmStartTime)
                            .build());

                    // After a version change, a device with no saved user info gets a new request
                    // token; otherwise the existing access token, read in onCreate, is used to
                    // update the device record.
                    if (appUpdated) {
                        String userInfo[] = SharedPrefUtil.getUserInfoFromShared(context);
                        if (userInfo[0].isEmpty()) {
                            GetRequestToken getReqTkn = new GetRequestToken(MainActivity.this);
                            getReqTkn.setCallbackActivity(MainActivity.this);
                            getReqTkn.execute();
                        } else {
                            new UpdateDevice().execute(accessToken);
                        }
                    } else {
                        GetRequestToken getReqTkn = new GetRequestToken(MainActivity.this);
                        getReqTkn.setCallbackActivity(MainActivity.this);
                        getReqTkn.execute();
                    }

                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.gcm_error), Toast.LENGTH_LONG).show();
                    // Retries every 5 seconds without limit until registration succeeds. onPause
                    // removes only loadingRunnable, so the retries keep running while the screen
                    // is paused.
                    dotsHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getDeviceIdFromNet();
                        }
                    }, 5000);
                }
            }
        }.execute();
    }

    /**
     * The context argument supplies the version code, while the preferences come from the activity
     * itself.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        int appVersion = SharedPrefUtil.getAppVersionCode(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.apply();
    }



    /**
     * Sends the stored request token to the server for verification. A result of 1 goes on to the
     * database, 0 offers an app update, and anything else shows a connection alert.
     */
    private class RequestTokenCheck extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            String nonce = NetworkUtil.generateNonce();
            // The signature covers the token followed by the nonce, and both are sent alongside
            // it.
            String signature = NetworkUtil.computeSignature(context, params[0] + nonce);

            Map<String, String> parameters = new HashMap<>();
            parameters.put("TOKEN", params[0]);
            parameters.put("YOO_NONCE", nonce);
            parameters.put("YOO_SIGNATURE", signature);

            try {
                response = NetworkUtil.sendRequest(
                        context,
                        "POST",
                        "yoo_auth/check_request_token",
                        parameters);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An IOException leaves the response as "", which then fails JSON parsing in
            // onPostExecute.
            return response;
        }

        @Override
        protected void onPostExecute(String result) {

            // The default 2 means an unparsable reply leads to the connection alert, not the
            // update dialog.
            int success = 2;

            try {
                success = new JSONObject(result).getInt("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (success == 1) {
                readyDB();
            } else if (success == 0) {
                showUpdateAlert();
            } else {
                showAlert(getString(R.string.no_internet), getString(R.string.connection_error));
            }
        }
    }

    /**
     * Reports the new device id and app version name for the current access token; any result
     * other than 1 shows the closing connection alert.
     */
    private class UpdateDevice extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            String nonce = NetworkUtil.generateNonce();
            String deviceId = SharedPrefUtil.getDeviceIdFromShared(context);
            String signature = NetworkUtil.computeSignature(context, params[0] + nonce);

            Map<String, String> parameters = new HashMap<>();
            parameters.put("TOKEN", params[0]);
            parameters.put("YOO_NONCE", nonce);
            parameters.put("YOO_SIGNATURE", signature);
            parameters.put("DEVICE_ID", deviceId);
            parameters.put("VERSION", SharedPrefUtil.getAppVersionName(context));

            try {
                response = NetworkUtil.sendRequest(
                        context,
                        "POST",
                        "yoo_auth/device_update",
                        parameters);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // When the reply cannot be parsed, the default 0 leads to the connection alert.
            int success = 0;

            try {
                success = new JSONObject(result).getInt("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (success == 1) {
                readyDB();
            } else {
                showAlert(getString(R.string.no_internet), getString(R.string.connection_error));
            }
        }
    }

    /**
     * Verifies the stored access token. A failure, including a network error that leaves success
     * at 0, falls back to the request-token path instead of closing.
     */
    private class AccessTokenCheck extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            String nonce = NetworkUtil.generateNonce();
            String signature = NetworkUtil.computeSignature(context, params[0] + nonce);

            Map<String, String> parameters = new HashMap<>();
            parameters.put("TOKEN", params[0]);
            parameters.put("YOO_NONCE", nonce);
            parameters.put("YOO_SIGNATURE", signature);

            try {
                response = NetworkUtil.sendRequest(
                        context,
                        "POST",
                        "yoo_auth/check_token",
                        parameters);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            int success = 0;

            try {
                success = new JSONObject(result).getInt("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (success == 1) {
                // isAppUpdated is called only here, so appUpdated can only become true on this
                // path; a changed version forces a new GCM registration.
                if (isAppUpdated()) {
                    gcmStartTime = System.currentTimeMillis();
                    getDeviceIdFromNet();
                } else {
                    readyDB();
                }
            } else {
                requestTokenSharedCheck();
            }
        }
    }

    /**
     * Cycles the text ".", "..", "..." every 500 ms by reposting itself; for example, a counter of
     * 4 gives 4 % 3 = 1, which shows "..".
     */
    private final Runnable loadingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (loadingCounter % 3 == 0) {
                    threeDots.setText(".");
                } else if (loadingCounter % 3 == 1) {
                    threeDots.setText("..");
                } else if (loadingCounter % 3 == 2) {
                    threeDots.setText("...");
                }
                loadingCounter++;
                dotsHandler.postDelayed(this, 500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Reports this activity's start and stop to Google Analytics alongside the activity
        // lifecycle.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
