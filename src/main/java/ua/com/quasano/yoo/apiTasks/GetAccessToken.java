/*
 * Logs a user in with two caller-supplied strings and, after registration, records the chosen sex.
 * The task shows a progress dialog, builds a doubly Base64-encoded credential, signs it with a
 * nonce and posts it with the stored request token. On a result of 1 it stores the returned access
 * token and profile data. It then either finishes the calling Activity with RESULT_OK or first
 * runs UpdateSex, whose completion does the finishing. On failure it shows one of two alerts. The
 * Context must be an Activity, because every completion path casts it.
 */
package ua.com.quasano.yoo.apiTasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.quasano.yoo.MainActivity;
import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

public class GetAccessToken extends AsyncTask<String, Integer, String>{

    Context mCon;
    ProgressDialog dialog;
    Tracker tracker;
    /**
     * Values 0 and 1 select the registration path; 2, the default kept by the two-argument
     * constructor, and any other value mean a plain login.
     */
    int sex = 2; // not set

    /**
     * Set from the login reply before UpdateSex starts, which builds its request path from it.
     */
    String userId;

    public GetAccessToken(Context con, int sex, Tracker t){

        mCon = con;
        this.sex = sex; // female = 0; male = 1;
        tracker = t;
    }
    public GetAccessToken(Context con, Tracker t){
        mCon = con;
        tracker = t;
    }

    @Override
    protected void onPreExecute(){
        dialog = new ProgressDialog(mCon);
        dialog.setMessage(mCon.getString(R.string.login_loading));
        dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {

        String s = "";

        // Each input is Base64-encoded, the two are joined by ":" and the whole is encoded again;
        // inputs "a" and "b" give "YQ==:Yg==" before the outer encoding. getBytes uses the
        // platform default charset.
        String yoo_auth = new String(Base64.encodeBase64(params[0].getBytes()));
        yoo_auth += ":" + new String(Base64.encodeBase64(params[1].getBytes()));

        yoo_auth = new String(Base64.encodeBase64(yoo_auth.getBytes()));

        String nonce = NetworkUtil.generateNonce();
        // The signature covers the encoded credential followed by the nonce.
        String yoo_sig = NetworkUtil.computeSignature(mCon, yoo_auth+nonce);

        Map<String, String> parameters = new HashMap<>();
        parameters.put("YOO_AUTH", yoo_auth);
        parameters.put("YOO_SIGNATURE", yoo_sig);
        parameters.put("YOO_NONCE", nonce);
        // The request token that GetRequestToken stored earlier is sent as TOKEN; the access token
        // comes back in the reply.
        parameters.put("TOKEN", SharedPrefUtil.getRequestTokenFromShared(mCon));

        try {
            s = NetworkUtil.sendRequest(mCon,"POST", "yoo_auth/auth",parameters);
        } catch (IOException e) {
            // A failure leaves s as "", which onPostExecute treats as a connection error.
            e.printStackTrace();
        }

        return s;
    }

    @Override
    protected void onPostExecute(String result) {

        // An empty reply shows a toast and closes the dialog, then still falls into the parse
        // below, whose JSONException lands in the catch.
        if(result.isEmpty()){
            new MyToaster(mCon, MyToaster.ERROR, Toast.LENGTH_LONG, mCon.getString(R.string.cannot_connect_server), 0, 0).showToast();
            if(dialog.isShowing())
                dialog.dismiss();
        }
        try {
            JSONObject response = new JSONObject(result);
            // Only result 1 counts as success; a missing "result" key throws to the catch.
            if (response.getInt("result") == 1) {
                String token = response.getString("token");
                userId = response.getString("uid");
                String avatarUrl = response.getString("avatar");
                String balance = response.getString("balance");
                String bonus = response.getString("bonus");
                String firstname = response.getString("firstname");
                String lastname = response.getString("lastname");
                String email = response.getString("email");
                // The token and profile values are stored together only after all eight were read;
                // a missing key throws before anything is saved.
                SharedPrefUtil.storeAccessTokenAndUserInfo(mCon, token, userId, avatarUrl, balance, bonus, firstname, lastname,email);

                if (sex == 0) { // sex = female
                    // The progress dialog stays up here; UpdateSex dismisses it and finishes the
                    // Activity when its request returns.
                    new UpdateSex().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "female");
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Login & Register")
                            .setAction("Register button")
                            .setLabel("Female register success")
                            .build());
                }
                else if (sex == 1){ // sex = male
                    new UpdateSex().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "male");
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Login & Register")
                            .setAction("Register button")
                            .setLabel("Male register success")
                            .build());
                }
                else { // sex not set: plain login
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Login & Register")
                            .setAction("Login button")
                            .setLabel("Access token success")
                            .build());
                    // Returns to the caller with RESULT_OK, passing the Activity's own launch
                    // intent as the data.
                    Activity currentAct = (Activity) mCon;
                    Intent i = currentAct.getIntent();
                    currentAct.setResult(Activity.RESULT_OK, i);
                    currentAct.finish();
                    if(dialog.isShowing())
                        dialog.dismiss();
                }

            } else { //Case if login and password is invalid

                // Failure replies close the progress dialog before any alert is shown.
                if(dialog.isShowing())
                    dialog.dismiss();

                // A missing messages object throws, and the catch then shows the generic alert.
                if(response.getJSONObject("messages").has("warning")){

                    // Only a first warning containing "Invalid login" gets the dismiss-only alert,
                    // so the user can retry in place; other warnings go to the alert that resets
                    // the session.
                    if(response.getJSONObject("messages").getJSONArray("warning").getString(0).contains("Invalid login")){
                        showAlertInvalidLogin(mCon.getString(R.string.invalid_login));
                    }
                    else
                        showAlert(mCon.getString(R.string.unable_to_login));
                }
                else{
                    showAlert(mCon.getString(R.string.unable_to_login));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if(dialog.isShowing())
                dialog.dismiss();
            if(!result.isEmpty()) // an empty result has had its toast
                showAlert(mCon.getString(R.string.unable_to_login));
        }

    }

    /**
     * Alert whose OK button clears the stored tokens and user info, closes every Activity in the
     * task and starts MainActivity; setCancelable(false) leaves OK as the only way out.
     */
    private void showAlert(String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCon, R.style.MyAlertDialogStyle);
        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(mCon.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // remove tokens and user info from shared pref, clear all activities and go back to main
                        SharedPrefUtil.deleteTokensAndUserInfo(mCon);
                        ((Activity) mCon).finishAffinity();
                        Intent intent = new Intent(mCon, MainActivity.class);
                        mCon.startActivity(intent);
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Dismiss-only alert: OK closes it and leaves the stored data and the current screen as they
     * are.
     */
    private void showAlertInvalidLogin(String message) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCon, R.style.MyAlertDialogStyle);
        // set dialog message
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(mCon.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }
    /**
     * Inner task that shares the outer mCon, userId and progress dialog; it sends the new sex
     * value to the user's record with PUT.
     */
    public class UpdateSex extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            String s = "";

            // Reads the access token that onPostExecute has just stored, so it must run after
            // storeAccessTokenAndUserInfo.
            String YOO_AUTH = SharedPrefUtil.getAccessTokenFromShared(mCon);
            String YOO_NONCE = NetworkUtil.generateNonce();
            String YOO_SIGNATURE = NetworkUtil.computeSignature(mCon, YOO_AUTH + YOO_NONCE);

            Map<String, String> parameters = new HashMap<>();
            parameters.put("TOKEN", YOO_AUTH);
            parameters.put("YOO_NONCE", YOO_NONCE);
            parameters.put("YOO_SIGNATURE", YOO_SIGNATURE);
            // params[0] is "female" or "male", as passed by the outer onPostExecute.
            parameters.put("field_user_sex[und]", params[0]);

            try {
                s = NetworkUtil.sendRequest(mCon, "PUT", "yoo/user/" + userId, parameters);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return s;
        }

        @Override
        protected void onPostExecute(String result) {
            // The reply is not read here; the dialog closes and the Activity finishes with
            // RESULT_OK once the request returns, whatever its outcome.
            if (dialog.isShowing())
                dialog.dismiss();
            Activity currentAct = (Activity) mCon;
            Intent i = currentAct.getIntent();
            currentAct.setResult(Activity.RESULT_OK, i);
            currentAct.finish();
            }
    }

}
