/*
 * Checks the start screen's buttons by reading the intents they start from Robolectric's activity
 * shadow, without launching the targets. Opening the screen requests the storage permission and
 * starts system settings screens, so openStartScreen drains those queued intents first. After
 * that, click returns just the intent one button started. The settings and theme test classes
 * reuse both helpers to reach their own screens.
 */
package com.syberio.fireborderlighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PVI_StartActivityTest {

    static PVI_StartActivity openStartScreen() {
        PVI_StartActivity activity = Robolectric.buildActivity(PVI_StartActivity.class).setup().get();
        // getNextStartedActivity removes the intent it returns, so looping until null empties what
        // the activity queued during setup. Without this, click would return one of those system
        // screens instead of the button's intent.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the system screens asked for at start
        }
        return activity;
    }

    /**
     * Returns null if the click started no activity.
     */
    static Intent click(PVI_StartActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openingTheAppAsksForPermissionsAndSystemScreens() {
        PVI_StartActivity activity = Robolectric.buildActivity(PVI_StartActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // The overlay permission screen is started for a result, with this package as its data.
        ShadowActivity.IntentForResult overlay = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), overlay.intent.getDataString());
        // Discards the next started intent without checking it, so the one after it must be the
        // notification listener settings screen.
        shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void shareOpensAChooserWithTheStoreLink() {
        Intent chooser = click(openStartScreen(), R.id.btn_shareapp);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("See Fire Border Lighting from -  https://play.google.com/store/apps/details?id=com.syberio.fireborderlighting",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreAppsOpensTheLink() {
        Intent intent = click(openStartScreen(), R.id.btn_moreapp);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/apps", intent.getDataString());
    }

    @Test
    public void rateUsOpensTheStoreOrElseTheWebPage() {
        PVI_StartActivity activity = openStartScreen();
        assertEquals("market://details?id=com.syberio.fireborderlighting", click(activity, R.id.btn_rateus).getDataString());

        String web = "http://play.google.com/store/apps/details?id=com.syberio.fireborderlighting";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A browser resolves the web URI, and checkActivities makes starting an intent that
        // nothing resolves throw. The store URI, which nothing resolves here, therefore fails, and
        // the second click must fall back to the web address.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(web, click(activity, R.id.btn_rateus).getDataString());
    }

    @Test
    public void privacyPolicyShowsThePrivacyLink() {
        Intent intent = click(openStartScreen(), R.id.btn_privacypolicy);
        assertEquals(PVI_Priv_policy.class.getName(), intent.getComponent().getClassName());
        PVI_Priv_policy policy = Robolectric.buildActivity(PVI_Priv_policy.class, intent).setup().get();
        WebView webView = policy.findViewById(R.id.webView);
        // The policy screen loads its address into the WebView, and the shadow records the last
        // URL loaded.
        assertEquals("https://example.com/privacy", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void setWallpaperOpensThePickerForTheBorderWallpaper() {
        Intent intent = click(openStartScreen(), R.id.btn_setwallpaper);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        // The picker is preselected to the border wallpaper service through this extra.
        ComponentName wallpaper = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(PVI_BorderlightWallpaperService.class.getName(), wallpaper.getClassName());
    }
}
