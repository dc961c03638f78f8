/*
 * Builds the launch intent from the package manager, just as the home screen would. When a url is
 * given, it swaps in an ACTION_VIEW intent aimed at the same activity. Robolectric then creates,
 * starts and resumes the activity, and the main looper runs through one second of fake time so
 * posted work can settle. Finally the decor view is drawn into a bitmap using native graphics and
 * saved as a PNG.
 */
package com.brasavio.smarttube.videodownloader.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as Android does (MyApp, then the manifest's launcher activity,
 * given -Durl=ADDRESS as a link opened with the app), lets it settle and writes the screen to
 * target/screen.png. Run by the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            // setComponent keeps the launcher activity as the target, so the link is not resolved
            // through intent filters.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setComponent(intent.getComponent());
        }
        // Loads the activity class by the name in the intent, so the launcher works whichever
        // class the manifest names.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        // Advances the paused main looper's clock, running every post that falls due within that
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; NATIVE graphics mode makes the drawing produce real
        // pixels.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality argument is ignored for PNG, which is lossless.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getSimpleName() + (url.isEmpty() ? "" : " with " + url) + "; screen in target/screen.png");
    }
}
