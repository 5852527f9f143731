/*
 * Counts calls to app_launched in the private "apprater" preferences and shows a rating dialog
 * once the count and the time since the first counted call reach their limits. Choosing Rate or
 * Never sets a flag. After that, app_launched returns at once and stops counting. Choosing Later
 * resets the count, so the dialog comes back after the same number of further calls. The dialog is
 * shown only for a live Activity context.
 */
package ua.com.quasano.yoo.utilities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import ua.com.quasano.yoo.R;

// Asks the user to rate the app after a few launches (called after purchases too)
public class AppRater {
    private static final String PREFS = "apprater";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "date_firstlaunch";
    /**
     * Zero days makes the time condition true as soon as a first launch is recorded.
     */
    private static final int DAYS_UNTIL_PROMPT = 0;
    /**
     * Example on a fresh install: call 1 stores count 1 and shows nothing, while call 2 stores
     * count 2 and shows the dialog.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 2;

    private static final String TITLE = "Оцените Yoo";
    private static final String MESSAGE = "Если вам нравится Yoo, пожалуйста, оцените приложение. "
            + "Это займёт не больше минуты. Спасибо за поддержку!";
    private static final String RATE = "Оценить";
    private static final String LATER = "Позже";
    private static final String NEVER = "Нет, спасибо";

    public static void app_launched(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Once Rate or Never has been chosen, nothing is counted or shown again.
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        // The incremented count is saved before the check, so the call that reaches the limit is
        // the one that prompts.
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
        SharedPreferences.Editor editor = prefs.edit().putLong(LAUNCH_COUNT, launchCount);
        // The first-launch time is written only once, on the first counted call, and Later does
        // not reset it.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(FIRST_LAUNCH, firstLaunch);
        }
        editor.apply();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000
                && context instanceof Activity && !((Activity) context).isFinishing()) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(TITLE)
                .setMessage(MESSAGE)
                .setPositiveButton(RATE, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The flag is saved before the store opens, so the prompt stays off even
                        // if the user leaves the store without rating.
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                        final String appPackageName = context.getPackageName();
                        try {
                            // Opens the store app through the market scheme; if no app handles it,
                            // the store's web page is opened instead.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                })
                .setNeutralButton(LATER, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only the count is reset; with zero days the dialog returns on the second
                        // call after this.
                        prefs.edit().putLong(LAUNCH_COUNT, 0).apply();
                    }
                })
                .setNegativeButton(NEVER, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
