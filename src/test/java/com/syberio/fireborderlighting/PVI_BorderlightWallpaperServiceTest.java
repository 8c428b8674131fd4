/*
 * Runs the border wallpaper engine against a fake surface and checks its drawn pixels as
 * preferences change. It checks a plain border first, then a rounded top and notch painted black,
 * then a background image filling the centre. Drawing goes into a bitmap the test can read. Each
 * preference change is followed by running one main-looper task, so the engine must post its
 * redraw there.
 */
package com.syberio.fireborderlighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PVI_BorderlightWallpaperServiceTest {

    static final int WIDTH = 320;
    static final int HEIGHT = 480;

    /** The wallpaper's surface: each frame is drawn on a bitmap. */
    static class BitmapSurface extends Surface {
        /**
         * The same bitmap backs every frame, so later frames paint over earlier ones and the test
         * reads the latest.
         */
        final Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

        @Override
        public Canvas lockHardwareCanvas() {
            return new Canvas(frame);
        }

        /**
         * Posting does nothing, since the pixels already sit in frame.
         */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }
    }

    /**
     * Builds a SurfaceHolder that answers getSurface with the given surface and null for every
     * other call. A call to a method with a primitive return type would throw on that null, so the
     * engine may rely only on getSurface and on methods returning objects or void.
     */
    static SurfaceHolder holderOf(Surface surface) {
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
    }

    @Test
    public void engineDrawsTheBorderAndRemakesItWhenPrefsChange() throws Exception {
        PVI_BorderlightWallpaperService service = Robolectric.setupService(PVI_BorderlightWallpaperService.class);
        SharedPreferences prefs = service.getSharedPreferences("com.syberio.fireborderlighting", Context.MODE_PRIVATE);
        // commit writes synchronously, so a 20-pixel border with square top corners is stored
        // before the engine is created.
        prefs.edit().putInt("bordersize", 20).putInt("radiustop", 0).commit();

        BitmapSurface surface = new BitmapSurface();
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(holderOf(surface));
        engine.onSurfaceChanged(holderOf(surface), PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        Thread.sleep(1400); // the border grows in after its delay and animation
        shadowOf(Looper.getMainLooper()).runOneTask();

        // OR-ing in full alpha compares colour only: a corner pixel inside the 20-pixel border
        // must not be black at any alpha.
        assertNotEquals(Color.BLACK, surface.frame.getPixel(3, 3) | 0xff000000);
        assertNotEquals(0, Color.alpha(surface.frame.getPixel(3, HEIGHT / 2)));
        // The middle of the screen lies inside the border and stays fully transparent.
        assertEquals(0, Color.alpha(surface.frame.getPixel(WIDTH / 2, HEIGHT / 2)));

        prefs.edit().putInt("radiustop", 100).putBoolean("enablenotch", true)
                .putInt("notchwidth", 60).putInt("notchheight", 60).commit();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // With a 100 top radius and a 60 by 60 notch, the corner and a top-centre point 30 pixels
        // down are painted opaque black.
        assertEquals(Color.BLACK, surface.frame.getPixel(3, 3));
        assertEquals(Color.BLACK, surface.frame.getPixel(WIDTH / 2, 30));

        File image = new File(service.getFilesDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap white = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
            white.eraseColor(Color.WHITE);
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The flags are set only after the file is fully written. One redraw later the white image
        // fills the centre, so it is no longer transparent.
        prefs.edit().putBoolean("enableimage", true).putBoolean("hasnewimage", true).commit();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertNotEquals(0, Color.alpha(surface.frame.getPixel(WIDTH / 2, HEIGHT / 2)));
    }
}
