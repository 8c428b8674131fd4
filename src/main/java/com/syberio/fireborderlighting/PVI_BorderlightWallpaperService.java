/*
 * Runs a live wallpaper that strokes a rounded screen outline, optionally with a notch cutout,
 * using a slowly rotating sweep gradient. It masks everything outside that outline in black and
 * can show a tinted background image. onSurfaceChanged builds the paints and outline and registers
 * a preference listener that rebuilds the outline or reloads the image. onVisibilityChanged starts
 * a draw loop that reposts itself through the handler after every frame until the wallpaper is
 * hidden. Each frame reads the keyguard state and blends between the locked and unlocked settings.
 */
package com.syberio.fireborderlighting;

import android.app.KeyguardManager;
import android.app.WallpaperColors;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.SweepGradient;
import android.os.Build;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.SurfaceHolder;
import android.view.animation.OvershootInterpolator;

public class PVI_BorderlightWallpaperService extends WallpaperService {

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new BorderlightWallpaperEngine();
    }

    private class BorderlightWallpaperEngine extends WallpaperService.Engine {
        /**
         * The border grows in over ANIMATION_MILLIS, starting ANIMATION_DELAY_MILLIS after the
         * wallpaper becomes visible. The two UNLOCK values are the lengths of the
         * locked-to-unlocked blend.
         */
        private static final int ANIMATION_MILLIS = 1000;
        private static final int ANIMATION_DELAY_MILLIS = 300;
        private static final int UNLOCK_ANIMATION_MILLIS = 500;
        private static final int UNLOCK_ANIMATION_FAST_MILLIS = 120;

        private boolean visible;
        private boolean locked;
        /**
         * True when the device was already unlocked at the moment the wallpaper became visible, so
         * the unlock blend is skipped entirely.
         */
        private boolean unlockedInstantly;
        private boolean rotated;
        /**
         * Both timestamps are System.nanoTime values, not milliseconds.
         */
        private long showTime = 0L;
        private long unlockTime = 0L;

        private Path path;
        private Path invPath;
        private SweepGradient gradient;
        private Paint borderPaint;
        private Paint blackFillPaint;
        private Paint imagePaint;
        private ColorMatrix colorMatrix;
        private ColorMatrix darkenMatrix;
        private ColorMatrixColorFilter colorFilter;

        private Bitmap backgroundImage;

        private SurfaceHolder holder;
        private Runnable drawWallpaper = new DrawRunnable();
        private Handler handler = new Handler();

        private int surfaceWidth;
        private int surfaceHeight;

        private SharedPreferences prefs;
        private SharedPreferences.OnSharedPreferenceChangeListener listener;

        public BorderlightWallpaperEngine() {
            super();
        }

        @Nullable
        @RequiresApi(Build.VERSION_CODES.O_MR1)
        @Override
        public WallpaperColors onComputeColors() {
            // The wallpaper colors reported to the system come from the app icon, not from any
            // drawn frame.
            Bitmap firstColor = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            return WallpaperColors.fromBitmap(firstColor);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            this.holder = surfaceHolder;
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int height, int width) {
            super.onSurfaceChanged(holder, format, height, width);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                surfaceWidth = width;
                surfaceHeight = height;
                rotated = true;
            }else {
                surfaceWidth = height;
                surfaceHeight = width;
                rotated = false;
            }

            blackFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            blackFillPaint.setStyle(Paint.Style.FILL);
            blackFillPaint.setColor(Color.BLACK);

            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(Color.WHITE);

            imagePaint = new Paint();
            imagePaint.setColor(Color.WHITE);

            // Both matrices start as identity. draw replaces the image filter on every frame.
            colorMatrix = new ColorMatrix();
            darkenMatrix = new ColorMatrix();

            colorMatrix.postConcat(darkenMatrix);
            colorFilter = new ColorMatrixColorFilter(colorMatrix);
            imagePaint.setColorFilter(colorFilter);

            int[] gradientColors = new int[] {Color.BLUE, Color.RED, Color.GREEN, Color.BLUE};
            // The gradient is centred on the portrait centre; draw rotates it about that same
            // point.
            gradient = new SweepGradient(surfaceWidth / 2, surfaceHeight / 2, gradientColors, null);
            borderPaint.setShader(gradient);

            prefs = getSharedPreferences("com.syberio.fireborderlighting", Context.MODE_PRIVATE);
            listener = new PreferenceChangeListener();
            prefs.registerOnSharedPreferenceChangeListener(listener);

            // The outline depends on surfaceWidth and surfaceHeight, so it must be built after
            // they are set.
            makePath();
            updateBackgroundImage();
        }

        private void makePath() {
            float radiusTop = prefs.getInt(PVI_Constants.PREF_RADIUS_TOP, 0);
            float radiusBottom = prefs.getInt(PVI_Constants.PREF_RADIUS_BOTTOM, 0);
            float notchHeight = prefs.getInt(PVI_Constants.PREF_NOTCH_HEIGHT, 0);
            // The stored preference is half the notch width, so it is doubled here.
            float notchWidth = (float) 2 * prefs.getInt(PVI_Constants.PREF_NOTCH_WIDTH, 0);
            float notchRadiusTop = prefs.getInt(PVI_Constants.PREF_NOTCH_RADIUS_TOP, 0);
            float notchRadiusBottom = prefs.getInt(PVI_Constants.PREF_NOTCH_RADIUS_BOTTOM, 0);
            // Fullness runs from 0 to 100 and is turned into its complement; for example, 30 gives
            // a squareness of 0.7.
            float notchBottomSquareness = 1 - prefs.getInt(PVI_Constants.PREF_NOTCH_FULLNESS_BOTTOM, 0) / 100f;

            // This is the straight length of the top edge between the two top corners. The +2
            // places the outline one pixel outside each screen edge. Example: width 1080 with
            // radiusTop 40 gives 1002.
            float topTotal = surfaceWidth + 2 - 2 * radiusTop;
            // This is the top edge on each side of the notch. Continuing the example with a notch
            // preference of 100 (width 200): (1002 - 200) / 2 = 401.
            float wingWidth = (topTotal - notchWidth) / 2;
            float squareTargetX = notchBottomSquareness * notchRadiusBottom;

            path = new Path();
            // The path starts on the right edge, just below the top-right corner. It runs
            // counter-clockwise: top edge, left side, bottom edge, then back up the right side.
            path.moveTo(surfaceWidth + 2 - 1, -1 + radiusTop);
            path.rQuadTo(0, -radiusTop, -radiusTop, -radiusTop);
            // The notch is drawn only in portrait.
            if (!rotated && prefs.getBoolean(PVI_Constants.PREF_ENABLE_NOTCH, false)) {
                // Each straight segment is shortened by the radius that the following curve
                // covers. The segments and curves across the notch therefore sum to exactly
                // wingWidth + notchWidth + wingWidth = topTotal, and the notch drops exactly
                // notchHeight.
                path.rLineTo(-wingWidth + notchRadiusTop, 0);
                path.rQuadTo(-notchRadiusTop, 0, -notchRadiusTop, notchRadiusTop);
                path.rLineTo(0, notchHeight - notchRadiusTop - notchRadiusBottom);
                // The control point slides along the diagonal from (0, r) at fullness 100, which
                // gives a rounded corner, to (-r, 0) at fullness 0. At fullness 50 it sits on the
                // straight chord, so the corner becomes a 45-degree chamfer.
                path.rQuadTo(-squareTargetX, -notchBottomSquareness * notchRadiusBottom + notchRadiusBottom, -notchRadiusBottom, notchRadiusBottom);
                // This reduces to 2 * notchRadiusBottom - notchWidth, so this line plus both
                // bottom curves spans notchWidth.
                path.rLineTo(notchRadiusBottom + notchRadiusBottom + notchRadiusBottom - notchWidth - notchRadiusBottom, 0);
                // This curve mirrors the one at the notch's other bottom corner, using the same
                // squareness.
                path.rQuadTo(-notchRadiusBottom + squareTargetX, -squareTargetX, -notchRadiusBottom, -notchRadiusBottom);
                path.rLineTo(0, -notchHeight + notchRadiusTop + notchRadiusBottom);
                path.rQuadTo(0, -notchRadiusTop, -notchRadiusTop, -notchRadiusTop);
                path.rLineTo(-wingWidth + notchRadiusTop, 0);
            } else {
                path.rLineTo(-topTotal, 0);
            }
            path.rQuadTo(-radiusTop, 0, -radiusTop, radiusTop);
            // These vertical runs subtract both corner radii, so the side edges meet the curves
            // exactly.
            path.rLineTo(0, surfaceHeight + 2 - (radiusTop + radiusBottom));
            path.rQuadTo(0, radiusBottom, radiusBottom, radiusBottom);
            path.rLineTo(surfaceWidth + 2 - (radiusBottom + radiusBottom), 0);
            path.rQuadTo(radiusBottom, 0, radiusBottom, -radiusBottom);
            path.rLineTo(0, -(surfaceHeight + 2 - (radiusTop + radiusBottom)));
            path.close();
            // With an inverse fill type, filling this copy paints everything outside the outline.
            invPath = new Path(path);
            invPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        }

        private void draw() {
            // Returning here without reposting is what ends the draw loop.
            if (!visible) {
                return;
            }

            updateLockState();

            // The lock state is refreshed above, before unlockProgress is used anywhere in this
            // frame.
            Canvas canvas = holder.getSurface().lockHardwareCanvas();

            // Rotating by -90 degrees and then shifting down by surfaceWidth maps a portrait point
            // (x, y) to (y, surfaceWidth - x) on the landscape surface.
            if (rotated) {
                Matrix canvasTransform = new Matrix();
                canvasTransform.preRotate(-90);
                canvasTransform.postTranslate(0, surfaceWidth);
                canvas.setMatrix(canvasTransform);
            }

            long time = System.nanoTime();
            // This value is negative during the initial delay, so the clamped value holds the
            // border at zero until the delay has passed.
            int msElapsed = (int) ((time - (showTime + ANIMATION_DELAY_MILLIS * 1000000L)) / 1000000L);
            int msElapsedClamped = Math.max(Math.min(msElapsed, ANIMATION_MILLIS), 0);
            // Example: a lockscreen size of 20, an unlocked size of 40 and a progress of 0.5 give
            // 30. The overshoot curve then briefly exceeds 1 before settling at 1, so the border
            // swells slightly past its size as it appears.
            float borderSize = lerp(prefs.getInt(PVI_Constants.PREF_BORDER_SIZE_LOCKSCREEN, 20), prefs.getInt(PVI_Constants.PREF_BORDER_SIZE, 20), unlockProgress());
            borderSize *= new OvershootInterpolator().getInterpolation(msElapsedClamped / (float) ANIMATION_MILLIS);

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            if (backgroundImage != null && prefs.getBoolean(PVI_Constants.PREF_ENABLE_IMAGE, false)) {
                float x = (surfaceWidth - backgroundImage.getWidth()) / 2;
                float y = (surfaceHeight - backgroundImage.getHeight()) / 2;

                // Preferences of 50 give a saturation of 0.5 and a brightness of 0.5.
                float saturationLocked = 1 - (prefs.getInt(PVI_Constants.PREF_IMAGE_DESATURATION_LOCKED, 50) / 100f);
                float saturationUnlocked = 1 - (prefs.getInt(PVI_Constants.PREF_IMAGE_DESATURATION_UNLOCKED, 50) / 100f);
                float brightnessLocked = prefs.getInt(PVI_Constants.PREF_IMAGE_VISIBILITY_LOCKED, 50) / 100f;
                float brightnessUnlocked = prefs.getInt(PVI_Constants.PREF_IMAGE_VISIBILITY_UNLOCKED, 50) / 100f;
                float saturation = lerp(saturationLocked, saturationUnlocked, unlockProgress());
                float brightness = lerp(brightnessLocked, brightnessUnlocked, unlockProgress());
                // setSaturation overwrites colorMatrix, so the darkening applied by postConcat
                // does not build up across frames.
                colorMatrix.setSaturation(saturation);
                darkenMatrix.setScale(brightness, brightness, brightness, 1);
                colorMatrix.postConcat(new ColorMatrix(darkenMatrix));
                imagePaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                canvas.drawBitmap(backgroundImage, x, y, imagePaint);
            }

            float cycleSpeed = prefs.getInt(PVI_Constants.PREF_CYCLE_SPEED, 10);
            // The angle grows with elapsed time. A speed of 10 divides by 11^1.3 ≈ 22.6, which is
            // about 44 degrees per second. A speed of 20 divides by 1, which is 1000 degrees per
            // second.
            float degreeOffset = (float) (msElapsed / Math.pow(21 - cycleSpeed, 1.3));

            Matrix m = new Matrix();
            m.preRotate(degreeOffset, surfaceWidth / 2, surfaceHeight / 2);
            gradient.setLocalMatrix(m);

            borderPaint.setStrokeWidth(borderSize);
            // A stroke width of 0 would draw a hairline, so a near-zero border is skipped
            // entirely.
            if (borderSize > 0.001f) {
                canvas.drawPath(path, borderPaint);
            }
            // The mask is drawn after the border, so it covers the half of the stroke that lies
            // outside the outline.
            canvas.drawPath(invPath, blackFillPaint);

            holder.getSurface().unlockCanvasAndPost(canvas);

            // Reposting right away redraws as often as the handler runs the task, until it is
            // removed or visible becomes false.
            handler.post(drawWallpaper);
        }

        private void updateBackgroundImage() {
            // The image may be null; draw skips the image while it is null.
            backgroundImage = new PVI_ImageProvider().getImage(getApplicationContext());
        }

        /**
         * The result is 0 while locked and 1 if the device was unlocked when shown. Otherwise it
         * ramps up linearly from unlockTime. If the unlock came within 200 ms of becoming visible,
         * the ramp takes 120 ms; otherwise it takes 500 ms. For example, 250 ms after a normal
         * unlock the result is 0.5.
         */
        private float unlockProgress() {
            if (locked) {
                return 0;
            }
            if (unlockedInstantly) {
                return 1;
            }

            // unlocked shortly after becoming visible: use the faster animation
            if (unlockTime - showTime < 200000000L) {
                float ms = ((System.nanoTime() - unlockTime) / 1000000);
                return Math.min(1, ms / UNLOCK_ANIMATION_FAST_MILLIS);
            }

            float ms = ((System.nanoTime() - unlockTime) / 1000000);
            return Math.min(1, ms / UNLOCK_ANIMATION_MILLIS);
        }

        private void updateLockState() {
            KeyguardManager km = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            if (km.inKeyguardRestrictedInputMode()) {
                locked = true;
            } else {
                // unlockTime is stamped only on the change from locked to unlocked, so repeated
                // calls while unlocked leave the ramp running.
                if (locked) {
                    locked = false;
                    unlockTime = System.nanoTime();
                }
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                // Resetting showTime restarts the border's grow-in animation each time the
                // wallpaper is shown.
                showTime = System.nanoTime();
                updateLockState();
                unlockedInstantly = !locked;
                if (unlockedInstantly) {
                    unlockTime = 0L;
                }
                handler.post(drawWallpaper);
            } else {
                handler.removeCallbacks(drawWallpaper);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Removing the pending frame keeps draw from running after the engine is destroyed.
            handler.removeCallbacks(drawWallpaper);
        }

        private float lerp(float a, float b, float t) {
            return a + (b - a) * t;
        }

        class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Any key that changes the outline's geometry triggers a rebuild of both the
                // outline and its inverse.
                if (key.equals(PVI_Constants.PREF_ENABLE_NOTCH) ||
                    key.equals(PVI_Constants.PREF_RADIUS_TOP) ||
                    key.equals(PVI_Constants.PREF_RADIUS_BOTTOM) ||
                    key.equals(PVI_Constants.PREF_NOTCH_WIDTH) ||
                    key.equals(PVI_Constants.PREF_NOTCH_HEIGHT) ||
                    key.equals(PVI_Constants.PREF_NOTCH_RADIUS_TOP) ||
                    key.equals(PVI_Constants.PREF_NOTCH_RADIUS_BOTTOM) ||
                    key.equals(PVI_Constants.PREF_NOTCH_FULLNESS_BOTTOM)) {

                    synchronized (this) {
                        makePath();
                    }
                } else if (key.equals(PVI_Constants.PREF_HAS_NEW_IMAGE)) {
                    if (prefs.getBoolean(PVI_Constants.PREF_HAS_NEW_IMAGE, false)) {
                        // Clearing the flag fires this listener again with the flag false, and the
                        // check above ignores that second call.
                        prefs.edit().putBoolean(PVI_Constants.PREF_HAS_NEW_IMAGE, false).apply();
                        updateBackgroundImage();
                    }
                }
            }
        }

        class DrawRunnable implements Runnable {
            @Override
            public void run() {
                draw();
            }
        }
    }
}
