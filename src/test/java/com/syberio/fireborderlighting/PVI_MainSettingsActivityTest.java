/*
 * Drives the main settings screen and its notch and image sub-screens under Robolectric, then
 * checks what they write to the app's shared preferences, which the prefs field reads directly.
 * Each test reaches a screen the way a user would: openSettings clicks the start screen's button
 * and launches the settings activity from the intent that click started, and openFrom does the
 * same one level deeper. The copy and import tests pass settings text through the emulated
 * clipboard and PVI_SettingsSerializer. They cover the bracketed text that copy produces, a
 * prefixed Base64 form of a Java-serialized HashMap, and text that must be refused.
 */
package com.syberio.fireborderlighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PVI_MainSettingsActivityTest {

    /**
     * This is the file the activities write, opened by name. The size check in
     * importRefusesTextWithoutSettingsAndBadPayloads relies on it holding only what that test
     * wrote.
     */
    final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.syberio.fireborderlighting", Context.MODE_PRIVATE);

    /**
     * The settings activity gets the exact intent the start screen builds. setup() runs it through
     * create, start and resume, so its listeners are attached before a test touches any view.
     */
    static PVI_MainSettingsActivity openSettings() {
        Intent intent = PVI_StartActivityTest.click(PVI_StartActivityTest.openStartScreen(), R.id.startedgebtn);
        return Robolectric.buildActivity(PVI_MainSettingsActivity.class, intent).setup().get();
    }

    /**
     * Setting progress from code still calls the bar's change listener, and the tests rely on that
     * listener to store the value, so a preference can be asserted right after this call.
     */
    static void seek(Activity activity, int id, int progress) {
        ((SeekBar) activity.findViewById(id)).setProgress(progress);
    }

    /**
     * If the click started nothing, the intent is null and the assertion line throws a
     * NullPointerException. If it started a different class, the test fails before anything is
     * launched.
     */
    static <T extends Activity> T openFrom(Activity activity, int id, Class<T> screen) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Replaces the primary clip of the test application's clipboard, which is what the import
     * button reads.
     */
    void putOnClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Reads the first item of the primary clip. It throws when nothing was copied, so a copy
     * button that does nothing shows up as a test error.
     */
    String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void seekBarsAndNotchSwitchSaveAndBackReturnsToStart() {
        PVI_MainSettingsActivity activity = openSettings();
        // Each bar stores its progress unchanged under one key. For example, seekBarSpeed at 7
        // gives cyclespeed 7 in the assertions below, with no scaling.
        seek(activity, R.id.seekBarSpeed, 7);
        seek(activity, R.id.seekBarBorderSize, 12);
        seek(activity, R.id.seekBarBorderSizeLockscreen, 5);
        seek(activity, R.id.seekBarRadiusTop, 40);
        seek(activity, R.id.seekBarRadiusBottom, 30);
        ((ToggleButton) activity.findViewById(R.id.switchNotch)).setChecked(true);

        assertEquals(7, prefs.getInt("cyclespeed", 0));
        assertEquals(12, prefs.getInt("bordersize", 0));
        assertEquals(5, prefs.getInt("bordersizelockscreen", 0));
        assertEquals(40, prefs.getInt("radiustop", 0));
        assertEquals(30, prefs.getInt("radiusbottom", 0));
        assertTrue(prefs.getBoolean("enablenotch", false));

        // Back must both start the start screen and finish this activity; both are asserted.
        activity.findViewById(R.id.bck_setting).performClick();
        assertEquals(PVI_StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /**
     * Native graphics mode makes Bitmap encode and decode real image data, and the width and
     * height checks at the end depend on that.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundImageIsPickedShrunkAndSaved() throws Exception {
        PVI_MainSettingsActivity activity = openSettings();
        ((ToggleButton) activity.findViewById(R.id.switchImage)).setChecked(true);
        // Switching the image on only opens a chooser for a result with request code PICK_IMAGE.
        // enableimage stays false until a result arrives.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        assertEquals(PVI_MainSettingsActivity.PICK_IMAGE, picker.requestCode);
        assertFalse(prefs.getBoolean("enableimage", false));

        // A 2000x3000 source image. Matching the screen size at the end only proves a resize while
        // the screen is not itself 2000x3000.
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(2000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The picked file's URI comes back as RESULT_OK for the chooser intent. The assertions
        // right after expect it to be handled at once.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // The activity's copy lands as bg.png in the internal files directory, and both
        // enableimage and hasnewimage must be set once it is saved.
        Bitmap saved = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "bg.png").getPath());
        int[] screen = PVI_ScreenDisplay.getScreenSize(activity);
        assertEquals(screen[0], saved.getWidth());
        assertEquals(screen[1], saved.getHeight());
        assertTrue(prefs.getBoolean("enableimage", false));
        assertTrue(prefs.getBoolean("hasnewimage", false));
    }

    @Test
    public void notchSettingsSaveTheNotchShape() {
        PVI_NotchSettingsActivity notch = openFrom(openSettings(), R.id.showNotchSettings, PVI_NotchSettingsActivity.class);
        seek(notch, R.id.seekBarNotchWidth, 120);
        seek(notch, R.id.seekBarNotchHeight, 60);
        seek(notch, R.id.seekBarNotchRadiusTop, 10);
        seek(notch, R.id.seekBarNotchRadiusBottom, 20);
        seek(notch, R.id.seekBarNotchFullness, 70);
        assertEquals(120, prefs.getInt("notchwidth", 0));
        assertEquals(60, prefs.getInt("notchheight", 0));
        assertEquals(10, prefs.getInt("notchradiustop", 0));
        assertEquals(20, prefs.getInt("notchradiusbottom", 0));
        // The fullness bar stores under notchfullnessbottom, a key whose name differs from the
        // bar's id.
        assertEquals(70, prefs.getInt("notchfullnessbottom", 0));
        notch.findViewById(R.id.closeNotchSettings).performClick();
        assertTrue(notch.isFinishing());
    }

    @Test
    public void imageSettingsSaveDesaturationAndVisibility() {
        PVI_ImageSettingsActivity image = openFrom(openSettings(), R.id.showImageSettings, PVI_ImageSettingsActivity.class);
        seek(image, R.id.seekBarDesaturationLocked, 10);
        seek(image, R.id.seekBarDesaturationUnlocked, 20);
        seek(image, R.id.seekBarVisibilityLocked, 30);
        seek(image, R.id.seekBarVisibilityUnlocked, 40);
        // These keys come from PVI_Constants rather than string literals, so a renamed constant
        // moves the test along with the activity.
        assertEquals(10, prefs.getInt(PVI_Constants.PREF_IMAGE_DESATURATION_LOCKED, 0));
        assertEquals(20, prefs.getInt(PVI_Constants.PREF_IMAGE_DESATURATION_UNLOCKED, 0));
        assertEquals(30, prefs.getInt(PVI_Constants.PREF_IMAGE_VISIBILITY_LOCKED, 0));
        assertEquals(40, prefs.getInt(PVI_Constants.PREF_IMAGE_VISIBILITY_UNLOCKED, 0));
        image.findViewById(R.id.closeImageSettings).performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void copyPutsTheSettingsTextOnTheClipboard() {
        PVI_MainSettingsActivity activity = openSettings();
        seek(activity, R.id.seekBarRadiusBottom, 33);
        activity.findViewById(R.id.copySettings).performClick();
        String text = clipboardText();
        // Only the delimiters of the copied text are checked here; its content is checked by the
        // round trip below.
        assertTrue(text.startsWith("[") && text.endsWith("]"));

        // Clearing first makes the 33 read below come only from deserialize, not from what the
        // seek bar stored earlier.
        prefs.edit().clear().commit();
        assertTrue(new PVI_SettingsSerializer(activity).deserialize(text));
        assertEquals(33, prefs.getInt("radiusbottom", 0));
    }

    @Test
    public void importRestoresCopiedSettings() {
        // Export text is built from known values, then the store is cleared, so the import is the
        // only source of the values asserted afterwards.
        prefs.edit().putInt("radiustop", 25).putInt("notchwidth", 90).putBoolean("enablenotch", true).commit();
        putOnClipboard(new PVI_SettingsSerializer(RuntimeEnvironment.getApplication()).serialize());
        prefs.edit().clear().commit();

        openSettings().findViewById(R.id.importSettings).performClick();
        // The toast text is matched exactly, so any change to the message string breaks this test.
        assertEquals("Settings successfully imported from clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals(25, prefs.getInt("radiustop", 0));
        assertEquals(90, prefs.getInt("notchwidth", 0));
        assertTrue(prefs.getBoolean("enablenotch", false));
    }

    @Test
    public void importRestoresOldSettingsText() throws Exception {
        HashMap<String, Object> old = new HashMap<>();
        old.put("bordersize", 17);
        old.put("enablenotch", true);
        // The prefix followed by Base64 of a serialized HashMap is also accepted. The map's
        // Integer and Boolean values come back as int and boolean preferences.
        putOnClipboard("BORDERLIGHT_SET" + Base64.encodeToString(serialized(old), Base64.DEFAULT));

        openSettings().findViewById(R.id.importSettings).performClick();
        assertEquals("Settings successfully imported from clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals(17, prefs.getInt("bordersize", 0));
        assertTrue(prefs.getBoolean("enablenotch", false));
    }

    @Test
    public void importRefusesTextWithoutSettingsAndBadPayloads() throws Exception {
        prefs.edit().putInt("bordersize", 9).commit();
        PVI_MainSettingsActivity activity = openSettings();

        // Text with neither accepted form gets the "does not contain" toast. That is a different
        // message from text that looks like settings but fails to load, as in the two cases after
        // it.
        putOnClipboard("hello");
        activity.findViewById(R.id.importSettings).performClick();
        assertEquals("Clipboard does not contain Borderlight settings!", ShadowToast.getTextOfLatestToast());

        // The brackets get past the format check, but the content inside does not parse.
        putOnClipboard("[not settings]");
        activity.findViewById(R.id.importSettings).performClick();
        assertEquals("Failed to import settings!", ShadowToast.getTextOfLatestToast());

        // A well-formed prefixed payload whose object is a list rather than a map also counts as a
        // failed import.
        ArrayList<String> notPrefs = new ArrayList<>();
        notPrefs.add("bordersize");
        putOnClipboard("BORDERLIGHT_SET" + Base64.encodeToString(serialized(notPrefs), Base64.DEFAULT));
        activity.findViewById(R.id.importSettings).performClick();
        assertEquals("Failed to import settings!", ShadowToast.getTextOfLatestToast());

        // Failed imports leave the store as it was: the one key written at the start keeps its
        // value 9, and nothing else was added.
        assertEquals(9, prefs.getInt("bordersize", 0));
        assertEquals(1, prefs.getAll().size());
    }

    @Test
    public void importDoesNotEnableTheImageWithoutAFile() {
        // enableimage is exported as true, but no bg.png exists in this test. The import must
        // therefore leave the flag unset rather than point at a missing file.
        prefs.edit().putBoolean("enableimage", true).commit();
        String text = new PVI_SettingsSerializer(RuntimeEnvironment.getApplication()).serialize();
        prefs.edit().clear().commit();
        assertTrue(new PVI_SettingsSerializer(RuntimeEnvironment.getApplication()).deserialize(text));
        assertFalse(prefs.contains("enableimage"));
    }

    /**
     * Java-serializes any object for the prefixed Base64 payloads. Closing the stream in
     * try-with-resources flushes it before the bytes are read.
     */
    static byte[] serialized(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return bytes.toByteArray();
    }
}
