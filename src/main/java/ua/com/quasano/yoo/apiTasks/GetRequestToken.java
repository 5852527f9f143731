/*
 * Obtains a request token for this device and reports the outcome through an optional callback. In
 * the background it posts the stored device id, a brand-and-model name, a signature over those two
 * joined, and the app version. On the UI thread it stores the returned token when the result is 1
 * and reports SUCCESS, FAIL or REQUEST_PROBLEM.
 */
package ua.com.quasano.yoo.apiTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.quasano.yoo.utilities.NetworkUtil;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

public class GetRequestToken extends AsyncTask<String, Void, String>{



	/**
	 * REQUEST_PROBLEM covers any other result value and any unparseable reply, including the ""
	 * left by an I/O error.
	 */
	public final static int REQUEST_PROBLEM = 2;

	public final static int SUCCESS = 1;

	public final static int FAIL = 0;

	private Context cnt;


	/**
	 * Optional: when null, the token is still stored but nothing is notified. It must be set
	 * before the task finishes.
	 */
	private GetReqTokenCallbackActivity mCallback = null;

	public interface GetReqTokenCallbackActivity{

		void getReqActivityCallback(int status);

	}

	public GetRequestToken(Context con){

		cnt = con;

	}

	public void setCallbackActivity(GetReqTokenCallbackActivity ca){

		mCallback = ca;

	}

	@Override
	protected String doInBackground(String... params) {

		String s = "";
		String deviceId = SharedPrefUtil.getDeviceIdFromShared(cnt);
		String deviceName = Build.BRAND + " " + Build.MODEL;
		// Signed over the device id followed by the device name; for example, id "abc" and name
		// "Brand X" give "abcBrand X".
		String signature = NetworkUtil.computeSignature(cnt, deviceId+deviceName);

		Map<String, String> parameters = new HashMap<>();
		parameters.put("DEVICE_ID",deviceId);
		parameters.put("DEVICE_NAME",deviceName);
		parameters.put("YOO_SIGNATURE", signature);
		parameters.put("VERSION", SharedPrefUtil.getAppVersionName(cnt));

		try {
			s = NetworkUtil.sendRequest(cnt,"POST", "yoo_auth/request_token",parameters);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return s;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			JSONObject response = new JSONObject(result);
			// A missing "result" key throws and is reported as REQUEST_PROBLEM.
			int success = response.getInt("result");
			if(success == SUCCESS){

				String token = response.getString("token");

				SharedPrefUtil.storeRequestToken(cnt, token);

				if(mCallback != null)
					mCallback.getReqActivityCallback(SUCCESS);

			}else if(success == FAIL){

				if(mCallback != null)
					mCallback.getReqActivityCallback(FAIL);

			}else{

				if(mCallback != null)
					mCallback.getReqActivityCallback(REQUEST_PROBLEM);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if(mCallback != null)
				mCallback.getReqActivityCallback(REQUEST_PROBLEM);
		}

	}

}
