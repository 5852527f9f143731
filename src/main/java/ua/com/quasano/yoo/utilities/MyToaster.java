/*
 * Shows a custom rounded toast whose color reflects a message type, either centered on screen or
 * placed just above a given view. Callers build a MyToaster with the message and offsets, then
 * call showToast. The last toast shown is kept in a static field so that cancelToast can dismiss
 * it from anywhere.
 */
package ua.com.quasano.yoo.utilities;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ua.com.quasano.yoo.R;

public class MyToaster {
    public static final int INFO = 0;
    public static final int SUCCESS = 1;
    public static final int ERROR = 2;

    /**
     * Shared by all instances and overwritten by each showToast call, so cancelToast only reaches
     * the most recent toast.
     */
    private static Toast toast;

    private Context context;
    private int type;
    private int duration; // LENGTH_SHORT = 0; LENGTH_LONG = 1;
    private String message;
    private int posX, posY;
    /**
     * Stays null with the first constructor, which makes showToast center the toast instead of
     * anchoring it.
     */
    private View anchorViewY;

    //Constructor for default drop down message.
    public MyToaster(Context cnt, int type, int duration, String message, int offsetX, int offsetY){
        this.context = cnt;
        this.type = type;
        this.duration = duration;
        this.message = message;
        this.posX = offsetX;
        this.posY = offsetY;
    }

    //Constructor for drop down message attached to a view.
    public MyToaster(Context context, int type, int duration, String message, int offsetX, int offsetY, View attachedToView){
        this.context = context;
        this.type = type;
        this.duration = duration;
        this.message = message;
        this.posX = offsetX;
        this.posY = offsetY;
        this.anchorViewY = attachedToView;
    }

    public void showToast() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.toast_layout,null);

        TextView text = (TextView) layout.findViewById(R.id.textView1);
        text.setText(message);
        text.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        float cornerRadius = 100;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(cornerRadius);
        // Red is set first, so a type other than INFO, SUCCESS or ERROR stays red; the branches
        // below recolor the same drawable that is already the background.
        gradientDrawable.setColor(ContextCompat.getColor(context, R.color.toastRed));
        layout.setBackground(gradientDrawable);

        if(type == INFO){
            gradientDrawable.setColor(ContextCompat.getColor(context, R.color.toastGrey));
        }else if(type == SUCCESS){
            gradientDrawable.setColor(ContextCompat.getColor(context, R.color.toastGreen));
        }else if(type == ERROR){
            gradientDrawable.setColor(ContextCompat.getColor(context, R.color.toastRed));
        }

        toast = new Toast(context);
        if(anchorViewY == null) {
            toast.setGravity(Gravity.CENTER, posX, posY);
        }else {
            int[] viewLocation = new int[2];
            anchorViewY.getLocationOnScreen(viewLocation);
            float scale = context.getResources().getDisplayMetrics().density;
            // 15 dp in pixels, rounded; at density 2.0 this is (int)(30 + 0.5) = 30 px.
            int pixels = (int) (15 * scale + 0.5f); //converting dp to px
            // Top gravity with y set to the anchor's screen top plus offsetY minus 15 dp; an
            // anchor at y 400 with offset 0 at density 2.0 places the toast at 370.
            toast.setGravity(Gravity.TOP, posX, viewLocation[1] + posY - pixels);
        }

        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }

    public static void cancelToast(){
        if(toast != null) {
            toast.cancel();
        }
    }

}
