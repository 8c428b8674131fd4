/*
 * Drives the lighting settings page end to end under Robolectric. Controls are changed through the
 * real activity, and the service starts the app queued are replayed into one
 * PVI_GalaxyLightingService. The overlays that service adds to the window manager are then
 * inspected and drawn to bitmaps. Other cases feed the notification listener, manifest broadcast
 * receivers and the package database directly. startedServices drains the queue of started
 * intents, so openLighting and deliver each see only starts made after the previous drain. service
 * and startId persist across deliver calls within one test.
 */
package com.syberio.fireborderlighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PVI_LightingTest {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created from the first delivered intent and then reused, so every later start reaches the
     * same service instance.
     */
    ServiceController<PVI_GalaxyLightingService> service;
    /**
     * Grows with each delivered start, so every startCommand gets a new id.
     */
    int startId;

    @Before
    public void frameByFrame() {
        // With the choreographer paused, animation frames advance only when the looper clock is
        // moved, for example by idleFor. This makes durations and overlay removal checkable.
        ShadowChoreographer.setPaused(true); // animations advance only with the clock
    }

    PVI_LightingActivity openLighting() {
        // Reaches the page by tapping the start screen's notificationedge button, which also
        // covers that navigation. The drain afterwards drops any service starts caused by opening
        // the page.
        Intent intent = PVI_StartActivityTest.click(PVI_StartActivityTest.openStartScreen(), R.id.notificationedge);
        PVI_LightingActivity activity = Robolectric.buildActivity(PVI_LightingActivity.class, intent).setup().get();
        startedServices();
        return activity;
    }

    /** The services started since the last call. */
    List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        // Each getNextStartedService call removes the intent it returns, so an immediate second
        // call returns an empty list.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    /** Runs the lighting service on what the app started since the last call; returns the last action. */
    String deliver() {
        String action = null;
        for (Intent intent : startedServices()) {
            // Every start must target the lighting service.
            assertEquals(PVI_GalaxyLightingService.class.getName(), intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(PVI_GalaxyLightingService.class, intent).create();
            }
            // Intents run in the order they were started. The returned action comes from the last
            // one, or is null when nothing was started.
            service.withIntent(intent).startCommand(0, ++startId);
            action = intent.getAction();
        }
        // Advancing the clock 200 ms lets work the service posted, such as adding or removing
        // overlays, run before the caller inspects them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return action;
    }

    List<View> overlays(Class<?> type) {
        List<View> found = new ArrayList<>();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Walks the views currently added through the window manager, keeping only those of the
        // given class.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) {
                found.add(view);
            }
        }
        return found;
    }

    static Bitmap drawn(View view) {
        // The view must already be laid out, since createBitmap throws for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int saved = canvas.save();
        view.draw(canvas);
        canvas.restoreToCount(saved); // as the window's parent does after drawing a view
        return bitmap;
    }

    /** Delivers a system broadcast to the receivers that the manifest declares for it. */
    void broadcast(Intent intent) throws Exception {
        // Each receiver class the manifest declares for the intent is built by reflection through
        // its no-argument constructor and called directly, a new instance per broadcast.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
    }

    /**
     * setChecked calls the activity's listener only when the checked state actually changes.
     */
    static void toggle(PVI_LightingActivity activity, int id, boolean on) {
        ((ToggleButton) activity.findViewById(id)).setChecked(on);
    }

    @Test
    public void edgeLightingOnShowsTheSavedLightingUntilItEndsAndOffStopsTheService() {
        PVI_LightingActivity activity = openLighting();
        // Hue 240 stores pure blue. With the speed at 1000 and the duration at 3000, the test
        // expects a 1000 ms animation repeated 3 times.
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarEdgeColor1, 240);
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarEdgeOpacity, 255);
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarEdgeThick, 10);
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarEdgeRadius, 0);
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarEdgeSpeed, 1000);
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarEdgeDuration, 3000);
        toggle(activity, R.id.switchEdge, true);
        // Any seek that changed a value also queued an ACTION_CHANGE_EDGE_TOOLS start. The switch
        // sends the same action last, and deliver runs them all in order.
        assertEquals(PVI_AppConstant.ACTION_CHANGE_EDGE_TOOLS, deliver());

        PVI_EdgeLightingView edge = (PVI_EdgeLightingView) overlays(PVI_EdgeLightingView.class).get(0);
        assertEquals(1000, edge.animator.getDuration());
        assertEquals(3, edge.animator.getRepeatCount());
        assertEquals(10f, edge.strokeWidth, 0f);
        // With radius 0 and a 10-pixel stroke, pixel (1,1) lies on the border and must be blue
        // only.
        int edgeColor = drawn(edge).getPixel(1, 1);
        assertTrue(Color.red(edgeColor) == 0 && Color.green(edgeColor) == 0 && Color.blue(edgeColor) > 0);

        // Five seconds is past the 3000 ms lighting time, after which the overlay must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(overlays(PVI_EdgeLightingView.class).isEmpty());

        // Changing a setting while edge lighting is still on shows the overlay again.
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarEdgeDuration, 9000);
        deliver();
        assertEquals(1, overlays(PVI_EdgeLightingView.class).size());
        toggle(activity, R.id.switchEdge, false);
        deliver();
        assertTrue(overlays(PVI_EdgeLightingView.class).isEmpty());
        // Rounded corners were never turned on, so turning edge lighting off makes the service
        // stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void lightingTypeRemakesTheOverlayWithTheOtherDrawing() {
        PVI_LightingActivity activity = openLighting();
        // The fire switch starts checked here; that is why setting it false fires its listener and
        // sends ACTION_CHANGE_EDGE_TYPE.
        toggle(activity, R.id.switchEdge, true);
        deliver();
        View fire = overlays(PVI_EdgeLightingView.class).get(0);
        Bitmap fireDrawing = drawn(fire);

        toggle(activity, R.id.switchFire, false);
        assertEquals(PVI_AppConstant.ACTION_CHANGE_EDGE_TYPE, deliver());
        // The extra 100 ms lets the replacement overlay be added. Exactly one must remain, and it
        // must be a new instance that draws something different.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View normal = overlays(PVI_EdgeLightingView.class).get(0);
        assertNotSame(fire, normal);
        assertEquals(1, overlays(PVI_EdgeLightingView.class).size());
        assertFalse(fireDrawing.sameAs(drawn(normal)));
    }

    @Test
    public void roundedCornersFollowTheirControlsLive() {
        PVI_LightingActivity activity = openLighting();
        toggle(activity, R.id.switchRounded, true);
        assertEquals(PVI_AppConstant.ACTION_SET_ROUNDED_VIEW, deliver());
        View corners = overlays(PVI_RoundedCornerLayout.class).get(0);

        // Hue 120 stores green for the corners and hue 240 blue for the screen tint, both at full
        // opacity.
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarRoundRadius, 20);
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarRoundColor, 120);
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarRoundOpacity, 255);
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarScreenOpacity, 255);
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarScreenColor, 240);
        deliver();
        Bitmap drawing = drawn(corners);
        assertEquals(Color.GREEN, drawing.getPixel(30, 30)); // outside a corner of radius 20
        assertEquals(Color.BLUE, drawing.getPixel(corners.getWidth() / 2, corners.getHeight() / 2));

        // With the corner opacity at 0, a pixel in the corner shows the blue screen tint instead.
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarRoundOpacity, 0);
        deliver();
        assertEquals(Color.BLUE, drawn(corners).getPixel(2, 2));

        toggle(activity, R.id.switchRounded, false);
        deliver();
        assertTrue(overlays(PVI_RoundedCornerLayout.class).isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void serviceStopsOnlyWhenBothFeaturesAreOff() {
        PVI_LightingActivity activity = openLighting();
        // All three starts are delivered together. Rounded corners stay on, so the service keeps
        // running with its corner overlay after edge lighting goes off.
        toggle(activity, R.id.switchRounded, true);
        toggle(activity, R.id.switchEdge, true);
        toggle(activity, R.id.switchEdge, false);
        deliver();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, overlays(PVI_RoundedCornerLayout.class).size());
    }

    @Test
    public void roundedCornerUpdatesDoNothingWhileTheFeatureIsOff() {
        PVI_LightingActivity activity = openLighting();
        // Seeks made while rounded corners are off still save their values and send their actions,
        // the last being the screen colour's, but no overlay appears.
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarRoundRadius, 30);
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarScreenOpacity, 100);
        PVI_MainSettingsActivityTest.seek(activity, R.id.seekBarScreenColor, 100);
        assertEquals(PVI_AppConstant.ACTION_SET_ROUNDED_COLOR2, deliver());
        assertTrue(overlays(PVI_RoundedCornerLayout.class).isEmpty());
        assertEquals(30, new PVI_AppPrefrences(app).key_radius_round());
    }

    @Test
    public void postedNotificationLightsTheEdgeOnlyWhenNotificationLightingIsOn() {
        PVI_LightingActivity activity = openLighting();
        PVI_NotificationServices listener = Robolectric.setupService(PVI_NotificationServices.class);
        StatusBarNotification sbn = new StatusBarNotification("other.app", "other.app", 1, null, Process.myUid(), 0,
                new Notification(), Process.myUserHandle(), null, 0);

        // With notification lighting off, a posted notification starts no service.
        listener.onNotificationPosted(sbn);
        assertTrue(startedServices().isEmpty());

        toggle(activity, R.id.switchNotification, true);
        // Notification access is not granted here, so switching on also opens the listener
        // settings screen.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        listener.onNotificationPosted(sbn);
        // Once the switch is on, the same notification starts the service with the incoming
        // notification action and shows one edge overlay.
        assertEquals(PVI_AppConstant.ACTION_IN_COMING_NOTIFICATION, deliver());
        assertEquals(1, overlays(PVI_EdgeLightingView.class).size());

        assertEquals(1, Collections.frequency(PVI_NotificationServices.statusBarNotifications, sbn)); // posted again: kept once
        listener.onNotificationRemoved(sbn);
        // Removal drops it from the listener's static list.
        assertFalse(PVI_NotificationServices.statusBarNotifications.contains(sbn));
    }

    @Test
    public void phoneStateOrBootLightsTheEdgeOnlyWhenCallLightingIsOn() throws Exception {
        PVI_LightingActivity activity = openLighting();
        // With call lighting off, a phone-state broadcast starts nothing.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertTrue(startedServices().isEmpty());

        toggle(activity, R.id.switchCall, true);
        // With it on, both a phone-state change and boot completion start the service with the
        // incoming call action, and the second does not add another overlay.
        for (String action : new String[]{TelephonyManager.ACTION_PHONE_STATE_CHANGED, Intent.ACTION_BOOT_COMPLETED}) {
            broadcast(new Intent(action));
            assertEquals(PVI_AppConstant.ACTION_IN_COMING_CALL, deliver());
            assertEquals(1, overlays(PVI_EdgeLightingView.class).size());
        }
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // A ringing state is flagged on the started intent by a boolean extra keyed by
        // ACTION_IN_COMING_CALL. This start is only inspected, not delivered.
        assertTrue(startedServices().get(0).getBooleanExtra(PVI_AppConstant.ACTION_IN_COMING_CALL, false));
    }

    @Test
    public void installedAppsWithALauncherAreListedAndRemovedOnesDropped() throws Exception {
        // Installs another app with an icon and a launcher activity, so the add receiver has
        // something to list.
        PackageInfo info = new PackageInfo();
        info.packageName = "other.app";
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setApplicationIcon("other.app", new ColorDrawable());
        ComponentName main = new ComponentName("other.app", "other.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        PVI_DatabaseHelper db = new PVI_DatabaseHelper(app);

        // An add broadcast for this app itself is sent too, to check that it is never stored,
        // while the other app is stored with status 1.
        for (String pkg : new String[]{"other.app", app.getPackageName()}) {
            broadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        }
        assertEquals(1, db.findPackage("other.app").status);
        assertNull(db.findPackage(app.getPackageName()));

        db.updatePackage(0, db.findId("other.app")); // an update keeps the row and its setting
        // A replace arrives as a removal followed by an add, both carrying EXTRA_REPLACING; the
        // row and its status 0 survive.
        for (String action : new String[]{Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
            broadcast(new Intent(action, Uri.parse("package:other.app")).putExtra(Intent.EXTRA_REPLACING, true));
        }
        assertEquals(0, db.findPackage("other.app").status);

        PVI_PackagesModel gone = new PVI_PackagesModel(0, "A removed app", "gone.app", null, 1); // uninstalled meanwhile
        db.insertPackage(gone);
        // After a row for an app that is not installed is inserted, the list still starts with the
        // installed app.
        assertEquals("other.app", db.packagesModelList().get(0).packageName);

        // A removal without EXTRA_REPLACING deletes the row.
        broadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:other.app")));
        assertNull(db.findPackage("other.app"));
    }
}
