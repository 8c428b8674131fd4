/*
 * Plays a stored video in a loop as the live wallpaper. Each engine reads the path from
 * preferences when its surface is created, draws a MediaPlayer onto that surface, pauses or
 * resumes it with visibility and releases it when the surface is destroyed. With no path or a
 * failed load the player stays null and the later callbacks do nothing.
 */
package com.syberio.fireborderlighting;

import android.content.Context;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public class PVI_VideoLiveWallpaper extends WallpaperService {

    // name of the preferences file that holds the path of the video to play
    public static String canonicalName = PVI_VideoLiveWallpaper.class.getCanonicalName();

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    class VideoEngine extends Engine {
        MediaPlayer mediaPlayer;

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            // Reads the uri string resource key from the file named after this class, so whatever
            // stores the path must use both.
            String path = getSharedPreferences(canonicalName, Context.MODE_PRIVATE).getString(getString(R.string.uri), null);
            if (path == null) {
                return;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setSurface(holder.getSurface());
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                Log.e("VideoLiveWallpaper", "cannot play " + path, e);
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (mediaPlayer == null) {
                return;
            }
            if (visible) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
