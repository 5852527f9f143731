/*
 * Static helpers over the private "myPreferences" file that holds the session. It stores an access
 * token with cached profile fields, a request token, a registration ID and per-category selection
 * flags, and the class also looks up the app's version. Login state comes only from whether the
 * stored access token is non-empty, so storeAccessTokenAndUserInfo logs a user in and
 * deleteTokensAndUserInfo logs them out. Missing keys read as empty strings.
 */
package ua.com.quasano.yoo.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ua.com.quasano.yoo.R;

public class SharedPrefUtil {
    public static String getAccessTokenFromShared(Context cnt){
        SharedPreferences prefs = cnt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // Empty string when no token was ever stored or after deleteTokensAndUserInfo.
        return  prefs.getString("accessToken", "");
    }

    public static String[] getUserInfoFromShared(Context cnt){
        SharedPreferences prefs = cnt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        // Callers read this array by position: 0 uid, 1 avatar, 2 balance, 3 bonus, 4 first name,
        // 5 surname, 6 email; each entry is "" when missing.
        String[] info =  {
                prefs.getString("uid", ""),
                prefs.getString("avatar", ""),
                prefs.getString("balance", ""),
                prefs.getString("bonus", ""),
                prefs.getString("firstName", ""),
                prefs.getString("surname", ""),
                prefs.getString("email", "")
        };

        return info;
    }

    public static void storeAccessTokenAndUserInfo(Context cnt, String accessToken, String uid, String avatarUrl, String balance, String bonus, String firstName, String surname, String email){
        SharedPreferences prefs = cnt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("accessToken", accessToken);
        editor.putString("uid", uid);
        editor.putString("avatar", avatarUrl);
        editor.putString("balance", balance);
        editor.putString("bonus", bonus);
        editor.putString("firstName", firstName);
        editor.putString("surname", surname);
        editor.putString("email", email);

        // commit writes synchronously before returning, so a read right after sees the new values;
        // its boolean result is ignored.
        editor.commit();
    }

    public static String getRequestTokenFromShared(Context cnt){
        SharedPreferences prefs = cnt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        return  prefs.getString("request_token", "");
    }

    public static void storeRequestToken(Context cnt, String reqToken){
        SharedPreferences prefs = cnt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("request_token", reqToken);

        editor.commit();
    }

    public static void deleteTokensAndUserInfo(Context cnt){
        SharedPreferences prefs = cnt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Keys are overwritten with "" rather than removed, which reads the same as missing;
        // request_token and registration_id are left as they were.
        editor.putString("accessToken", "");
        editor.putString("uid", "");
        editor.putString("avatar", "");
        editor.putString("balance", "");
        editor.putString("bonus", "");
        editor.putString("firstName", "");
        editor.putString("surname", "");
        editor.putString("email", "");

        editor.commit();
    }

    public static void resetCategorySelection(Context cnt){
        SharedPreferences prefs = cnt.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes false under "categories0" through "categoriesN-1", where N is the length of the
        // categories array resource; four categories give keys categories0 to categories3.
        for (int i = 0; i < cnt.getResources().getStringArray(R.array.categories).length; i++) {
            editor.putBoolean("categories" + i, false);
        }

        editor.commit();
    }

    public static String getDeviceIdFromShared(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);

        // Only read in these helpers; none of them writes "registration_id".
        return prefs.getString("registration_id", "");
    }

    public static int getAppVersionCode(Context context){
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is rethrown unchecked, so callers need no try block, but the
            // call fails loudly if it occurs.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String getAppVersionName(Context context){
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean loginCheck(Context cnt){
        // Null and empty both mean logged out, and because reads default to "", a token that was
        // never stored also returns false.
        String accessToken = getAccessTokenFromShared(cnt);
        if(accessToken == null || accessToken.isEmpty())
            return false;
        else
            return true;
    }
}
