/*
 * Exercises the theme grid. It shows one bundled video and the videos listed by a local
 * VideoStatusServer; tapping a theme saves a video path and opens the live wallpaper picker;
 * online themes are downloaded first; and the PVI_VideoLiveWallpaper engine plays the saved file.
 * Each test gets a fresh temporary folder holding one served video and its thumbnail, plus a
 * server started on it and stopped after. The activity keeps its list, adapter view, download flag
 * and download path in static fields, which the tests read directly. AsyncTasks run inline, while
 * main-thread work waits until the paused looper is idled, so the order of tap, idle and assertion
 * matters.
 */
package com.syberio.fireborderlighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import videostatus.VideoStatusServer;

@RunWith(RobolectricTestRunner.class)
public class PVI_ThemeTest {

    /**
     * A new folder for each test, so deleting the served video in one test cannot affect another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    VideoStatusServer server;
    File served;

    @Before
    public void startVideoServer() throws Exception {
        served = folder.newFolder("videostatus");
        // The server's listing names only plain files at the top of the folder. Keeping the
        // thumbnail in thumbs leaves exactly one served video, and its URL
        // /videos/thumbs/ember.png still maps to the file.
        new File(served, "thumbs").mkdir();
        Files.copy(new File("src/test/resources/videostatus/ember.mp4").toPath(), new File(served, "ember.mp4").toPath());
        Files.copy(new File("src/test/resources/videostatus/thumbs/ember.png").toPath(), new File(served, "thumbs/ember.png").toPath());
        server = VideoStatusServer.start(served);
        // AsyncTask background work runs on the calling thread, but results posted to the main
        // thread still wait for the looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopVideoServer() throws Exception {
        // stop also clears the proxy and trust-store properties, so later tests do not route
        // through a dead server.
        server.stop();
    }

    static PVI_ThemeActivity openThemes() {
        Intent intent = PVI_StartActivityTest.click(PVI_StartActivityTest.openStartScreen(), R.id.setliveedgefire);
        return Robolectric.buildActivity(PVI_ThemeActivity.class, intent).setup().get();
    }

    static View cell(PVI_ThemeActivity activity, int position) {
        // Passing no recycled view makes the adapter bind a new cell, so each call shows the
        // adapter's current state for that position.
        return PVI_ThemeActivity.recyclerView.getAdapter().getView(position, null, PVI_ThemeActivity.recyclerView);
    }

    static void tap(PVI_ThemeActivity activity, int position) {
        cell(activity, position).performClick();
        // Idling runs whatever the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker that the theme opens, a second after the tap. */
    static Intent picker(PVI_ThemeActivity activity) {
        // Advancing the paused looper's clock by one second runs the delayed start. Null means the
        // theme started nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(activity).getNextStartedActivity();
    }

    static String savedVideo(Context context) {
        // Null when no theme has saved a path yet. The preferences file is named by the wallpaper
        // class's canonicalName field and the key comes from a string resource.
        return context.getSharedPreferences(PVI_VideoLiveWallpaper.canonicalName, Context.MODE_PRIVATE)
                .getString(context.getString(R.string.uri), null);
    }

    static void assertPickerForVideoWallpaper(Intent intent) {
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        ComponentName wallpaper = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(PVI_VideoLiveWallpaper.class.getName(), wallpaper.getClassName());
    }

    @Test
    public void gridShowsBundledAndServedThemesWithThumbnails() throws Exception {
        PVI_ThemeActivity activity = openThemes();
        // Two cells: the bundled asset first, then the single served video, whose listed URL the
        // server builds from the request's Host header and the file name.
        assertEquals(2, PVI_ThemeActivity.recyclerView.getAdapter().getCount());
        assertEquals("video/fire.mp4", PVI_ThemeActivity.videoItems.get(0).getPath());
        assertEquals("http://videostatus.example/videos/ember.mp4", PVI_ThemeActivity.videoItems.get(1).getPath());

        ImageView bundled = cell(activity, 0).findViewById(R.id.img_thumb);
        assertNotNull(bundled.getDrawable());
        ImageView served = cell(activity, 1).findViewById(R.id.img_thumb);
        // The served thumbnail arrives asynchronously over HTTP. The loop polls up to 100 times,
        // 50 ms apart (about 5 s), idling the looper each round so the delivered image can be set.
        for (int i = 0; i < 100 && served.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(served.getDrawable());
    }

    @Test
    public void bundledThemeIsCopiedAndSetAsVideoWallpaper() {
        PVI_ThemeActivity activity = openThemes();
        tap(activity, 0);
        assertPickerForVideoWallpaper(picker(activity));
        // The bundled asset is copied to a file with the asset's name, and that path is saved. A
        // length above zero shows bytes were written.
        File copied = new File(savedVideo(activity));
        assertEquals("fire.mp4", copied.getName());
        assertTrue(copied.length() > 0);
    }

    @Test
    public void onlineThemeIsDownloadedOnTheFirstTapAndSetOnTheNext() throws Exception {
        PVI_ThemeActivity activity = openThemes();
        // A click without idling: the download completion is still queued on the main looper, so
        // the flag is false and the cell shows its progress bar.
        cell(activity, 1).performClick();
        assertFalse(PVI_ThemeActivity.downloadFinished);
        assertEquals(View.VISIBLE, cell(activity, 1).findViewById(R.id.progress).getVisibility());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PVI_ThemeActivity.downloadFinished);
        assertEquals(View.GONE, cell(activity, 1).findViewById(R.id.progress).getVisibility());
        // The first tap only downloads; no picker appears even after the one-second wait.
        assertNull(picker(activity));
        File downloaded = new File(PVI_ThemeActivity.path);
        // A byte count equal to the served file shows the whole video arrived.
        assertTrue(Files.readAllBytes(downloaded.toPath()).length == new File(served, "ember.mp4").length());

        // The second tap on the downloaded theme saves the downloaded file's path and opens the
        // picker.
        tap(activity, 1);
        assertPickerForVideoWallpaper(picker(activity));
        assertEquals(downloaded.getPath(), savedVideo(activity));
    }

    @Test
    public void onlineThemeDoesNothingWithoutANetworkOrWhenTheServerFails() {
        PVI_ThemeActivity activity = openThemes();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the tap ends at once with the flag set and no file written.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(activity, 1);
        assertTrue(PVI_ThemeActivity.downloadFinished);
        assertFalse(new File(PVI_ThemeActivity.path).exists());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The handler now answers 404 for the missing file, and the download must again leave no
        // file.
        new File(served, "ember.mp4").delete();
        tap(activity, 1);
        assertTrue(PVI_ThemeActivity.downloadFinished);
        assertFalse(new File(PVI_ThemeActivity.path).exists());

        // This handler promises 1000 bytes but closes after 10, so the download breaks midway, and
        // the partial file must not remain.
        server.http.createContext("/videos/ember.mp4", exchange -> { // the connection drops mid-download
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        tap(activity, 1);
        assertTrue(PVI_ThemeActivity.downloadFinished);
        assertFalse(new File(PVI_ThemeActivity.path).exists());
        // After the three failures, nothing is started and no path is saved.
        assertNull(picker(activity));
        assertNull(savedVideo(activity));
    }

    @Test
    public void videoWallpaperPlaysTheSavedThemeLoopingAndPausesWhenHidden() {
        PVI_ThemeActivity activity = openThemes();
        tap(activity, 0);
        picker(activity);
        String video = savedVideo(activity);
        // The shadow player refuses a data source it has no media info for, so the saved path is
        // registered with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(1000, 0));

        PVI_VideoLiveWallpaper service = Robolectric.setupService(PVI_VideoLiveWallpaper.class);
        PVI_VideoLiveWallpaper.VideoEngine engine = (PVI_VideoLiveWallpaper.VideoEngine) service.onCreateEngine();
        // holderOf from the border wallpaper test supplies a SurfaceHolder. Creating the surface
        // is what builds and starts the engine's player.
        engine.onSurfaceCreated(PVI_BorderlightWallpaperServiceTest.holderOf(new android.view.Surface()));
        MediaPlayer player = engine.mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(video), shadowOf(player).getDataSource());
        assertTrue(player.isLooping());

        // Hiding the wallpaper pauses playback, showing it resumes, and destroying the surface
        // releases the player, which leaves the END state.
        engine.onVisibilityChanged(false);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        engine.onVisibilityChanged(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        engine.onSurfaceDestroyed(null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
