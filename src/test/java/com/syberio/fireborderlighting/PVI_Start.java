package com.syberio.fireborderlighting;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import videostatus.VideoStatusServer;

/**
 * The app's start here: serves the video-status replacement, points the app at it with the JVM's proxy
 * setting, boots the launcher activity that the manifest names and saves a picture of its screen.
 * Run with: mvn -q test -Dtest=PVI_Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PVI_Start {

    /**
     * Makes no assertions; it only writes target/start-screen.png for viewing.
     */
    @Test
    public void start() throws Exception {
        // Started before the launcher so that the app's requests already go through the proxy.
        VideoStatusServer server = VideoStatusServer.start(new File("src/test/resources/videostatus"));

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class comes from the manifest, so renaming it needs no change here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's size after setup(); a zero width or height makes createBitmap
        // throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen saved to " + file.getAbsolutePath());
        server.stop();
    }
}
