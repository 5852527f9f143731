/*
 * Reacts to broadcasts by showing a short "connected" or "disconnected" toast through MyToaster,
 * based on NetworkUtil's status; boot-completed broadcasts show nothing.
 */
package ua.com.quasano.yoo.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final int status = NetworkUtil.getConnectivityStatus(context);
        if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())){
            //do nothing
        }else{
            // Any status other than TYPE_NOT_CONNECTED counts as connected and gets the green
            // SUCCESS toast.
            if (status == NetworkUtil.TYPE_NOT_CONNECTED) {
                MyToaster toaster = new MyToaster(context, MyToaster.ERROR, Toast.LENGTH_SHORT, "disconnected", 0, 0);
                toaster.showToast();
            } else {
                MyToaster toaster = new MyToaster(context, MyToaster.SUCCESS, Toast.LENGTH_SHORT, "connected", 0, 0);
                toaster.showToast();
            }
        }
    }
}
