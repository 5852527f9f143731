/*
 * Picasso transformation that center-crops the bitmap to its shorter side and paints it as an
 * anti-aliased circle on a transparent square. Example: a 300x200 source gives a 200x200 crop from
 * x=50, y=0, and a circle of radius 100.
 */
package ua.com.quasano.yoo.utilities;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

// Crops a Picasso image to a circle (avatars)
public class CircleTransform implements Transformation {
    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2,
                (source.getHeight() - size) / 2, size, size);
        // createBitmap may return the source itself when the crop covers all of it; recycling it
        // then would destroy the bitmap that is still drawn.
        if (squared != source) {
            source.recycle();
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        new Canvas(bitmap).drawCircle(r, r, r, paint);
        squared.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        // Constant key that Picasso uses to tell transformed results apart in its cache.
        return "circle";
    }
}
