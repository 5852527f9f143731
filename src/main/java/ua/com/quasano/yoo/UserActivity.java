/*
 * Shows the user's paid coupons and account balance, and lets the user open a coupon's QR code,
 * see its secure code, open its action, or email the coupon as a PDF. onCreate starts
 * LoadUserDetails and GetUserCoupons in parallel: the first fills the user fields and balance
 * button, and the second parses the coupon list into paidCoupons and binds a PaidCouponCardAdapter
 * that calls back into this activity. The email option runs DownloadTask, which saves the PDF to
 * external storage and then opens a send chooser. onResume reloads both lists on later resumes,
 * except right after the QR screen, and deletes the saved PDF.
 */
package ua.com.quasano.yoo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.quasano.yoo.apiTasks.ChargeBalanceRequest;
import ua.com.quasano.yoo.apiTasks.SignOut;
import ua.com.quasano.yoo.apiTasks.UpdatePassword;
import ua.com.quasano.yoo.models.PaidCouponModel;
import ua.com.quasano.yoo.utilities.DBHelper;
import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

public class UserActivity extends AppCompatActivity
        implements SignOut.SignOutCallback, PaidCouponCardAdapter.CouponClickListener,
        PaidCouponCardAdapter.SecureButtonClickListener, PaidCouponCardAdapter.CouponCodeClickListener,
        PaidCouponCardAdapter.OptionsClickListener {

    /**
     * Read once in onCreate and used to sign the PDF download; the two loading tasks read the
     * token from preferences again on each run.
     */
    String accessToken;
    Toolbar toolbar;

    Button balanceBtn;

    ProgressDialog dialog;
    private RecyclerView recList;
    private DBHelper dbh;

    /**
     * Filled by LoadUserDetails from the server response and written to preferences as strings.
     */
    int balance;
    int bonus;
    Resources res;

    /**
     * False until the first onResume, so the resume that follows onCreate does not start a second
     * copy of the loads onCreate already started.
     */
    boolean shouldExecuteOnResume;
    /**
     * Built once in onCreate and reused by every DownloadTask, which shows it, moves its progress
     * and dismisses it.
     */
    ProgressDialog downloadProgressDialog;

    /**
     * userId, name and mail stay null until LoadUserDetails parses the user object; mail becomes
     * the email recipient and userId the analytics label.
     */
    String userId;
    String name;
    String mail;
    /**
     * Analytics tracker taken from the application in onCreate and used for the screen hit and
     * every event below.
     */
    private Tracker t;

    /**
     * Set when the QR screen is opened so the next onResume keeps the current list instead of
     * reloading it.
     */
    boolean qrCodeShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        MyAnalytics application = (MyAnalytics) getApplication();
        t = application.getTracker(MyAnalytics.TrackerName.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);
        // Sends one screen-view hit per onCreate, so a rebuilt activity reports the screen again.
        t.setScreenName("User paid coupons");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        res = getResources();
        dbh = new DBHelper(this);
        accessToken = SharedPrefUtil.getAccessTokenFromShared(this);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        balanceBtn = (Button)findViewById(R.id.balance);

        recList = (RecyclerView) findViewById(R.id.couponList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recList.setLayoutManager(llm);

        // Cleared here so that the onResume called right after onCreate only flips it to true.
        shouldExecuteOnResume = false;

        dialog = new ProgressDialog(this);
        // Both tasks run at the same time on the thread pool, so either can finish first; each
        // writes only its own views and fields.
        new LoadUserDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetUserCoupons().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        downloadProgressDialog = new ProgressDialog(this);
        downloadProgressDialog.setMessage(getString(R.string.downloading));
        downloadProgressDialog.setIndeterminate(true);
        // Stays indeterminate until the first progress update, which DownloadTask sends only when
        // the server reports a content length.
        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadProgressDialog.setCancelable(true);
        // Progress is shown in kilobytes; the format prints only the current count, for example 8
        // kB after 8192 bytes.
        downloadProgressDialog.setProgressNumberFormat("%1d kB");
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the list's link to the adapter, which holds this activity as all of its click
        // listeners.
        recList.setAdapter(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (shouldExecuteOnResume) {
            if (!qrCodeShown) {
                // GetUserCoupons appends to paidCoupons, so the list is emptied and the adapter
                // told before the reload; without this each resume would duplicate every coupon.
                paidCoupons.clear();
                if (recList.getAdapter() != null) recList.getAdapter().notifyDataSetChanged();
                new LoadUserDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                new GetUserCoupons().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Reset whether or not a reload ran, so only the single resume after the QR screen is
            // skipped.
            qrCodeShown = false;
            // Removes the PDF written by DownloadTask once the user returns from the mail chooser
            // or any other screen.
            File myFile = new File(Environment.getExternalStorageDirectory(), "yoo-coupon.pdf");
            if (myFile.exists()) {
                myFile.delete();
            }
        } else {
            shouldExecuteOnResume = true;
        }
    }

    /**
     * Handles the card's options menu; position indexes paidCoupons, which is the same list the
     * adapter was built from.
     */
    @Override
    public void optionsClicked(int id, int position) {
        if (id == R.id.sendMail) {
            final int couponId = paidCoupons.get(position).getCouponId();
            // Kept in a field because DownloadTask's onPostExecute adds it to the mail body after
            // the download ends.
            selectedCouponName = paidCoupons.get(position).getCouponName();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Paid coupons")
                    .setAction("Send coupon email")
                    .setLabel("Coupon: " + couponId)
                    .build());
            final DownloadTask downloadTask = new DownloadTask(this);
            // The coupon id is passed as a string and becomes the cid form field of the download
            // request.
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, couponId + "");
            downloadProgressDialog.setProgress(0);
            // Cancelling the progress dialog cancels the task, and doInBackground checks for this
            // between reads.
            downloadProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    downloadTask.cancel(true);
                }
            });
        } else if (id == R.id.showAction) {
            final int actionId = paidCoupons.get(position).getActionId();
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Paid coupons")
                    .setAction("Show action")
                    .setLabel("Action: " + actionId)
                    .build());
            Intent intent = new Intent(UserActivity.this, ActionDetailActivity.class);
            intent.putExtra("ACTION_ID", actionId);
            startActivity(intent);
        }
    }

    /**
     * Posts a signed request for one coupon's PDF, streams the body to yoo-coupon.pdf in external
     * storage while reporting kilobytes read, and on success opens an email chooser with the file
     * attached. doInBackground returns null on success or cancel and an error text otherwise,
     * which onPostExecute turns into a toast.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;

            // Builds the nonce from the tail of the millisecond clock plus a random number; for a
            // 13-digit clock value substring(8) keeps its last five digits.
            String nonce = String.valueOf(System.currentTimeMillis()).substring(8) + NetworkUtil.randInt();
            String nc = accessToken + nonce;
            // The signature covers the token followed by the nonce, the same order the other
            // requests use.
            String yooSignature = NetworkUtil.computeSignature(UserActivity.this, nc);

            try {
                URL url = new URL(getString(R.string.domain_url) + "yoo/api/coupon_pdf");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                // An empty Accept-Encoding stops HttpURLConnection from asking for gzip and
                // unpacking it on the fly, so the reported content length matches the bytes read
                // and the progress maximum is right.
                connection.setRequestProperty("Accept-Encoding", "");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("TOKEN", accessToken));
                nameValuePairs.add(new BasicNameValuePair("YOO_NONCE", nonce));
                nameValuePairs.add(new BasicNameValuePair("YOO_SIGNATURE", yooSignature));
                nameValuePairs.add(new BasicNameValuePair("cid", params[0]));

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // Writes the four pairs as a form-encoded body before connect; the request body
                // has to be complete before the response code is read.
                writer.write(getQuery(nameValuePairs));
                writer.flush();
                writer.close();
                os.close();

                connection.connect();

                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // Any non-200 status ends the task with this text, which onPostExecute shows
                    // as an error toast.
                    return "Download error. Try again later.";
                }

                int fileLength = connection.getContentLength();
                // Maximum in kilobytes by integer division, for example 300000 bytes gives 292; an
                // unknown length of -1 gives 0, and no progress is then published.
                downloadProgressDialog.setMax(fileLength/1024);

                input = connection.getInputStream();
                output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/yoo-coupon.pdf");

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // On cancel the task returns early; AsyncTask then calls onCancelled instead
                    // of onPostExecute, so no toast or chooser appears.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (total/1024));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, including a bad URL or a broken stream, is returned as its text and
                // shown to the user.
                return e.toString();
            } finally {
                // Closes the file and the network stream on every path, then drops the connection;
                // close errors are ignored so they cannot replace the result.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        /**
         * Joins the pairs as name=value parts separated by &, each part URL-encoded in UTF-8; cid
         * 42 alone gives cid=42, and a space in a value becomes +.
         */
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
        {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (NameValuePair pair : params)
            {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A partial wake lock keeps the CPU running while the screen may turn off; exactly one
            // of onCancelled or onPostExecute runs and releases it.
            PowerManager pm = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            downloadProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The first update switches the dialog to a determinate bar against the kilobyte
            // maximum set in doInBackground.
            downloadProgressDialog.setIndeterminate(false);
            downloadProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled(String result) {
            // Only the wake lock is released here; the dialog is already gone, because cancelling
            // it is what cancels the task.
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            downloadProgressDialog.dismiss();
            // Reset so the next download starts as an indeterminate bar until its first progress
            // update.
            downloadProgressDialog.setIndeterminate(true);
            if (result != null) {
                new MyToaster(context, MyToaster.ERROR, Toast.LENGTH_SHORT,
                        "Download error: " + result, 0, 0).showToast();
            }
            else {
                new MyToaster(context, MyToaster.SUCCESS, Toast.LENGTH_SHORT,
                        getString(R.string.downloaded), 0, 0).showToast();

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // Addressed to the user's own mail from LoadUserDetails, with the coupon name
                // chosen in optionsClicked added to the body text.
                emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{mail});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT   , getString(R.string.mail_text) + selectedCouponName);
                File root = Environment.getExternalStorageDirectory();
                File file = new File(root, "yoo-coupon.pdf");
                // If the file is missing or unreadable the success toast has already shown, but no
                // chooser opens.
                if (!file.exists() || !file.canRead()) {
                    return;
                }
                // Attaches the PDF as a file URI pointing at external storage.
                Uri uri = Uri.fromFile(file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(emailIntent, getString(R.string.mail_client_select)));
            }
        }
    }

    @Override
    public void getSignOutCallback() {
        finish();
    }

    /**
     * Shared by the adapter and every click handler, which index it by adapter position;
     * GetUserCoupons fills it and onResume clears it.
     */
    List<PaidCouponModel> paidCoupons = new ArrayList<>();

    @Override
    public void couponItemClicked(View v, int pos) {

    }

    @Override
    public void couponButtonClicked(View view, int position) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Paid coupons")
                .setAction("Show code button")
                .build());
        // Looks up the action stored in the local database by the coupon's action id to pass its
        // offer name to the QR screen.
        PaidCouponModel pCoupon = paidCoupons.get(position);
        String code = pCoupon.getCouponCode();
        String actionName = dbh.getActionbyNID(pCoupon.getActionId()).getOfferName();
        Intent intent = new Intent(UserActivity.this, QRCodeActivity.class);
        intent.putExtra("ACTION_NAME", actionName);
        intent.putExtra("COUPON_NAME", pCoupon.getCouponName());
        intent.putExtra("COUPON_TIME", pCoupon.getCouponEndTime());
        intent.putExtra("COUPON_CODE", code);
        startActivity(intent);
        // Set after starting the QR activity so the resume on return does not reload the list.
        qrCodeShown = true;
    }

    @Override
    public void secureButtonClicked(View view, int position) {
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Paid coupons")
                .setAction("Secret code button")
                .build());
        String code = paidCoupons.get(position).getCouponSecureCode();
        showSecretCode(code);
    }

    /**
     * Shows the code in a dialog that cannot be dismissed by back or an outside touch; only the
     * close button closes it, and concatenation prints a null code as the word null.
     */
    private void showSecretCode(String code) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alertDialogBuilder.setTitle(getString(R.string.secure_code))
                .setMessage(code + "")
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts the signed token to the connect endpoint, then reads uid, name, mail, balance and
     * bonus from the user object, saves balance and bonus to preferences and writes both onto the
     * balance button.
     */
    private class LoadUserDetails extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            String response = "";
            String token = SharedPrefUtil.getAccessTokenFromShared(UserActivity.this);
            String nonce = NetworkUtil.generateNonce();
            String sign = NetworkUtil.computeSignature(UserActivity.this, token + nonce);
            Map<String, String> parameters = new HashMap<>();
            parameters.put("TOKEN", token);
            parameters.put("YOO_NONCE", nonce);
            parameters.put("YOO_SIGNATURE", sign);

            try {
                // On an IOException the response stays an empty string, which fails JSON parsing
                // in onPostExecute and ends in the connection-error toast.
                response = NetworkUtil.sendRequest(UserActivity.this, "POST", "yoo/system/connect", parameters);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {

            if (response.contains("Invalid")) {
            }
            try {
                JSONObject json = new JSONObject(response);
                JSONObject user = json.getJSONObject("user");
                userId = user.getString("uid");
                name = user.getString("name");
                mail = user.getString("mail");
                // Balance and bonus each sit in an und array; the value of its first entry is
                // used, and a missing array or entry throws and skips the button update.
                balance = user.getJSONObject("field_user_balance").getJSONArray("und").getJSONObject(0).getInt("value");
                bonus = user.getJSONObject("field_user_bonus").getJSONArray("und").getJSONObject(0).getInt("value");

                // Stored as strings under balance and bonus in the myPreferences file; apply
                // writes in the background.
                SharedPreferences.Editor editor = getSharedPreferences("myPreferences", MODE_PRIVATE).edit();
                editor.putString("balance", "" + balance);
                editor.putString("bonus", "" + bonus);
                editor.apply();
            } catch (JSONException e) {
                e.printStackTrace();
                new MyToaster(UserActivity.this, MyToaster.ERROR, Toast.LENGTH_LONG, getString(R.string.cannot_connect_server), 0, 0).showToast();
                return;
            }

            // Reached only after a full parse, so the button never shows a partial mix of old and
            // new values.
            balanceBtn.setText(res.getString(R.string.balance)+ balance +"   " + res.getString(R.string.bonus) + bonus);
        }
    }

    /**
     * Shows the shared progress dialog, fetches the paid coupons with a signed GET, parses each
     * entry into a PaidCouponModel appended to paidCoupons, then binds a new adapter or shows the
     * empty-state layout.
     */
    private class GetUserCoupons extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            dialog.setMessage(getResources().getString(R.string.login_loading));
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the loading dialog closes the whole screen, not just the request.
                    UserActivity.this.finish();
                }
            });
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = "";

            String access_token = SharedPrefUtil.getAccessTokenFromShared(UserActivity.this);
            String nonce = NetworkUtil.generateNonce();
            String sign = NetworkUtil.computeSignature(UserActivity.this, access_token + nonce);

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("TOKEN", access_token)
                    .appendQueryParameter("YOO_NONCE", nonce)
                    .appendQueryParameter("YOO_SIGNATURE", sign);

            // Uri.Builder encodes each parameter, so the token and signature can go into the URL
            // as they are.
            String query = builder.build().getEncodedQuery();

            try {
                response = NetworkUtil.sendGetRequest(getString(R.string.domain_url)+ "yoo/paid-coupons?" + query);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            // A response containing Invalid closes the dialog early, and parsing still runs on it.
            if (response.contains("Invalid")) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
            try {
                JSONArray result = new JSONArray(response);
                for (int i = 0; i < result.length(); i++) {
                    PaidCouponModel paidCoupon = new PaidCouponModel();
                    JSONObject couponJson = result.getJSONObject(i);
                    paidCoupon.setActionId(couponJson.getInt("coupons_aid"));
                    paidCoupon.setCouponId(couponJson.getInt("cid"));
                    // The coupon name is picked from the offer_name array by the coupons_off_id
                    // index; an index of 1 picks the second name.
                    paidCoupon.setCouponName(couponJson.getJSONArray("offer_name").getString(couponJson.getInt("coupons_off_id")));
                    paidCoupon.setCouponCode(couponJson.getString("coupons_code"));
                    paidCoupon.setCouponSecureCode(couponJson.getString("coupons_secure_code"));
                    paidCoupon.setCouponEndTime(couponJson.getJSONObject("coupon_end_timestamp").getInt("value"));
                    paidCoupon.setCouponPaidTime(couponJson.getInt("coupons_paid"));
                    // Uses main_photo when it is not JSON null, and otherwise the first entry of
                    // first_photo.
                    String imageurl = couponJson.isNull("main_photo") ? null : couponJson.getString("main_photo");
                    if (imageurl == null) imageurl = couponJson.getJSONArray("first_photo").getString(0);
                    // The photo field holds HTML markup; the pattern takes the src attribute
                    // value, so <img src="a.jpg"> gives a.jpg, and with no match the image stays
                    // unset.
                    Pattern p = Pattern.compile("src=\"([^\"]+)");
                    Matcher m = p.matcher(imageurl);
                    if (m.find()) {
                        paidCoupon.setCouponImage(m.group(1));
                    }
                    paidCoupons.add(paidCoupon);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                new MyToaster(UserActivity.this, MyToaster.ERROR, Toast.LENGTH_LONG, getString(R.string.cannot_connect_server), 0, 0).showToast();
            }

            // An empty list, whether the server sent none or the first entry failed, shows the
            // no-coupons layout instead of an adapter.
            if (paidCoupons.size() == 0) {
                LinearLayout noCoupon = (LinearLayout)findViewById(R.id.noCoupons);
                noCoupon.setVisibility(View.VISIBLE);
            } else {
                // A new adapter is built on each load and registers this activity for all four
                // kinds of click.
                PaidCouponCardAdapter couponAdapter = new PaidCouponCardAdapter(UserActivity.this, paidCoupons);
                couponAdapter.setCouponClickListener(UserActivity.this);
                couponAdapter.setSecureButtonClickListener(UserActivity.this);
                couponAdapter.setCouponCodeClickListener(UserActivity.this);
                couponAdapter.setOptionsClickListener(UserActivity.this);
                recList.setAdapter(couponAdapter);
            }

            // Dismissed here on every path, including after a parse error.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Set in optionsClicked and read after the PDF download ends, so it holds the name of the last
     * coupon chosen for mail.
     */
    private String selectedCouponName = "";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_user, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.sign_out) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Paid coupons")
                    .setAction("Sign out button")
                    .setLabel("User: " + userId)
                    .build());
            // SignOut calls getSignOutCallback when it finishes, which closes this activity.
            SignOut signOut = new SignOut(UserActivity.this);
            signOut.setSignOutCallback(this);
            signOut.execute();

            return true;
        } else if (id == R.id.charge_balance) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Paid coupons")
                    .setAction("Charge balance")
                    .setLabel("User: " + userId)
                    .build());
            ChargeBalanceRequest.showChargeBalanceDialog(UserActivity.this, t);

            return true;
        } else if (id == R.id.reset_pass) {
            t.send(new HitBuilders.EventBuilder()
                    .setCategory("Paid coupons")
                    .setAction("Reset Pass")
                    .setLabel("User: " + userId)
                    .build());
            // The password dialog gets the uid from LoadUserDetails, which is null if that load
            // has not finished or failed.
            UpdatePassword.showChangePassDialog(UserActivity.this, userId);

            return true;
        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation closes this screen, then falls through to the superclass handler.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


}
