/*
 * Boots the app as a launcher would, under Robolectric, and saves a screenshot of the first
 * screen. The order of steps matters: manifest providers are installed and native graphics warmed
 * up before any activity exists, the content server runs before the launcher activity starts
 * loading, and the media info provider is set before the activity is built.
 */
package com.callevex.ai.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Starts the program": the content-server stand-in, then the launcher activity named in the manifest, under
 * Robolectric, then a screenshot.
 * Run alone with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LaunchApp {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ManifestProviders.install();
        Screens.warmUp();
        cdn.ContentServer.start();
        // The host's media decoder: every track lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        // The launcher class is read from the manifest's launch intent, so this test names no
        // activity itself.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Fifty rounds of idling with 10 ms pauses let work finished on background threads post
        // back to the main looper before the capture.
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        File png = Screens.capture(activity, "launch");
        System.out.println("LAUNCHED " + cls.getName() + " -> screenshot " + png.getAbsolutePath());
    }
}
