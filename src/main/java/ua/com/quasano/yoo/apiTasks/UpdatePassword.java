/*
 * Changes the signed-in user's password. showChangePassDialog collects the current and new
 * passwords, checks them locally, then starts the task with the user id, current password and new
 * password as its three parameters. doInBackground sends a signed PUT to that user's endpoint with
 * the access token. onPostExecute picks a toast from the JSON reply and then dismisses the
 * progress dialog.
 */
package ua.com.quasano.yoo.apiTasks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

public class UpdatePassword extends AsyncTask<String, Integer, String> {

    /**
     * Owned by the task; created in onPreExecute and dismissed at the end of onPostExecute.
     */
    ProgressDialog dialog;
    Context mCon;

    public UpdatePassword(Context con) {
        mCon = con;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(mCon);
        dialog.setMessage(mCon.getResources().getString(R.string.login_loading));
        dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // Stays empty if the request throws, which makes the JSON parse fail later and shows the
        // cannot-connect toast.
        String result = "";
        String token = SharedPrefUtil.getAccessTokenFromShared(mCon);
        String nonce = NetworkUtil.generateNonce();
        String signature = NetworkUtil.computeSignature(mCon, token + nonce);

        Map<String, String> parameters = new HashMap<>();
        parameters.put("TOKEN", token);
        parameters.put("YOO_NONCE", nonce);
        parameters.put("YOO_SIGNATURE", signature);
        // Expects params[0] user id, params[1] current password and params[2] new password, the
        // order showChangePassDialog passes them; fewer than three values throws
        // ArrayIndexOutOfBoundsException in the background.
        parameters.put("current_pass", params[1]);
        parameters.put("pass", params[2]);

        try {
            result = NetworkUtil.sendRequest(mCon, "PUT", "yoo/user/" + params[0], parameters);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            JSONObject obj = new JSONObject(result);

            // Any "form_errors" key is reported as a wrong current password; any other valid JSON
            // object counts as success, even one with no other fields.
            if (obj.has("form_errors"))
                new MyToaster(mCon, MyToaster.ERROR, Toast.LENGTH_LONG, mCon.getString(R.string.invalid_current_pass), 0, 0).showToast();
            else
                new MyToaster(mCon, MyToaster.SUCCESS, Toast.LENGTH_LONG, mCon.getString(R.string.password_changed), 0, 0).showToast();

        } catch (JSONException e) {
            e.printStackTrace();
            new MyToaster(mCon, MyToaster.ERROR, Toast.LENGTH_LONG, mCon.getString(R.string.cannot_connect_server), 0, 0).showToast();
        }

        // Reached on every path because the JSONException is caught above.
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Each Send press checks the fields in order: current password, new password, confirmation,
     * then equality. The first failing check shows an error toast, passes the related EditText to
     * MyToaster, and leaves the dialog open. On a mismatch that field is the first new-password
     * box.
     */
    public static void showChangePassDialog(final Context cnt, final String userId) {

        final Dialog dialog = new Dialog(cnt, R.style.MyAlertDialogStyle);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.change_password_dialog);

        final EditText currentPass = (EditText) dialog.findViewById(R.id.currentPass);
        final EditText newPass = (EditText) dialog.findViewById(R.id.newPass);
        final EditText newPass2 = (EditText) dialog.findViewById(R.id.newPass2);

        Button okButton = (Button) dialog.findViewById(R.id.sendBtn);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String current = currentPass.getText().toString();
                final String npass = newPass.getText().toString();
                final String npass2 = newPass2.getText().toString();
                if (!current.isEmpty()) {
                    if (!npass.isEmpty()) {
                        if (!npass2.isEmpty()) {
                            if (npass.equals(npass2)) {
                                // The dialog closes as soon as the task starts; the outcome
                                // arrives later as a toast.
                                new UpdatePassword(cnt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, current, npass);
                                dialog.dismiss();
                            } else
                                new MyToaster(cnt, MyToaster.ERROR, Toast.LENGTH_SHORT, cnt.getString(R.string.pass_no_match), 0, 0, newPass).showToast();
                        } else
                            new MyToaster(cnt, MyToaster.ERROR, Toast.LENGTH_SHORT, cnt.getString(R.string.enter_confirm_password), 0, 0, newPass2).showToast();
                    } else
                        new MyToaster(cnt, MyToaster.ERROR, Toast.LENGTH_SHORT, cnt.getString(R.string.enter_new_password), 0, 0, newPass).showToast();
                } else
                    new MyToaster(cnt, MyToaster.ERROR, Toast.LENGTH_SHORT, cnt.getString(R.string.enter_current_password), 0, 0, currentPass).showToast();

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
}
