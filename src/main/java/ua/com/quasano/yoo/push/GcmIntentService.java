/*
 * Turns incoming push messages into one system notification. onMessageReceived reads the "message"
 * payload, splits it on "|" and picks a localized title and text by its first field.
 * showNotification then posts them under a fixed ID, with a tap action that opens MainActivity.
 * Unknown kinds, and known kinds with too few fields, show the raw payload instead.
 */
package ua.com.quasano.yoo.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import ua.com.quasano.yoo.MainActivity;
import ua.com.quasano.yoo.R;

public class GcmIntentService extends GcmListenerService {
    /**
     * Every notification is posted under this one ID, so a new push replaces the one still shown
     * rather than stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // A missing or empty "message" value skips everything below, so no notification is posted.
        String pushStr = data.getString("message");
        String msg;
        if(pushStr != null && !pushStr.isEmpty()){
            // The limit -1 keeps trailing empty fields, so "payment_complete|a|b|c|x|" still
            // yields six pieces and passes the length check below.
            String[] pushPieces = pushStr.split("\\|", -1);
            String title = "Yoo";
            switch (pushPieces[0]) {
                case "charge_complete":
                    title = getString(R.string.charge_complete_title);
                    // For "charge_complete|50" the pieces are ["charge_complete", "50"], so 50 is
                    // formatted into the message; with no second field the raw payload is shown.
                    msg = pushPieces.length > 1 ? String.format(getString(R.string.charge_complete_msg), pushPieces[1]) : pushStr;
                    break;
                case "payment_complete":
                    title = getString(R.string.charge_complete_title);
                    // Needs at least six fields; only those at indexes 4 and 5 go into the text,
                    // and the ones between are not used.
                    msg = pushPieces.length > 5 ? String.format(getString(R.string.payment_complete_msg), pushPieces[4], pushPieces[5]) : pushStr;
                    break;
                case "gift_received":
                    title = getString(R.string.gift_received_title);
                    msg = getString(R.string.gift_received_msg);
                    break;
                case "gift_payment_complete":
                    title = getString(R.string.gift_payment_complete_title);
                    msg = pushPieces.length > 5 ? String.format(getString(R.string.gift_payment_complete_msg), pushPieces[4], pushPieces[5]) : pushStr;
                    break;
                default:
                    msg = pushStr;
                    break;
            }

            showNotification(title, msg);
        }
    }

    private void showNotification(String title, String msg) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pi = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(msg);


        // The big-text style lets the expanded notification show the whole message rather than one
        // truncated line.
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(msg);

        bigText.setBigContentTitle(title);

        mBuilder.setStyle(bigText);

        mBuilder.setPriority(Notification.PRIORITY_MAX);
        mBuilder.setContentIntent(pi);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }
}
