/*
 * Collects an email, a password typed twice and a sex choice, checks them locally, then registers
 * the account through a signed POST on a background AsyncTask. onCreateView binds the widgets, and
 * onViewCreated wires the two sex buttons and the Done key of the second password field to signUp.
 * signUp either toasts the first failed check or starts RegisterUser. The server reply decides the
 * next step: a "uid" key starts GetAccessToken with the credentials and the chosen sex, while mail
 * form errors open one of two alert dialogs.
 */
package ua.com.quasano.yoo.login.frags;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.apiTasks.GetAccessToken;
import ua.com.quasano.yoo.login.LoginPager;
import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

public class RegisterFrag extends Fragment {

    private Button registerMan;
    private Button registerWoman;

    private EditText email;
    private EditText pass;
    private EditText pass2;

    /**
     * Set to 0 by the woman button and 1 by the man button just before signUp; the Done key leaves
     * it unchanged, so it stays 0 if no button was pressed first.
     */
    private int sex;
    /**
     * Application context, used for strings, toasts and network helpers; the dialogs use
     * getActivity() instead because they need an activity window.
     */
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register, container, false);

        email = (EditText) v.findViewById(R.id.email);
        pass = (EditText) v.findViewById(R.id.password);
        pass2 = (EditText) v.findViewById(R.id.password2);

        registerWoman = (Button) v.findViewById(R.id.registerWoman);
        registerMan = (Button) v.findViewById(R.id.registerMan);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity().getApplicationContext();

        pass2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ){
                    signUp();
                }
                // Returning false leaves the action unconsumed, so the TextView still runs its
                // default handling after signUp.
                return false;
            }
        });

        registerWoman.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sex = 0;
                signUp();
            }
        });
        registerMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sex = 1;
                signUp();
            }
        });

    }

    /**
     * Checks run in order and only the first failure is reported: empty email, then empty
     * password, then a mismatch. For example, "a@b", "x", "y" gives the pass_no_match toast. The
     * address format is not checked here; an invalid address is reported later from the server's
     * form errors.
     */
    private void signUp(){
        if (email.getText().toString().isEmpty()){
            new MyToaster(context, MyToaster.ERROR, Toast.LENGTH_SHORT,
                    context.getString(R.string.wrong_email), 0, 0, email).showToast();
        }else if (pass.getText().toString().isEmpty()){
            new MyToaster(context, MyToaster.ERROR, Toast.LENGTH_SHORT,
                    context.getString(R.string.enter_password), 0, 0, pass).showToast();
        }else if (!pass.getText().toString().equals(pass2.getText().toString())){
            new MyToaster(context, MyToaster.ERROR, Toast.LENGTH_SHORT,
                    context.getString(R.string.pass_no_match), 0, 0, pass2).showToast();
        }else{
            new RegisterUser().execute(email.getText().toString(), pass.getText().toString());
        }
    }

    /**
     * Runs the register call off the UI thread, while onPreExecute and onPostExecute run on the UI
     * thread, so the progress dialog is shown and dismissed there.
     */
    private class RegisterUser extends AsyncTask<String, Void, String> {
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(context.getString(R.string.loading_signup));
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays "" if sendRequest throws IOException, and parsing "" in onPostExecute then
            // throws JSONException, which shows the connection toast.
            String result = "";
            String token = SharedPrefUtil.getRequestTokenFromShared(context);
            String nonce = NetworkUtil.generateNonce();
            // The signature covers the stored token and the fresh nonce concatenated, and all
            // three are sent alongside the credentials.
            String signature = NetworkUtil.computeSignature(context, token + nonce);
            try {
                Map<String,String> parameters = new HashMap<>();
                parameters.put("TOKEN", token);
                parameters.put("YOO_NONCE", nonce);
                parameters.put("YOO_SIGNATURE", signature);
                parameters.put("mail", params[0]);
                parameters.put("pass", params[1]);
                result = NetworkUtil.sendRequest(context, "POST","yoo/user/register", parameters);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject requestJson = new JSONObject(result);
                // A "uid" in the reply is taken as a created account, so the credentials go
                // straight to GetAccessToken; the fields are read again here rather than taken
                // from the request.
                if (requestJson.has("uid")) {
                    new GetAccessToken(getActivity(), sex, LoginPager.t).execute(email.getText().toString(), pass.getText().toString() );
                }else {
                    // Throws JSONException when form_errors or its mail entry is missing, which
                    // ends in the connection toast; a mail error matching neither phrase shows
                    // nothing.
                    String s = requestJson.getJSONObject("form_errors").getString("mail");
                    if (s.contains("уже зарегистрирован")) {
                        showAlertAlreadyRegistered();
                    } else if (s.contains("некорректен")) {
                        showAlertInvalidEmail();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                new MyToaster(context, MyToaster.ERROR, Toast.LENGTH_LONG, context.getString(R.string.cannot_connect_server), 0, 0).showToast();
            }
            // Reached after both the success and the error path, so the progress dialog is closed
            // whatever the outcome.
            if (dialog.isShowing())
                dialog.dismiss();
        }
    }

    /**
     * The dialog is not cancelable, so only Close dismisses it; the empty handler is enough
     * because AlertDialog buttons dismiss by default. The message embeds the email as currently
     * typed.
     */
    private void showAlertInvalidEmail(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        alertDialogBuilder
                .setMessage(String.format(context.getString(R.string.register_error_2), email.getText().toString()))
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Same as the invalid-email alert, plus a positive button that opens the password reset dialog
     * prefilled with the typed email.
     */
    private void showAlertAlreadyRegistered(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        alertDialogBuilder
                .setMessage(String.format(context.getString(R.string.register_error_1), email.getText().toString()))

                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.forgot_password),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        LoginPager.showResetPassDialog(getActivity(), email.getText().toString());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
