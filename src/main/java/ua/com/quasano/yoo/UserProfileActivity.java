/*
 * Shows the signed-in user's profile: on creation it binds six text views and starts a background
 * task that posts the access token, a nonce and a signature built from both to the server's
 * connect path. The returned JSON's "user" object is unpacked into the activity's fields, and
 * optional fields are read only when they arrive as JSON objects. Back on the UI thread, the name,
 * mail, birth date, phone, sex and city fields are copied into the views. Anything not parsed
 * keeps its default, which is "" for most fields and null for the name.
 */
package ua.com.quasano.yoo;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

public class UserProfileActivity extends AppCompatActivity {
    /**
     * Profile values are filled by LoadUserDetails.onPostExecute on the UI thread; those
     * initialised to "" show as blank in showUserInfo when the server leaves them out.
     */
    private String userId;
    private String name;
    private String mail = "";
    private String avatar;
    private String birthdate = "";
    private String phone = "";
    private String sex = "";
    private String city = "";
    /**
     * Integers read from the first "und" entry of field_user_balance and field_user_bonus; they
     * stay 0 if parsing stops before them.
     */
    int balance, bonus;
    private String partnerContact = "";
    private String partnerAddress = "";
    /**
     * True only when the user's roles object has the key "4"; stays false if parsing stops
     * earlier.
     */
    boolean partner = false;

    private TextView usernameTv;
    private TextView mailTv;
    private TextView birthdateTv;
    private TextView phoneTv;
    private TextView sexTv;
    private TextView cityTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_profile_layout);
        usernameTv = (TextView) findViewById(R.id.username);
        mailTv = (TextView) findViewById(R.id.mail);
        birthdateTv = (TextView) findViewById(R.id.birthdate);
        phoneTv = (TextView) findViewById(R.id.phone);
        sexTv = (TextView) findViewById(R.id.sex);
        cityTv = (TextView) findViewById(R.id.city);
        // Runs on the thread pool so it does not queue behind other AsyncTasks on the default
        // serial executor; the views above must be bound first because onPostExecute writes to
        // them.
        new LoadUserDetails().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Fetch-then-show task: doInBackground returns the raw response body, or "" on any failure,
     * and onPostExecute parses it and always ends in showUserInfo.
     */
    private class LoadUserDetails extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            String responseText = "";
            // The nonce is the millisecond clock from its ninth digit on, followed by
            // NetworkUtil.randInt(); for a clock value of 1234567890123, substring(8) gives
            // "90123", and the random part is appended to that.
            String YOO_NONCE = String.valueOf(System.currentTimeMillis()).substring(8) + NetworkUtil.randInt();
            String TOKEN = SharedPrefUtil.getAccessTokenFromShared(UserProfileActivity.this);
            String baseString = TOKEN + YOO_NONCE;
            // The signature covers the token followed by the nonce, in that order, matching the
            // two form fields sent alongside it.
            String YOO_SIGNATURE = NetworkUtil.computeSignature(UserProfileActivity.this, baseString);
            try {

                //connection set up
                HttpClient httpclient = new DefaultHttpClient();

                //request path
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.domain_url) + "yoo/system/connect");

                //form parameters holder
                List<NameValuePair> nameValuePairs = new ArrayList<>(3);

                nameValuePairs.add(new BasicNameValuePair("TOKEN", TOKEN));
                nameValuePairs.add(new BasicNameValuePair("YOO_NONCE", YOO_NONCE));
                nameValuePairs.add(new BasicNameValuePair("YOO_SIGNATURE", YOO_SIGNATURE));

                try {
                    // Sends the three pairs as a URL-encoded form body.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                //getting the response from the connection
                HttpResponse response = httpclient.execute(httpPost);
                //converting the response to one string element
                responseText = EntityUtils.toString(response.getEntity());
                // Releases the client's connections once the whole body has been read into a
                // string.
                httpclient.getConnectionManager().shutdown();

            } catch (Exception e) {
                // Any network or read error leaves responseText as "", which makes the JSON parse
                // in onPostExecute throw and show the connection toast.
                e.printStackTrace();
            }

            return responseText;
        }

        @Override
        protected void onPostExecute(String response) {
            //getting the JSON object from the returned string

            if (response.contains("Invalid")) {
            }

            try {
                // A parse error anywhere below, including a missing key passed to getString,
                // getInt or get, jumps to the catch; fields assigned before that point keep their
                // new values.
                JSONObject mainObject = new JSONObject(response);//the whole data

                //the whole package data
                JSONObject user = mainObject.getJSONObject("user");

                // These keys are required: if any is absent, none of the fields after it are read.
                userId = user.getString("uid");
                name = user.getString("name");
                mail = user.getString("mail");

                //the grand parent object and then parent object
                balance = user.getJSONObject("field_user_balance").getJSONArray("und").getJSONObject(0).getInt("value");
                bonus = user.getJSONObject("field_user_bonus").getJSONArray("und").getJSONObject(0).getInt("value");
                partner = user.getJSONObject("roles").has("4");

                int birth_date = 0;
                // birth_date
                if(user.get("field_user_birth_date") instanceof JSONObject) {
                    // Optional fields are read only when their value is a JSON object; any other
                    // value type keeps the default, while a missing key still throws from
                    // user.get.
                    birth_date = user.getJSONObject("field_user_birth_date").getJSONArray("und").getJSONObject(0).getInt("value");
                }
                // Zero means no birth date was found; the value is treated as seconds since the
                // epoch.
                if(birth_date != 0) {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                    // The cast to long happens before multiplying by 1000: 1000000000 seconds
                    // becomes 1000000000000 ms, which would overflow an int.
                    birthdate = sdf.format(new Date((long)birth_date*1000));

                }
                // phone
                if(user.get("field_user_phone") instanceof JSONObject) {
                    phone = user.getJSONObject("field_user_phone").getJSONArray("und").getJSONObject(0).getString("value");
                }
                // avatar
                if(user.get("field_user_avatar") instanceof JSONObject) {
                    avatar = user.getJSONObject("field_user_avatar").getJSONArray("und").getJSONObject(0).getString("filename");
                }
                // sex
                if(user.get("field_user_sex") instanceof JSONObject) {
                    sex = user.getJSONObject("field_user_sex").getJSONArray("und").getJSONObject(0).getString("value");
                }
                // city
                int city_id = 0;
                if(user.get("field_user_city") instanceof JSONObject) {
                    city_id = user.getJSONObject("field_user_city").getJSONArray("und").getJSONObject(0).getInt("tid");
                }
                // parner contact
                if(user.get("field_user_partner_contact_fio") instanceof JSONObject) {
                    partnerContact = user.getJSONObject("field_user_partner_contact_fio").getJSONArray("und").getJSONObject(0).getString("value");
                }
                // partner address
                if(user.get("field_user_partner_address") instanceof JSONObject) {
                    partnerAddress = user.getJSONObject("field_user_partner_address").getJSONArray("und").getJSONObject(0).getString("value");
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Shown both for an empty reply and for malformed JSON; showUserInfo still runs
                // afterwards.
                new MyToaster(UserProfileActivity.this, MyToaster.ERROR, Toast.LENGTH_LONG, getString(R.string.cannot_connect_server), 0, 0).showToast();
            }
            // Runs whether or not parsing succeeded, so the views show whatever fields were
            // filled, or their defaults.
            showUserInfo();
        }
    }

    /**
     * Used to show user info on TextViews
     */
    private void showUserInfo(){
        // name stays null until parsed; setText with null shows empty text.
        usernameTv.setText(name);
        mailTv.setText(mail);
        birthdateTv.setText(birthdate);
        phoneTv.setText(phone);
        sexTv.setText(sex);
        cityTv.setText(city);
    }

    /**
     * Builds the sex select dialog; it is not shown.
     */
    private void showSexDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        CharSequence choices[] = new CharSequence[]{""};

        builder.setTitle("")
                .setSingleChoiceItems(choices, 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                // Add the buttons
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                    }
                })
                .setNegativeButton("", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
// Create the AlertDialog
        AlertDialog dialog = builder.create();

    }

}
