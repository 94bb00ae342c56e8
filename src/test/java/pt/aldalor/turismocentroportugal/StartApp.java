/*
 * Launches the app once so its screen can be looked at, without asserting anything. It starts the
 * back-office replacement and points the app at it through the backoffice.url system property. It
 * then builds MainActivity, optionally clicks one menu button and waits for that screen's
 * requests, and draws the window into a PNG file. The server is stopped in the finally block
 * whether drawing succeeds or throws.
 */
package pt.aldalor.turismocentroportugal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backoffice.BackOfficeServer;

import static org.robolectric.Shadows.shadowOf;

/** The start (not a test; Surefire skips it unless named): runs the back-office replacement, launches
 *  MainActivity against it, presses the menu button named by -Dopen=bt1..bt10 if given, and writes
 *  target/main-screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The property must be set before the activity is built, so that the app's first
        // back-office requests already go to this server.
        BackOfficeServer server = BackOfficeServer.start();
        System.setProperty("backoffice.url", server.url());
        try {
            // setup() takes the activity through create, start and resume, so its views are laid
            // out and measured before the window is drawn.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String open = System.getProperty("open");
            if (open != null) {
                // Granting the calendar and fine-location permissions first lets a pressed menu
                // button open its screen instead of stopping at a permission request.
                shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_CALENDAR,
                        android.Manifest.permission.WRITE_CALENDAR, android.Manifest.permission.ACCESS_FINE_LOCATION);
                // The -Dopen value is looked up as a view id name in the app's own package, so bt1
                // finds the view with id R.id.bt1.
                activity.findViewById(activity.getResources().getIdentifier(open, "id", activity.getPackageName())).performClick();
                // 300 rounds of idling the main looper with a 10 ms sleep each give the screen
                // about three seconds for its network answers to arrive and be posted back.
                for (int i = 0; i < 300; i++) { // lets the screen's back-office calls answer
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
            }
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's measured size; with the w360dp-h640dp-xxhdpi
            // qualifiers, at three pixels per dp, that is 1080 by 1920 pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/main-screen.png");
        } finally {
            server.stop();
        }
    }
}
