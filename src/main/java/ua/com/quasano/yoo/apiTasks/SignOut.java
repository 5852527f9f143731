/*
 * Signs the user out in the background by posting a signed logout request with the stored access
 * token. On a "result" of 1 it starts a GetRequestToken task with itself as the callback, and only
 * when that callback arrives are local tokens, user info, favourites and category selection
 * cleared and the caller notified. The progress dialog from onPreExecute stays up across both
 * tasks and is dismissed on the failure path or in the callback.
 */
package ua.com.quasano.yoo.apiTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.utilities.DBHelper;
import ua.com.quasano.yoo.utilities.MyToaster;
import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

public class SignOut extends AsyncTask<String, Void, String> implements GetRequestToken.GetReqTokenCallbackActivity {
    private ProgressDialog dialog;
    private Context mCon;
    /**
     * Optional; while null, nobody is told when sign-out finishes.
     */
    private SignOutCallback mCallback = null;

    public SignOut(Context con) {
        this.mCon = con;
    }

    public void setSignOutCallback(SignOutCallback ca) {
        mCallback = ca;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(mCon);
        dialog.setMessage(mCon.getString(R.string.login_loading));
        dialog.show();
    }

    @Override
    protected String doInBackground(String... params) {

        String response = "";
        String token = SharedPrefUtil.getAccessTokenFromShared(mCon);
        String nonce = NetworkUtil.generateNonce();
        // The signature covers the token followed by the nonce, so both are sent alongside it.
        String signature = NetworkUtil.computeSignature(mCon, token + nonce);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("TOKEN", token);
        parameters.put("YOO_NONCE", nonce);
        parameters.put("YOO_SIGNATURE", signature);
        try {
            response = NetworkUtil.sendRequest(mCon, "POST", "yoo_auth/logout", parameters);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        // Stays 0 if the reply is not JSON or lacks an integer "result", so an empty or malformed
        // reply leads to the error toast.
        int success = 0;

        try {
            JSONObject obj = new JSONObject(response);
            success = obj.getInt("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (success == 1) {
            //OK
            GetRequestToken getRequestToken = new GetRequestToken(mCon);
            getRequestToken.setCallbackActivity(this);
            getRequestToken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (dialog.isShowing())
                dialog.dismiss();
            new MyToaster(mCon, MyToaster.ERROR, Toast.LENGTH_SHORT, "Couldn't sign out!", 0, 0).showToast();
        }
    }

    @Override
    public void getReqActivityCallback(int result) {
        // Local state is wiped only after the request-token task reports back, and the dialog is
        // dismissed after that.
        SharedPrefUtil.deleteTokensAndUserInfo(mCon);
        DBHelper dbh = new DBHelper(mCon);
        dbh.deleteFavourites();

        SharedPrefUtil.resetCategorySelection(mCon);

        if (dialog.isShowing())
            dialog.dismiss();

        if (mCallback != null)
            mCallback.getSignOutCallback();
    }

    public interface SignOutCallback {
        void getSignOutCallback();
    }
}
