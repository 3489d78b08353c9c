/*
 * Runs the app headless and captures the screen it settles on. It starts the ApiServer from a JSON
 * data file and publishes its two URLs as system properties. It then builds the launcher activity
 * and follows each activity that the current one starts, until one starts nothing more. Finally it
 * prints the visible texts of the last screen and renders its window into a PNG.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apistub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app with Robolectric as its host (README): the API stand-in, then the manifest's
 * launcher activity and each activity it opens; prints the texts on screen and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        ApiServer server = new ApiServer("stubs/api-data.json");
        System.setProperty("affiliates.apiBaseUrl", server.apiBaseUrl());
        System.setProperty("affiliates.connectivityUrl", server.connectivityUrl());
        // Makes AsyncTask background work run at once on the calling thread. Results are still
        // posted to the paused main looper, and the idle below delivers them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        while (intent != null) {
            // setup() takes the activity through create, start and resume. The class comes from
            // the intent's component name, and asSubclass throws if that class is not an Activity.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Advances the paused main looper by one second, which runs posted work such as
            // onPostExecute callbacks and callbacks that start the next screen.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Takes the first intent that this activity started, or null. A null ends the loop, so
            // the last activity built is the one captured.
            intent = shadowOf(activity).getNextStartedActivity();
        }

        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
        server.stop();
    }

    /**
     * Walks the tree depth first, and a view that is not VISIBLE hides its whole subtree. An empty
     * TextView prints its hint in brackets, and "[null]" when it has no hint.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
