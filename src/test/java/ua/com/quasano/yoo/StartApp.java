/*
 * Launches the app as a user would see it, prints the text of each screen, and saves a picture of
 * the offers screen to target/yoo-screen.png. If a server is already listening on the port it is
 * reused; otherwise one is started here and stopped in finally. The tutorial is shown and
 * dismissed only when startApp returns its intent.
 */
package ua.com.quasano.yoo;

import static ua.com.quasano.yoo.AppRunner.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.YooServer;
import ua.com.quasano.yoo.pager.PagerActivity;
import ua.com.quasano.yoo.wellcome.WellcomeActivity;

/**
 * The start: launches the app as Android would and prints each screen (mvn test -Dtest=StartApp).
 * A launcher, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // A server left as null here marks it as not ours, so finally does not stop it.
        YooServer server = serverListening() ? null : startServer();
        try {
            Intent[] started = startApp();
            PagerActivity offers = launch(PagerActivity.class, started[0]);
            // started[1] is null once the tutorial has been skipped before.
            if (started[1] != null) {
                WellcomeActivity tutorial = launch(WellcomeActivity.class, started[1]);
                show(tutorial);
                tutorial.findViewById(R.id.startYoo).performClick();
                idleFor(1000);
            }
            idleFor(1000);
            show(offers);
            View root = offers.getWindow().getDecorView();
            // NATIVE graphics mode makes Canvas draw real pixels; the size comes from the decor
            // view as laid out under the w360dp-h1400dp qualifier.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The path is relative to the working directory, and FileOutputStream throws if the
            // target folder does not exist.
            try (FileOutputStream out = new FileOutputStream("target/yoo-screen.png")) {
                // PNG is lossless, so the quality value 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the last screen: target/yoo-screen.png");
        } finally {
            if (server != null) server.stop();
        }
    }

    private static void show(Activity activity) {
        System.out.println("==== " + activity.getClass().getSimpleName() + " ====");
        System.out.print(screenText(activity.getWindow().getDecorView()));
    }
}
