/*
 * Lets a user buy coupons for an offer and sends the order to the server. showBuyDialog opens a
 * quantity dialog whose price follows the count. Its gift button opens showGiftDialog, which
 * stores a checked recipient email in the static giftEmail and isGift fields and recolors the gift
 * button on the still-open buyDialog. The send button starts an OrderRequest: doInBackground posts
 * a signed request to yoo/api/new_order, and onPostExecute reads the JSON reply, opening
 * UserActivity for an order already paid, CheckoutActivity for a status reply, and showing a toast
 * for any message.
 */
package ua.com.quasano.yoo.apiTasks;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

import ua.com.quasano.yoo.ActionDetailActivity;
import ua.com.quasano.yoo.CheckoutActivity;
import ua.com.quasano.yoo.CouponsActivity;
import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.UserActivity;
import ua.com.quasano.yoo.models.CouponModel;
import ua.com.quasano.yoo.utilities.AppRater;
import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

public class OrderRequest extends AsyncTask<String, Void, String> {
    /**
     * Shared by every instance and both dialogs. The gift dialog sets it. Opening the buy dialog,
     * pressing its cancel button and sending a gift order in doInBackground clear it, so one gift
     * choice covers a single order.
     */
    private static boolean isGift;
    /**
     * Kept after an order and after cancel, so the gift dialog opens prefilled with the last
     * accepted address.
     */
    private static String giftEmail;
    /**
     * The open buy dialog. showGiftDialog writes to its gift button, so the gift dialog must be
     * opened only while this is set.
     */
    private static Dialog buyDialog;
    ProgressDialog dialog;
    Context mCon;

    public OrderRequest(Context con) {
        mCon = con;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(mCon);
        dialog.setMessage(mCon.getString(R.string.login_loading));
        dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // The signature is computed over the token followed by the nonce, and all three are sent
        // with the order fields.
        String token = SharedPrefUtil.getAccessTokenFromShared(mCon);
        String nonce = NetworkUtil.generateNonce();
        String signature = NetworkUtil.computeSignature(mCon, token + nonce);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("TOKEN", token);
        parameters.put("YOO_NONCE", nonce);
        parameters.put("YOO_SIGNATURE", signature);
        // Expected params: [0] the coupon index sent as offer_id, [1] the action id sent as nid,
        // [2] the coupon count, [3] utm_content, and [4] the gift email, which is read only when
        // isGift is set.
        parameters.put("offer_id", params[0]);
        parameters.put("nid", params[1]);
        parameters.put("coupons_count", params[2]);
        parameters.put("utm_source", "AndroidYoo");
        parameters.put("utm_medium", "MobileApp");
        parameters.put("utm_campaign", "");
        parameters.put("utm_term", "");
        parameters.put("utm_content", params[3]);
        // The static flag, not the number of params, decides whether gift fields are added.
        // Clearing it here stops a later order from going out as a gift unless the gift dialog
        // sets it again.
        if (isGift) {
            parameters.put("user_gift", "1");
            parameters.put("user_gift_email", params[4]);
            isGift = false;
        }
        String response;
        try {
            response = NetworkUtil.sendRequest(mCon, "POST", "yoo/api/new_order", parameters);
        } catch (IOException e) {
            e.printStackTrace();
            // An empty reply makes new JSONObject throw in onPostExecute, which ends in the
            // cannot_connect_server toast.
            response = "";
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        String msg = null;
        try {
            JSONObject response = new JSONObject(result);
            // getInt throws if is_already_paid is missing, so such a reply also lands in the
            // catch. A value of 1 shows purchased_using_balance, calls AppRater.app_launched and
            // opens UserActivity with no checkout.
            if (response.getInt("is_already_paid") == 1) {
                MyToaster mt = new MyToaster(mCon, 1, 1, mCon.getString(R.string.purchased_using_balance), 0, 0);
                mt.showToast();
                AppRater.app_launched(mCon);
                Intent intent = new Intent(mCon, UserActivity.class);
                mCon.startActivity(intent);
            } else {
                // Message kinds are checked in the order error, warning, status. Only the first
                // kind present is used, only its first entry is shown, and only status leads on to
                // checkout.
                JSONObject messages = response.getJSONObject("messages");
                if (messages.has("error")) {
                    msg = messages.getJSONArray("error").getString(0);
                } else if (messages.has("warning")) {
                    msg = messages.getJSONArray("warning").getString(0);
                } else if (messages.has("status")) {
                    msg = messages.getJSONArray("status").getString(0);
                    // A status reply must also carry actionURL and a fields array whose entry 0
                    // holds the data value and entry 1 the signature. If any is missing, the code
                    // throws and shows the connection toast instead of msg. For example, data
                    // "abc" and signature "xyz" give "data=abc&signature=xyz", joined exactly as
                    // received.
                    String checkoutLink = response.getString("actionURL");
                    Intent intent;
                    JSONArray fieldsArr = response.getJSONArray("fields");
                    String data = fieldsArr.getJSONObject(0).getString("value");
                    String signature = fieldsArr.getJSONObject(1).getString("value");
                    String postData = "data=" + data + "&signature=" + signature;
                    intent = new Intent(mCon, CheckoutActivity.class);
                    intent.putExtra("CHECKOUT_URL", checkoutLink);
                    intent.putExtra("POST_DATA", postData);
                    mCon.startActivity(intent);
                    ActionDetailActivity.paymentOpened = true;
                    // Only a CouponsActivity host is finished, so that screen closes behind
                    // checkout. Other hosts stay on the back stack.
                    if (mCon instanceof CouponsActivity) {
                        ((Activity) mCon).finish();
                    }
                }
                if (msg != null) {
                    MyToaster mt = new MyToaster(mCon, 1, 1, msg, 0, 0);
                    mt.showToast();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            new MyToaster(mCon, 2, 1, mCon.getString(R.string.cannot_connect_server), 0, 0).showToast();
        }
        // Placed after the try/catch so the progress dialog is dismissed after a server message
        // and after a parse failure as well.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void showBuyDialog(final Context cnt, final Tracker t, final CouponModel coupon, final int couponIndex, final String utm_content) {
        // Reset so a gift chosen in an earlier buy dialog does not carry into this one. giftEmail
        // is kept for prefilling.
        isGift = false;
        buyDialog = new Dialog(cnt, R.style.MyAlertDialogStyle);
        buyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        buyDialog.setContentView(R.layout.buy_dialog_layout);
        buyDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // The identity check stops a late dismiss of an older dialog from clearing the
                // reference to a newer one.
                if (d == buyDialog) buyDialog = null; // lets the screen that opened it go
            }
        });
        TextView text = (TextView) buyDialog.findViewById(R.id.textView);
        text.setText(coupon.getOfferName());
        final TextView price = (TextView) buyDialog.findViewById(R.id.price);
        final EditText editText = (EditText) buyDialog.findViewById(R.id.amount);
        editText.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Recomputes the total on each edit. For example, "3" with a coupon price of 50 shows
            // 150 followed by the currency string. An empty field keeps the last total, and the
            // cursor is moved to the end.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().equals("")) {
                    price.setText(Integer.parseInt(s.toString()) * coupon.getPriceCoupon() + cnt.getString(R.string.currency));
                    editText.setSelection(editText.getText().length());
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Set after the watcher is attached, so the watcher fires and the price shows one coupon's
        // total from the start.
        editText.setText("1");
        final Button minusButton = (Button) buyDialog.findViewById(R.id.minusBtn);
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field is ignored, and the count does not drop below 1: "2" becomes "1",
                // while "1" stays.
                if (editText.getText().toString().isEmpty()) {
                    return;
                }
                int amount = Integer.parseInt(editText.getText().toString());
                if (amount > 1) {
                    amount--;
                    editText.setText(Integer.toString(amount));
                }
            }
        });
        Button plusButton = (Button) buyDialog.findViewById(R.id.plusBtn);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus on an empty field restores "1" instead of adding. Otherwise "4" becomes
                // "5", and the watcher reprices each change.
                if (editText.getText().toString().isEmpty()) {
                    editText.setText("1");
                } else {
                    int amount = Integer.parseInt(editText.getText().toString());
                    amount++;
                    editText.setText(Integer.toString(amount));
                }
            }
        });
        ImageButton giftButton = (ImageButton) buyDialog.findViewById(R.id.giftBtn);
        giftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editText.getText().toString().isEmpty())
                    showGiftDialog(cnt);
            }
        });
        Button sendButton = (Button) buyDialog.findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent on every press, even when the quantity is empty and no order
                // starts. The label counts coupons from 1, so index 0 is reported as "Coupon: 1".
                t.send(new HitBuilders.EventBuilder()
                        .setCategory("Buy popup")
                        .setAction("Buy button")
                        .setLabel("Action: " + coupon.getActionId() + " Coupon: " + (couponIndex + 1))
                        .build());
                if (!editText.getText().toString().isEmpty()) {
                    // isGift decides here whether giftEmail goes in as the fifth param.
                    // doInBackground checks the flag again before reading it.
                    if (isGift)
                        new OrderRequest(cnt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(couponIndex),
                                Integer.toString(coupon.getActionId()), editText.getText().toString(), utm_content, giftEmail);
                    else
                        new OrderRequest(cnt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.toString(couponIndex), Integer.toString(coupon.getActionId()), editText.getText().toString(), utm_content);
                    // Only a started order closes the dialog; with an empty quantity it stays
                    // open.
                    buyDialog.dismiss();
                }
            }
        });
        Button cancelButton = (Button) buyDialog.findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGift = false;
                buyDialog.dismiss();
            }
        });
        buyDialog.show();
    }

    /**
     * On a valid address this sets isGift and giftEmail and turns the buy dialog's gift button
     * yellow, so buyDialog must still be open when OK is pressed.
     */
    private static void showGiftDialog(final Context cnt) {
        final Dialog dialog = new Dialog(cnt, R.style.MyAlertDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog_layout);
        TextView title = (TextView) dialog.findViewById(R.id.txt_dialog_title);
        title.setText(cnt.getString(R.string.buy_gift));
        TextView text = (TextView) dialog.findViewById(R.id.textView);
        text.setText(cnt.getString(R.string.buy_gift_msg));
        final EditText editText = (EditText) dialog.findViewById(R.id.email);
        if (giftEmail != null && !giftEmail.isEmpty()) {
            editText.setText(giftEmail);
        }
        final Button sendButton = (Button) dialog.findViewById(R.id.sendBtn);
        sendButton.setText(cnt.getString(R.string.ok));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field does nothing. An address that fails NetworkUtil.isValidEmail
                // keeps the dialog open and shows wrong_email, with the field passed to the
                // toaster.
                if (!editText.getText().toString().isEmpty()) {
                    if (NetworkUtil.isValidEmail(editText.getText().toString())) {
                        isGift = true;
                        giftEmail = editText.getText().toString();
                        buyDialog.findViewById(R.id.giftBtn).setBackgroundResource(R.drawable.gift_icon_yellow);
                        dialog.dismiss();
                    } else {
                        MyToaster mt = new MyToaster(cnt, MyToaster.ERROR, Toast.LENGTH_SHORT, cnt.getString(R.string.wrong_email), 0, 0, editText);
                        mt.showToast();
                    }
                }
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves isGift and giftEmail unchanged, so a gift confirmed earlier still
                // applies.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
