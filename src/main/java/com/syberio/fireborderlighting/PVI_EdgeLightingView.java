/*
 * Draws an animated glowing border around the screen, driven by a ValueAnimator and a listener
 * that the caller passes in. The constructor registers this view as the animator's update
 * listener, then calls startLighting, which loads either the music or the edge settings from
 * PVI_AppPrefrences. applySpeed then turns speed and time into the animator's duration and repeat
 * count, and the animator is started. On each frame, onAnimationUpdate either rebuilds a sliding
 * LinearGradient for the fire type (lightingType 1), which onDraw strokes as a rounded rectangle
 * with fading outer rings, or restrokes a GradientDrawable background with a changing color. The
 * mode flags only take effect on a later startLighting or applySpeed call, because the constructor
 * resets them all to false before it starts.
 */
package com.syberio.fireborderlighting;

import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

public class PVI_EdgeLightingView extends View implements ValueAnimator.AnimatorUpdateListener {
    private static final String TAG = "EdgeLightingView";
    /**
     * Shared by every instance and allocated on first use in onAnimationUpdate.
     */
    private static float[] hsv;
    PVI_AppPrefrences appPrefrences;
    SharedPreferences preferences;
    ValueAnimator animator;
    Paint paint;
    int orientation;
    /**
     * Stroke width of the background border for the non-fire type, read again from the preferences
     * on every frame.
     */
    int borderWidth;
    /**
     * Thickness preference for the fire type, otherwise 1; a value of 0 makes applySpeed return
     * without configuring the animator.
     */
    float strokeWidth;
    LinearGradient gradient;
    DisplayMetrics displayMetrics;
    Handler handler;
    private AnimatorListenerAdapter listener;
    /**
     * Total lighting time in ms; applySpeed divides it by one cycle's duration to get the repeat
     * count.
     */
    private int time;
    /**
     * Subtracted from 2000 (fire) or 1000 (normal) to get the length of one cycle.
     */
    private int speed;
    private int lightingColor;
    private int secondColor;
    private int alphaColor;
    private boolean isCommingContact = true;
    private float radius;
    private boolean mixedColor;
    private int lightingType;
    private int[] defaultColors;
    private int[] gradientColors;
    /**
     * Stop positions that pair one to one with the four colors from the build methods;
     * LinearGradient needs both arrays to have the same length.
     */
    private float[] gradientPositions;
    private final GradientDrawable borderDrawable;
    private Context context;
    private boolean playMusic;
    private boolean testMusic;
    private boolean isComming;

    /**
     * When true, the next applySpeed makes the animation repeat forever.
     */
    public void setIsComming(boolean isComming) {
        this.isComming = isComming;
    }

    public void setPlayMusic(boolean play) {
        this.playMusic = play;
    }

    /**
     * Makes startLighting use the music settings and makes applySpeed use 5 repeats, unless
     * playMusic or isComming is also set.
     */
    public void setTestMusic(boolean play) {
        this.testMusic = play;
    }



    public void setIsCommingContact(boolean isComming) {
        isCommingContact = isComming;
    }


    /**
     * Colors for the stops at 0.0, 0.4, 0.8 and 1.0: the lighting color at the user's alpha
     * everywhere except a band of the second color with fixed alpha 160. setAlphaComponent throws
     * for an alpha outside 0 to 255, and then the default colors are used.
     */
    private int[] buildGradientColors(int alpha) {
        try {
            return new int[]{
                    ColorUtils.setAlphaComponent(this.lightingColor, alpha),
                    ColorUtils.setAlphaComponent(this.lightingColor, alpha),
                    ColorUtils.setAlphaComponent(this.secondColor, 160),
                    ColorUtils.setAlphaComponent(this.lightingColor, alpha)
            };

        } catch (IllegalArgumentException ex) {
            return this.defaultColors;
        }
    }


    /**
     * Same layout, but the band at 0.8 is black with alpha 130, which gives a dark streak instead
     * of a second color.
     */
    private int[] buildDarkGradientColors(int alpha) {
        try {
            return new int[]{
                    ColorUtils.setAlphaComponent(this.lightingColor, alpha),
                    ColorUtils.setAlphaComponent(this.lightingColor, alpha),
                    ColorUtils.setAlphaComponent(Color.BLACK, 130),
                    ColorUtils.setAlphaComponent(this.lightingColor, alpha)
            };

        } catch (IllegalArgumentException ex) {
            return this.defaultColors;
        }
    }


    public PVI_EdgeLightingView(Context context, AnimatorListenerAdapter listenerAdapter, ValueAnimator initAnimator, boolean isTestAnimation) {
        this(context, null, listenerAdapter, initAnimator, isTestAnimation);

    }

    /**
     * The animator must be non-null, and both listeners are added before startLighting starts it
     * so that even the first frame and the end callbacks are delivered.
     */
    public PVI_EdgeLightingView(Context context, AttributeSet attrs, AnimatorListenerAdapter listenerAdapter, ValueAnimator initAnimator, boolean isTestAnimation) {
        super(context, attrs);
        this.context = context;
        appPrefrences = new PVI_AppPrefrences(this.context);
        //initial gradient colors
        this.defaultColors = new int[]{
                Color.YELLOW, // yellow
                Color.GREEN, // green
                Color.BLUE, // blue
                Color.WHITE // white
        };
        gradientPositions = new float[]{
                0.0f,
                0.4f,
                0.8f,
                1.0f
        };
        playMusic = false;
        testMusic = false;
        isComming = false;
        isCommingContact = false;
        this.animator = initAnimator;
        this.listener = listenerAdapter;
        this.paint = new Paint();

        // default orientation until it is read from the configuration
        orientation = 0;

        //initialize the handler bound to the current thread's looper
        handler = new Handler();

        // The cast requires the border resource to be a shape drawable.
        borderDrawable = (GradientDrawable) (getResources().getDrawable(R.drawable.background_border));

        int[] metrics = PVI_ScreenDisplay.getScreenSize(getContext());
        displayMetrics = getResources().getDisplayMetrics();
        orientation = getResources().getConfiguration().orientation;
        // Gives the view the full screen size as its measured size, which onDraw reads, before any
        // layout pass.
        setMeasuredDimension(metrics[0], metrics[1]);

        // add a listener that updates the size of shader
        animator.addUpdateListener(this);

        // add the caller's animation listener
        animator.addListener(listener);

        // set color & anti alias for the paint
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        // set the style as STROKE as we only need the border to be visible
        paint.setStyle(Paint.Style.STROKE);

        // All mode flags were just set to false, so this first start always uses the edge
        // settings.
        startLighting(isTestAnimation);

    }

    /**
     * The music branch does not set time, so the earlier value (0 on the first call) stays. With
     * time 0, applySpeed computes 1 repeat unless testMusic or playMusic replaces it.
     */
    public final void startLighting(boolean isTestAnimation) {
        this.setVisibility(View.VISIBLE);
        if (playMusic || testMusic) {
            lightingColor = PVI_AppPrefrences.key_current_music_color(context);
            secondColor = PVI_AppPrefrences.key_current_music_color_2(context);
            alphaColor = appPrefrences.key_current_music_opacity();
            speed = appPrefrences.key_current_music_speed();
            mixedColor = appPrefrences.key_edge_mix_color_default();
            radius = appPrefrences.key_current_music_round_radius();
            lightingType = appPrefrences.key_current_music_type();
            strokeWidth = lightingType == 1 ? appPrefrences.key_current_music_thick() : 1;
        } else {
            // The contact color comes straight from the preferences, with blue when the key is
            // missing.
            this.lightingColor = isCommingContact ? appPrefrences.preferences.getInt("key_current_edge_contact_color", Color.BLUE) : appPrefrences.key_edge_color1();
            this.secondColor = appPrefrences.key_edge_color2();
            this.alphaColor = appPrefrences.key_current_edge_alpha_color();
            this.speed = PVI_AppPrefrences.key_current_edge_speed(context);
            this.time = appPrefrences.key_current_edge_duration();
            this.mixedColor = appPrefrences.key_edge_mix_color();
            this.radius = appPrefrences.key_edge_radius_round();
            lightingType = appPrefrences.key_current_edge_lighting_type();
            strokeWidth = lightingType == 1 ? appPrefrences.key_current_edge_thick() : 1;

        }
        // Stored radius values are scaled up: a setting of 5 gives a 30 px corner radius, and in
        // onDraw it also gives 30 / 1.5 = 20 shadow rings.
        radius = radius * 6;
        if (isTestAnimation) {
            // Test runs ask for 60 s in total; for example, fire with speed 1500 gives 500 ms
            // cycles and 120 repeats.
            this.setTime(60000);
        } else {
            applySpeed();
        }
        // If applySpeed returned early, the animator starts with whatever duration and repeat
        // count it already had.
        this.animator.start();
    }

    public void setSpeed(int speed) {
        this.speed = speed;
        applySpeed();
    }

    public void setTime(int time) {
        this.time = time;
        applySpeed();
    }

    public void setAlphaColor(int alpha) {
        this.alphaColor = alpha;
        invalidate();
    }

    public void setMixedColor(boolean mixedColor) {
        this.mixedColor = mixedColor;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        invalidate();
    }

    public void setLightingColor(int color) {
        this.lightingColor = color;
        invalidate();
    }

    /**
     * One cycle lasts |base - speed| ms. Example: normal type, speed 700, time 5000 gives duration
     * 300 and repeatCount 5000 / 300 = 16. With speed 1200 the cycle is |1000 - 1200| = 200 ms. A
     * time shorter than one cycle still gives 1 repeat.
     */
    private void applySpeed() {

        Log.i("onDraw", "onDraw: qqbb" + time);
        // the fire type measures speed against 2000, the normal type against 1000
        int duration = Math.abs((lightingType == 1) ? (2000 - speed) : (1000 - speed));
        Log.i("onDraw", "onDraw: absss" + duration);

        // if any of the values are zero, return
        if (speed == 0 || duration == 0 || strokeWidth == 0) {
            return;
        }
        int repeatCount;
        repeatCount = (time / duration) > 0 ? (time / duration) : 1;
        this.animator.setDuration(duration);
        // These mode flags override the count taken from time: -1 repeats forever, and testMusic
        // gets a fixed 5.
        if (playMusic || isComming) {
            repeatCount = -1;
        } else if (testMusic) {
            repeatCount = 5;

        }
        this.animator.setRepeatCount(repeatCount);
        Log.i("onDraw", "onDraw: bb" + repeatCount);
        invalidate();
    }

    @Override
    @SuppressLint({"NewApi"})
    public void onAnimationUpdate(ValueAnimator animation) {
        //lighting type 1 is fire, 0 is normal
        if (this.lightingType == 1) {
            int width = this.getWidth();
            int height = this.getHeight();

            // offset the gradient by the animated value, truncated to three decimals
            float residual = (int) ((Float) animation.getAnimatedValue() * 1000.0f) / 1000.0f;
            // Moves the gradient's start along the diagonal, for example by 540 px on a 1080 px
            // wide view at 0.5. With REPEAT tiling, this makes the color bands appear to travel
            // around the border.
            float scaleX = width * residual;
            float scaleY = height * residual;
            // create colors
            if (mixedColor) {
                gradientColors = buildGradientColors(alphaColor);
            } else {
                Log.i("onDraw", "onDraw: onAnimationUpdate  " + alphaColor);
                gradientColors = buildDarkGradientColors(alphaColor);
            }
            gradient = new LinearGradient(
                    scaleX, scaleY,
                    scaleX + width, scaleY + height,
                    gradientColors, gradientPositions,
                    Shader.TileMode.REPEAT);
        } else {
            // else fraction is 0 to 1

            if (testMusic || playMusic) {
                // The thickness is read from the preferences here, not taken from strokeWidth.
                borderWidth = appPrefrences.key_current_music_thick();
            } else {
                borderWidth = appPrefrences.key_current_edge_thick();
            }
            //generating a hue value b/w 0 to 300 based on fraction
            //this produces smooth transition on color
            int animatedColor;
            if (mixedColor) {
                if (hsv == null) {

                    // init hsv & keep it alpha independent
                    hsv = new float[3];
                }
                // Hue moves from 0 to 300 degrees at full saturation and value; a fraction of 0.5
                // gives hue 150.
                hsv[0] = animation.getAnimatedFraction() * 300;
                hsv[1] = 1;
                hsv[2] = 1;
                animatedColor = Color.HSVToColor(hsv);
            } else {



                // Blends each channel from the lighting color toward the black75 color resource;
                // at fraction 0.25 the result is 75% lighting color and 25% end color.
                int fromColor = lightingColor; // start color
                int toColor = ContextCompat.getColor(context, R.color.black75); // end color
                float fraction= animation.getAnimatedFraction() ;
                float remainingFraction= 1f - fraction ;
                // blend the new color with the intended color
                int r = (int) (Color.red(fromColor) * remainingFraction + Color.red(toColor) * fraction);
                int g = (int) (Color.green(fromColor) * remainingFraction + Color.green(toColor) * fraction);
                int b = (int) (Color.blue(fromColor) * remainingFraction + Color.blue(toColor) * fraction);
                // Color.rgb returns an opaque color, and the user's alpha is applied afterwards by
                // withAlpha.
                animatedColor = Color.rgb(r, g, b);

            }
            // If the alpha is out of range, withAlpha keeps the color unchanged instead of
            // throwing.
            borderDrawable.setStroke(borderWidth, withAlpha(animatedColor, alphaColor));
            borderDrawable.setShape(GradientDrawable.RECTANGLE);
            // The same drawable is set again on every frame so that the new stroke is shown.
            this.setBackground(borderDrawable);

        }

        // refresh the view
        invalidate();
    }

    /**
     * Returns the color with its alpha replaced, or the color unchanged when setAlphaComponent
     * rejects the alpha.
     */
    private static int withAlpha(int color, int alpha) {
        try {
            return ColorUtils.setAlphaComponent(color, alpha);
        } catch (IllegalArgumentException ignored) {
            return color;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    public void onDetachedFromWindow() {
        if (this.animator != null) {
            // a view removed by the service ends its lighting without reporting to the service again
            this.animator.removeListener(listener);
            // cancel() sends cancel and end callbacks to the listeners that remain, which is why
            // the caller's listener is removed first.
            this.animator.cancel();
            this.setVisibility(View.GONE);
        }
        super.onDetachedFromWindow();
    }



    /**
     * Only the fire type sets a stroke width and shader here. For other types the paint keeps its
     * black STROKE setup with width 0, which draws hairlines, and the colored border comes from
     * the background drawable.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i("onDraw", "onDraw: edge");

        //lighting type 1 is fire, 0 is normal
        if (this.lightingType == 1) {
            // fire animation
            this.paint.setStrokeWidth(strokeWidth * 1.5f);
            // set gradient as our shader
            this.paint.setShader(gradient);
        }

        // draw a round rectangle with a specific radius
        RectF src = new RectF();
        src.set(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
        canvas.drawRoundRect(src, radius, radius, this.paint);

        // In case of fire animation, restore the plain stroke for the shadow borders
        if (this.lightingType == 1) {
            // The rings below use the plain black paint at the normal thickness.
            paint.setStrokeWidth(strokeWidth);
            this.paint.setShader(null);
        }

        // also draw the dull shadow border around the bright one
        float diff = strokeWidth / 2.0f;
        int shadowCount = (int) (radius / 1.5f);
        for (int i = 1; i < shadowCount; i++) {
            float offset = i * diff;
            src.set(-offset, -offset, this.getMeasuredWidth() + offset, this.getMeasuredHeight() + offset);
            canvas.drawRoundRect(src, radius, radius, paint);
        }

    }
}
