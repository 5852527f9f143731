/*
 * Asks the server to start a balance top-up and opens the checkout screen with its answer. The
 * static dialog collects a numeric amount, logs an analytics event and runs the task when the
 * input is not empty. The task shows a progress dialog and posts the signed token and amount in
 * the background. On the UI thread it turns the reply's action URL and first two field values into
 * extras for CheckoutActivity, or else toasts the server's first error message or a generic
 * connection error.
 */
package ua.com.quasano.yoo.apiTasks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.quasano.yoo.CheckoutActivity;
import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

public class ChargeBalanceRequest extends AsyncTask<String, Integer, String[]>{

    Context mCon;
    ProgressDialog dialog;

    public ChargeBalanceRequest(Context con){
        mCon = con;
    }

    @Override
    protected void onPreExecute(){
        // Shown before the request starts and dismissed at the end of onPostExecute on every path,
        // including errors.
        dialog = new ProgressDialog(mCon);
        dialog.setMessage(mCon.getString(R.string.login_loading));
        dialog.show();
    }

    @Override
    protected String[] doInBackground(String... params) {

        String[] results = {"",""}; // 1-st is response, 2-nd is amount
        String token = SharedPrefUtil.getAccessTokenFromShared(mCon);
        // The signature covers the token followed by the nonce, matching the other signed calls.
        String nonce = NetworkUtil.generateNonce();
        String signature = NetworkUtil.computeSignature(mCon, token + nonce);

        Map<String, String> parameters = new HashMap<>();
        parameters.put("TOKEN", token);
        parameters.put("YOO_NONCE",nonce);
        parameters.put("YOO_SIGNATURE",signature);
        // params[0] is the amount text from the dialog, a digit string such as "150"; executing
        // with no argument would throw here.
        parameters.put("amount_field", params[0]);

        try {
            results[0] = NetworkUtil.sendRequest(mCon,"POST", "yoo/api/charge_balance",parameters);
        } catch (IOException e) {
            // An I/O failure leaves results[0] as "", so both JSON parses in onPostExecute fail
            // and the generic connection toast appears.
            e.printStackTrace();
        }
        results[1] = params[0];
        return results;
    }

    @Override
    protected void onPostExecute(String[] results) {

        try {
            JSONObject response = new JSONObject(results[0]);

            String checkoutLink = response.getString("actionURL");
            //the grandparent  object and then parent object
            JSONArray fieldsArr = response.getJSONArray("fields");

            // The two form values are taken by position: element 0 is used as data and element 1
            // as signature, so the reply must keep that order.
            String data =  fieldsArr.getJSONObject(0).getString("value");
            String signature =  fieldsArr.getJSONObject(1).getString("value");
            // For example, data "abc" and signature "xyz" give "data=abc&signature=xyz"; the
            // values are joined exactly as received.
            String postData = "data=" + data +"&signature="+signature;

            Intent intent = new Intent(mCon, CheckoutActivity.class);
            intent.putExtra("CHECKOUT_URL", checkoutLink);
            intent.putExtra("POST_DATA", postData);
            mCon.startActivity(intent);

        } catch (JSONException e) {
            e.printStackTrace();
            try {
                // A reply without actionURL or fields is read as an error envelope, and its
                // messages.error[0] is toasted.
                JSONObject errorObj = new JSONObject(results[0]).getJSONObject("messages");
                String msg = errorObj.getJSONArray("error").getString(0);
                if(msg != null){
                    new MyToaster(mCon, MyToaster.ERROR, Toast.LENGTH_LONG, msg, 0, 0).showToast();
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
                // Reached when the body is empty or is neither a checkout reply nor an error
                // reply.
                new MyToaster(mCon, MyToaster.ERROR, Toast.LENGTH_LONG, mCon.getString(R.string.cannot_connect_server), 0, 0).showToast();
            }
        }

        // The progress dialog is closed after any of the outcomes above.
        if(dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Builds the amount prompt from the shared custom dialog layout; the tracker must be non-null
     * because every OK tap sends an event.
     */
    public static void showChargeBalanceDialog(final Context cnt, final Tracker t){
        final Dialog dialog = new Dialog(cnt, R.style.MyAlertDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_layout);

        TextView title = (TextView) dialog.findViewById(R.id.txt_dialog_title);
        title.setText(cnt.getString(R.string.charge_balance));

        TextView textView = (TextView) dialog.findViewById(R.id.textView);
        textView.setText(cnt.getString(R.string.charge_balance_msg));

        final EditText editText = (EditText) dialog.findViewById(R.id.email);
        editText.setHint(cnt.getString(R.string.currency));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        Button okButton = (Button) dialog.findViewById(R.id.sendBtn);
        okButton.setText(cnt.getString(R.string.add_btn));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The event is sent before the emptiness check, so an empty tap is logged with the
                // label "Total: ".
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Charge balance popup")
                        .setAction("Charge button")
                        .setLabel("Total: " + editText.getText().toString())
                        .build());

                // Empty input leaves the dialog open and sends nothing; any digits start a new
                // request task with the text as params[0].
                if(!editText.getText().toString().isEmpty()){
                    new ChargeBalanceRequest(cnt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,editText.getText().toString());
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
        // Asks for the soft keyboard to be visible as the dialog opens, so the amount can be typed
        // at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
}
