/*
 * Shows a change-password dialog that checks its three fields, then runs this task with the user
 * id, the current password and the new one. onPostExecute reads the reply as JSON. It reports a
 * rejected current password when the reply holds form_errors, and a successful change otherwise.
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

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.utilities.MyToaster;

public class ResetPassword extends AsyncTask<String, Integer, String> {
    private CallbackActivity mCallback = null;
    Context mCon;
    ProgressDialog dialog;

    public ResetPassword(Context con) {
        mCon = con;
    }

    public void setCallbackActivity(CallbackActivity ca) {
        mCallback = ca;
    }

    @Override
    protected void onPreExecute() {
        // Created here; onPostExecute dismisses it only if it is showing.
        dialog = new ProgressDialog(mCon);
        dialog.setMessage(mCon.getResources().getString(R.string.login_loading));
    }

    @Override
    protected String doInBackground(String... params) {
        String response = "";
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            // Any JSON object without form_errors is reported as a success. A reply that is not
            // JSON only prints its stack trace and shows no toast.
            if (responseObject.has("form_errors")) {
                MyToaster mt = new MyToaster(mCon, MyToaster.ERROR, Toast.LENGTH_SHORT, mCon.getString(R.string.invalid_current_pass), 0, 0);
                mt.showToast();
            }
            else {
                MyToaster mt = new MyToaster(mCon, MyToaster.SUCCESS, Toast.LENGTH_SHORT, mCon.getString(R.string.password_changed), 0, 0);
                mt.showToast();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Placed outside the try so the dismissal also follows a parse failure.
        if (dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * Each call builds a new local dialog, and nothing is sent until OK passes every check.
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
                String current = currentPass.getText().toString();
                int[] locationC = new int[2];
                currentPass.getLocationOnScreen(locationC);
                String npass = newPass.getText().toString();
                int[] locationP1 = new int[2];
                newPass.getLocationOnScreen(locationP1);
                String npass2 = newPass2.getText().toString();
                int[] locationP2 = new int[2];
                newPass2.getLocationOnScreen(locationP2);
                int lineHeight = newPass.getLineHeight();
                // Checks run in the order current, new, confirmation, match, and only the first
                // failing one shows a message, with the field concerned passed to the toaster. For
                // example, new fields "abc" and "abd" give pass_no_match against newPass.
                if (!current.isEmpty()) {
                    if (!npass.isEmpty()) {
                        if (!npass2.isEmpty()) {
                            if (npass.equals(npass2)) {
                                // Params are userId, the current password and the new one; the
                                // confirmation is not sent. The dialog closes only here or on
                                // cancel.
                                new ResetPassword(cnt).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, current, npass);
                                dialog.dismiss();
                            } else {
                                MyToaster mt = new MyToaster(cnt, MyToaster.ERROR, Toast.LENGTH_SHORT, cnt.getString(R.string.pass_no_match), 0, 0, newPass);
                                mt.showToast();
                            }
                        } else {
                            MyToaster mt = new MyToaster(cnt, MyToaster.ERROR, Toast.LENGTH_SHORT, cnt.getString(R.string.enter_confirm_password), 0, 0, newPass2);
                            mt.showToast();
                        }
                    } else {
                        MyToaster mt = new MyToaster(cnt, MyToaster.ERROR, Toast.LENGTH_SHORT, cnt.getString(R.string.enter_new_password), 0, 0, newPass);
                        mt.showToast();
                    }
                } else {
                    MyToaster mt = new MyToaster(cnt, MyToaster.ERROR, Toast.LENGTH_SHORT, cnt.getString(R.string.enter_current_password), 0, 0, currentPass);
                    mt.showToast();
                }
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.cancelBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without starting the task.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public interface CallbackActivity {
        void activityCallback();
    }
}
