/*
 * Runs a foreground service that draws two full-screen overlay windows above other apps: a
 * short-lived edge-lighting view for calls and notifications, and a lasting rounded-corner layer.
 * Each request arrives as an intent action in onStartCommand, which reads the current settings
 * from PVI_AppPrefrences and then adds, restarts, restyles or removes the matching overlay. Both
 * windows are sized to the real screen and, when the navigation bar sits on the side at 270°
 * rotation, shifted right by its height; onConfigurationChanged reapplies that layout.
 * edgeLightingViewAdded and the nullable roundedCornerLayout record which windows are attached,
 * and stopService ends the service only when both features are switched off.
 */
package com.syberio.fireborderlighting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;

public class PVI_GalaxyLightingService extends Service {

    NotificationCompat.Builder notificationBuilder;
    Notification notification;
    /**
     * The channel and notification id are shared by startForeground, onDestroy and stopService, so
     * the notification that is posted is the one that gets cancelled.
     */
    String CHANNEL_ID = "my_channel";
    int NOTIFICATION_ID = 999;
    NotificationManager mNotificationManager;
    PVI_EdgeLightingView edgeLightingView;
    WindowManager wm;
    LayoutInflater layoutInflater;
    /**
     * Handed to each new PVI_EdgeLightingView; onStartCommand replaces it on every command, so a
     * view added later gets the newer animator.
     */
    ValueAnimator valueAnimator;
    /**
     * Shared by the rounded-corner layer only: createRoundedCornerLayoutParams stores its result
     * here, and updateRoundedCornerLayout resizes and reuses it.
     */
    WindowManager.LayoutParams layoutParams;
    int REQUESTCODE = 101;
    private Context context;

    PVI_AppPrefrences appPrefrences;
    PVI_RoundedCornerLayout roundedCornerLayout;
    private final String logTag = this.getClass().getSimpleName();

    /*
     * Edge Lighting View
     * */
    AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.1f);
    /**
     * When an edge view's animation ends, the fade is started and the window is detached in the
     * same call, so the next lighting event builds a fresh view through addEdgeLightingView.
     */
    private final AnimatorListenerAdapter edgeAnimationListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (alphaAnimation != null && edgeLightingView != null) {
                edgeLightingView.startAnimation(alphaAnimation);
            }
            removeEdgeLightingView();
            super.onAnimationEnd(animation);
        }

    };
    /**
     * Set to true only after wm.addView succeeds; it decides whether setEdgeLightingView restarts
     * the existing view or adds a new one, and it guards removal.
     */
    boolean edgeLightingViewAdded = false;
    CharSequence name = "Channel name";

    @Override
    public void onCreate() {
        super.onCreate();

        this.context = this;

        appPrefrences = new PVI_AppPrefrences(context);

        wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The animator runs from 0 to 1; the fade takes alpha from 1 to 0.1 over 300 ms after a 50
        // ms delay, and fillAfter keeps the faded alpha once it ends.
        valueAnimator = ValueAnimator.ofFloat(0, 1);
        alphaAnimation.setDuration(300);
        alphaAnimation.setStartOffset(50);
        alphaAnimation.setFillAfter(true);

        // On API 26 and above the service promotes itself to the foreground with an ongoing
        // notification on a minimum-importance channel; below that it runs as a plain started
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_MIN);

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);

            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_launcher_background)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            Log.i("onCreate", "onCreate: sssss");

            startForeground(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeats the onCreate setup on every command, so the window manager, the preferences
        // object and a fresh animator are in place before the action is handled.
        this.context = this;

        appPrefrences = new PVI_AppPrefrences(context);

        wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        valueAnimator = ValueAnimator.ofFloat(0, 1);
        alphaAnimation.setDuration(300);
        alphaAnimation.setStartOffset(50);
        alphaAnimation.setFillAfter(true);

        Log.i("onStartCommand", "onStartCommand: ");
        if (intent != null) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_IN_COMING_CALL":
                    // When the extra is false (not ringing), the current view is detached first,
                    // so setEdgeLightingView adds a new one; when it is true and a view is
                    // attached, that view is restarted in call mode.
                    if (!intent.getBooleanExtra("ACTION_IN_COMING_CALL", false)) {
                        removeEdgeLightingView();
                    }
                    setEdgeLightingView(true);
                    break;
                case "ACTION_IN_COMING_NOTIFICATION": //removing edgeLightingView after lock
                    // Detaching first when the lock screen opens makes the new window take layout
                    // params built for the current lock state, because
                    // createEdgeLightingLayoutParams checks isLockScreen below API 26.
                    if (intent.getBooleanExtra("LOCK_SCREEN_OPEN", false)) {
                        removeEdgeLightingView();
                    }
                    setEdgeLightingView(true);
                    break;
                case "ACTION_CHANGE_EDGE_TOOLS":
                    // With the edge switch on, the view is shown or restarted in notification
                    // mode; with it off, the view is detached and the service tries to stop.
                    if (appPrefrences.edge_switch_enable()) {
                        setEdgeLightingView(false);
                    } else {
                        removeEdgeLightingView();
                        stopService();
                    }
                    break;
                case "ACTION_SET_ROUNDED_VIEW":


                    Log.i("roundedCornerLayout", "onStartCommand: " + appPrefrences.round_corner_switch_enable());
                    // Off removes the layer and tries to stop the service; on rebuilds the layer
                    // from the current radius, color and opacity settings.
                    if (!appPrefrences.round_corner_switch_enable()) {
                        removeRoundedCornerLayout();
                        stopService();
                    } else {
                        initAfterCapturedLayout();
                    }
                    break;
                case "ACTION_SET_ROUNDED_RADIOUS":


                    Log.i("roundedCornerLayout", "onStartCommand: " + appPrefrences.round_corner_switch_enable());
                    // The radius, opacity and color actions change only a layer that is already
                    // attached; with none attached they do nothing until ACTION_SET_ROUNDED_VIEW
                    // creates one.
                    if (appPrefrences.round_corner_switch_enable() && roundedCornerLayout != null) {
                        roundedCornerLayout.setCornerRadius(appPrefrences.key_radius_round());
                        updateRoundedCornerLayout();
                    }

                    break;

                case "ACTION_SET_ROUNDED_OPECITY":


                    if (appPrefrences.round_corner_switch_enable() && roundedCornerLayout != null) {
                        roundedCornerLayout.setOpacity(appPrefrences.key_opacity_round());
                        updateRoundedCornerLayout();
                    }

                    break;


                case "ACTION_SET_ROUNDED_COLOR_OPECITY":


                    if (appPrefrences.round_corner_switch_enable() && roundedCornerLayout != null) {
                        // Gives the layer a color background when it has none, so getBackground()
                        // is not null when its alpha (Drawable range 0 to 255) is set.
                        if (roundedCornerLayout.getBackground() == null)
                            roundedCornerLayout.setBackgroundColor(appPrefrences.key_color_screen_round());


                        roundedCornerLayout.getBackground().setAlpha(appPrefrences.key_opacity_screen_round());
                        updateRoundedCornerLayout();
                    }

                    break;


                case "ACTION_SET_ROUNDED_COLOR1":


                    if (appPrefrences.round_corner_switch_enable() && roundedCornerLayout != null) {
                        roundedCornerLayout.setColor(appPrefrences.key_color_round());
                        updateRoundedCornerLayout();
                    }

                    break;

                case "ACTION_SET_ROUNDED_COLOR2":


                    // Unlike ACTION_SET_ROUNDED_COLOR_OPECITY, this case acts only when a
                    // background already exists and does not create one.
                    if (appPrefrences.round_corner_switch_enable() && roundedCornerLayout != null && roundedCornerLayout.getBackground() != null) {

                        roundedCornerLayout.setBackgroundColor(appPrefrences.key_color_screen_round());
                        roundedCornerLayout.getBackground().setAlpha(appPrefrences.key_opacity_screen_round());
                        updateRoundedCornerLayout();
                    }

                    break;

                default:
                    // an action known only by its hash code: re-adds the edge lighting view
                    if (action.hashCode() == 2055532950 && appPrefrences.edge_switch_enable()) {
                        removeEdgeLightingView();
                        Log.e("ffff", "removeEdgeLighting fail " + edgeLightingViewAdded);
                        // The re-add is posted 100 ms later through a Handler on the thread
                        // running onStartCommand, the main thread for a Service, and then adds a
                        // new view in notification mode.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setEdgeLightingView(false);
                            }
                        }, 100);
                    }
                    break;

            }

        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // Detaches both overlays before cancelling the notification and leaving the foreground
        // state on API 26 and above.
        super.onDestroy();
        removeEdgeLightingView();
        removeRoundedCornerLayout();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            mNotificationManager.cancel(NOTIFICATION_ID);
            stopForeground(true);
        }
    }

    /**
     * Stops only on API 26 and above and only when both the rounded-corner and edge switches are
     * off; otherwise the service keeps running.
     */
    private void stopService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!appPrefrences.round_corner_switch_enable() && !appPrefrences.edge_switch_enable()) {
                if (mNotificationManager == null) {
                    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                }
                // STOP_FOREGROUND_DETACH leaves the notification posted after leaving the
                // foreground, which is why it is cancelled by id next.
                stopForeground(Service.STOP_FOREGROUND_DETACH);

                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (null != manager)
                    manager.cancel(NOTIFICATION_ID);


                stopSelf();
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateRoundedCornerLayout();


        // Rotation swaps the real screen size, for example 1080x2340 in portrait becomes
        // 2340x1080, so fresh params are built with the new size and side-bar offset.
        int[] arrScreen = getScreenSize(context);
        if (edgeLightingViewAdded && edgeLightingView != null && wm != null) {

            WindowManager.LayoutParams layoutParams = createEdgeLightingLayoutParams();
            layoutParams.width = arrScreen[0];
            layoutParams.height = arrScreen[1];
            if (isNavigationBarOnSide(context)) {
                layoutParams.x = getNavigationBarHeight(context);
            } else {
                layoutParams.x = 0;
            }

            wm.updateViewLayout(edgeLightingView, layoutParams);
        }

    }

    /**
     * Invalidates so the layer redraws with any new radius, color or opacity, then pushes size and
     * offset; the first call builds the shared params instead of resizing them.
     */
    private void updateRoundedCornerLayout() {
        if (roundedCornerLayout != null && wm != null) {
            roundedCornerLayout.invalidate();

            if (layoutParams == null)
                layoutParams = createRoundedCornerLayoutParams();
            else {

                int[] arrScreen = getScreenSize(context);
                layoutParams.width = arrScreen[0];
                layoutParams.height = arrScreen[1];
                if (isNavigationBarOnSide(context)) {
                    layoutParams.x = getNavigationBarHeight(context);
                } else {
                    layoutParams.x = 0;
                }
            }
            wm.updateViewLayout(roundedCornerLayout, layoutParams);
        }

    }

    /**
     * Detaches any existing layer first so two rounded-corner windows are never stacked, then adds
     * one built from the stored radius, color and opacity.
     */
    private void initAfterCapturedLayout() {
        if (wm != null && context != null) {

            Log.e("ffff", "initAfterCapturedLayout: ");
            removeRoundedCornerLayout();
            roundedCornerLayout =
                    new PVI_RoundedCornerLayout(context, appPrefrences.key_radius_round(), appPrefrences.key_color_round(), appPrefrences.key_opacity_round());

            wm.addView(roundedCornerLayout, createRoundedCornerLayoutParams());
        }
    }

    /**
     * Restarts the attached view in the requested mode, or creates and attaches a new one when
     * none is attached.
     */
    private void setEdgeLightingView(boolean isCall) {
        if (edgeLightingViewAdded) {
            edgeLightingView.startLighting(isCall);
        } else {
            Log.e("callll", "callll");
            addEdgeLightingView(isCall);
        }
    }


    private boolean checkDrawOverlay() {
        boolean drawOverLay = true;
        // Below API 23 the overlay permission is granted at install, so the check is true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawOverLay = Settings.canDrawOverlays(context);
        }
        return drawOverLay;
    }


    /**
     * The view gets the shared listener, so its end of animation triggers removal; if addView
     * throws, the error is logged and the flag stays false, so the next event tries again.
     */
    private void addEdgeLightingView(boolean isCall) {
        if (wm != null && context != null) {
            Log.i("onConfigurationChanged", "setEdgeLightingView: ");
            edgeLightingView = new PVI_EdgeLightingView(this.context
                    , edgeAnimationListener, valueAnimator, isCall);
            try {
                wm.addView(edgeLightingView, createEdgeLightingLayoutParams());
                edgeLightingViewAdded = true;

            } catch (Exception ex) {
                edgeLightingViewAdded = false;
                Log.e(logTag, "addEdgeLighting fail " + ex.toString());
            }
        }
    }

    /**
     * Remove Edge-lighting view from window
     */
    private void removeEdgeLightingView() {
        // The view is hidden and its reference dropped only after removeView succeeds; on failure
        // the flag stays true so a later call can retry.
        if (edgeLightingViewAdded && edgeLightingView != null && wm != null) {
            try {
                wm.removeView(edgeLightingView);
                edgeLightingView.setVisibility(View.GONE);
                edgeLightingView = null;
                edgeLightingViewAdded = false;
            } catch (Exception ex) {
                edgeLightingViewAdded = true;
                ex.printStackTrace();
            }
        }
    }

    private void removeRoundedCornerLayout() {
        Log.e("removeEdgeLighting", "removeEdgeLighting fail " + roundedCornerLayout);
        if (roundedCornerLayout != null && wm != null) {
            try {
                // The field is cleared only when removal succeeds, so a failed removal leaves it
                // set.
                wm.removeView(roundedCornerLayout);
                roundedCornerLayout = null;
            } catch (Exception ex) {
                Log.e(logTag, "removeEdgeLighting fail " + ex.toString());
            }
        }
    }

    private WindowManager.LayoutParams createRoundedCornerLayoutParams() {
        // Not touchable and not focusable, so touches and key input pass through to the apps
        // underneath; the result is also stored in the shared layoutParams field.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x an offset from the left edge, which is how the side navigation
        // bar height shifts the window.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        if (isNavigationBarOnSide(context)) {
            layoutParams.x = getNavigationBarHeight(context);
        }
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for windows over other apps, so it
        // replaces TYPE_SYSTEM_OVERLAY; the explicit pixel size then replaces MATCH_PARENT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        int[] arrScreen = getScreenSize(context);
        layoutParams.width = arrScreen[0];
        layoutParams.height = arrScreen[1];

        return layoutParams;
    }


    private WindowManager.LayoutParams createEdgeLightingLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        if (isNavigationBarOnSide(context)) {
            layoutParams.x = getNavigationBarHeight(context);
        }
        // Below API 26, while the keyguard is in restricted input mode, the window type becomes
        // TYPE_SYSTEM_ERROR instead of TYPE_SYSTEM_OVERLAY.
        if (isPackageInstalled(context.getPackageName(), context) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O && isLockScreen(context)) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        int[] arrScreen = getScreenSize(context);
        layoutParams.width = arrScreen[0];
        layoutParams.height = arrScreen[1];
        return layoutParams;
    }

    /**
     * getPackageInfo throws when the package is absent; any exception is reported as not
     * installed.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True while the keyguard restricts input, that is while the lock screen is showing.
     */
    public static boolean isLockScreen(Context context) {
        KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * Returns {width, height} in pixels: from API 17 the real size including system bars, from API
     * 13 the size without system decorations, and before that the deprecated getters.
     */
    public static int[] getScreenSize(Context context) {
        int[] arrScreen = new int[2];
        int width, height;
        WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
                width = size.x;
                height = size.y;
            } else {
                display.getSize(size);
                width = size.x;
                height = size.y;
            }
        } else {
            width = display.getWidth();  // deprecated
            height = display.getHeight();  // deprecated
        }
        arrScreen[0] = width;
        arrScreen[1] = height;

        return arrScreen;
    }

    /**
     * The bar counts as on the side only when the device shows a navigation bar, the API is above
     * 24 and the display is rotated 270°.
     */
    public static boolean isNavigationBarOnSide(Context context) {

        return hasNavigationBar(context.getResources()) &&
                Build.VERSION.SDK_INT > Build.VERSION_CODES.N
                && ((WindowManager) (context.getSystemService(WINDOW_SERVICE))).getDefaultDisplay().getRotation() == Surface.ROTATION_270;
    }

    /**
     * Reads the framework dimension in pixels, for example 48dp at density 3 gives 144; it returns
     * 0 when the resource is missing or no navigation bar is shown.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && hasNavigationBar(resources)) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Reads the framework boolean; false when the resource is not found.
     */
    private static boolean hasNavigationBar(Resources resources) {
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");

        return resourceId > 0 && resources.getBoolean(resourceId);
    }

}
