/*
 * Displays the offer name, coupon name and coupon code taken from intent extras, a countdown to
 * the coupon's end, and a QR image of the code. The countdown is computed once on creation and
 * does not tick. The QR bitmap is drawn pixel by pixel from a ZXing bit matrix.
 */
package ua.com.quasano.yoo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows a paid coupon's code as text and as a QR code, with the time left until the coupon ends
 */
public class QRCodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        String code = getIntent().getStringExtra("COUPON_CODE");
        ((TextView) findViewById(R.id.actionName)).setText(getIntent().getStringExtra("ACTION_NAME"));
        ((TextView) findViewById(R.id.couponName)).setText(getIntent().getStringExtra("COUPON_NAME"));
        ((TextView) findViewById(R.id.couponCode)).setText(code);

        // COUPON_TIME holds the end time in epoch seconds; when it is missing the default 0 makes
        // the difference negative, so the coupon shows as expired.
        long timeLeft = getIntent().getIntExtra("COUPON_TIME", 0) - System.currentTimeMillis() / 1000L;
        TextView endTime = (TextView) findViewById(R.id.couponEndTime);
        if (timeLeft > 0) {
            // Splits seconds into days, hours, minutes and seconds: for example 93784 gives 1d,
            // 02:03:04.
            endTime.setText(String.format(getString(R.string.time_left), String.format("%dd, %02d:%02d:%02d",
                    timeLeft / 86400, timeLeft % 86400 / 3600, timeLeft % 3600 / 60, timeLeft % 60)));
        } else {
            endTime.setText(getString(R.string.coupon_expired));
        }

        try {
            // Asks for 400x400 pixels; the bitmap is sized from the matrix itself rather than from
            // these numbers.
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
            Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    // Set bits are drawn black and clear bits white.
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ((ImageView) findViewById(R.id.qrCode)).setImageBitmap(bitmap);
        } catch (WriterException e) {
            // If encoding fails, the text fields are still shown but no QR image is set.
            e.printStackTrace();
        }
    }
}
