/*
 * Settings screen that ties seek bars and toggles to the com.syberio.fireborderlighting
 * preferences file, copies or imports the whole set through the clipboard, and opens the notch and
 * image sub-screens. Most user actions go through the one interstitial ad loaded in onCreate. When
 * the ad is loaded, the action goes into the ad's close listener and runs after it is dismissed;
 * otherwise the action runs at once. Turning the image toggle on with no stored image opens an
 * image picker, and onActivityResult and onResume then bring the toggle back in line with the
 * saved enableimage flag.
 */
package com.syberio.fireborderlighting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Map;
import java.util.Set;

public class PVI_MainSettingsActivity extends AppCompatActivity {

    /**
     * Opened in onCreate. Every seek bar and toggle reads and writes this file, so it must be set
     * before bindSeekBarToPref or onResume runs.
     */
    private SharedPreferences prefs;

    /**
     * Back arrow image, sized by popuplayout and wired to onBackPressed.
     */
    ImageView bck_setting;

    /**
     * Request code sent with the image chooser and matched in onActivityResult.
     */
    public static final int PICK_IMAGE = 1;
    /**
     * Loaded once in onCreate and not reloaded in this class. Each gated action replaces the ad
     * listener, so only the last action set before the ad closes runs.
     */
    InterstitialAd interstitialAd;

    /**
     * Runs after onCreate and again when the image picker returns. By then onActivityResult has
     * stored enableimage, so the toggle shows that saved result.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ToggleButton switchImage = findViewById(R.id.switchImage);
        switchImage.setOnCheckedChangeListener(null); // showing the saved value is no user action
        switchImage.setChecked(prefs.getBoolean("enableimage", false));
        // Reattached only after the state is set, so later taps by the user go through the ad and
        // picker logic again.
        switchImage.setOnCheckedChangeListener(new ImageToggleListener());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pvi_activity_settings);
        loadInterstitial();


        // Same file name that deserializePrefsOld and PVI_NotchSettingsActivity open, so imports
        // and the sub-screens share these values.
        prefs = getSharedPreferences("com.syberio.fireborderlighting", MODE_PRIVATE);

        // Each bar starts at its stored int, or 0 if the key is absent, and saves every later
        // change under its key.
        bindSeekBarToPref(R.id.seekBarSpeed, "cyclespeed");
        bindSeekBarToPref(R.id.seekBarBorderSize, "bordersize");
        bindSeekBarToPref(R.id.seekBarBorderSizeLockscreen, "bordersizelockscreen");
        bindSeekBarToPref(R.id.seekBarRadiusBottom, "radiusbottom");
        bindSeekBarToPref(R.id.seekBarRadiusTop, "radiustop");

        ToggleButton switchNotch = findViewById(R.id.switchNotch);
        // Set before the listener is attached, so restoring the saved value neither shows an ad
        // nor writes the preference.
        switchNotch.setChecked(prefs.getBoolean("enablenotch", false));
        switchNotch.setOnCheckedChangeListener(new NotchToggleListener());

        ToggleButton switchImage = findViewById(R.id.switchImage);
        // onResume repeats this step, removing the listener first.
        switchImage.setChecked(prefs.getBoolean("enableimage", false));
        switchImage.setOnCheckedChangeListener(new ImageToggleListener());

        bck_setting = findViewById(R.id.bck_setting);
        TextView showNotchSettings = findViewById(R.id.showNotchSettings);
        showNotchSettings.setOnClickListener(new ShowNotchSettingsClickListener());

        TextView showImageSettings = findViewById(R.id.showImageSettings);
        showImageSettings.setOnClickListener(new ShowImageSettingsClickListener());

        TextView copySettings = findViewById(R.id.copySettings);
        copySettings.setOnClickListener(new CopySettingsClickListener());

        TextView importSettings = findViewById(R.id.importSettings);
        importSettings.setOnClickListener(new ImportSettingsClickListener());

        // Lets the window lay out beyond the screen's bounds.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // Must follow the lookup of bck_setting, since popuplayout sets that view's size.
        popuplayout();
        bck_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });
    }

    /**
     * Sizes the back arrow as 90 px on a 1080x1920 reference screen, scaled separately by width
     * and height. Multiplying before dividing keeps integer precision: on a 720x1280 screen, w =
     * 90*720/1080 = 60 and h = 90*1280/1920 = 60. The new parameters replace those from the layout
     * and centre the view in its RelativeLayout parent.
     */
    void popuplayout() {
        int w = 90 * getResources().getDisplayMetrics().widthPixels / 1080;
        int h = 90 * getResources().getDisplayMetrics().heightPixels / 1920;

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(w, h);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        bck_setting.setLayoutParams(param);
    }

    /**
     * enableimage becomes true only for a PICK_IMAGE result with data that PVI_ImageProvider
     * imports without an IOException. Every other outcome stores false, including a cancel, a
     * failed import or another request code, so the toggle reverts in onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    new PVI_ImageProvider().importFile(data.getData(), this);
                    prefs.edit().putBoolean("enableimage", true).apply();
                } catch (IOException e) {
                    e.printStackTrace();
                    prefs.edit().putBoolean("enableimage", false).apply();
                }
            } else {
                prefs.edit().putBoolean("enableimage", false).apply();
            }
        } else {
            prefs.edit().putBoolean("enableimage", false).apply();
        }
    }

    /**
     * Sets the initial progress before attaching the listener, so loading the stored value does
     * not write it back. After that, every progress change, from the user or from code, is saved
     * with apply().
     */
    private void bindSeekBarToPref(int id, final String pref) {
        SeekBar s = findViewById(id);
        s.setProgress(prefs.getInt(pref, 0));
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt(pref, progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    /**
     * Class names that resolveClass accepts while reading an imported map: the map and set types,
     * String, and the boxed preference types. Number is listed because the stream also carries the
     * superclass descriptor of Integer, Float and Long, and resolveClass is called for it too.
     */
    private static boolean isPrefsValueClass(String name) {
        return name.equals("java.util.HashMap")
                || name.equals("java.util.LinkedHashMap")
                || name.equals("java.util.TreeMap")
                || name.equals("java.util.HashSet")
                || name.equals("java.util.LinkedHashSet")
                || name.equals("java.util.TreeSet")
                || name.equals("java.lang.String")
                || name.equals("java.lang.Boolean")
                || name.equals("java.lang.Integer")
                || name.equals("java.lang.Float")
                || name.equals("java.lang.Long")
                || name.equals("java.lang.Number");
    }

    /**
     * Imports preferences from the old format: Base64 text that decodes to a Java-serialized
     * Map<String,Object>. All entries go into one editor, and nothing is stored until commit. An
     * entry that throws therefore leaves the stored preferences unchanged. Returns the commit
     * result, or false for bad Base64, a rejected class, a top-level object that is not a Map, or
     * any other Throwable.
     */
    public boolean deserializePrefsOld(String str) {
        // Opens the same file as the prefs field, under a local name that hides the field.
        SharedPreferences prefs = getSharedPreferences("com.syberio.fireborderlighting", MODE_PRIVATE);
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            bais = new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT));
            ois = new ObjectInputStream(bais) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Called for each class descriptor in the stream. Any class outside
                    // isPrefsValueClass stops the read with an InvalidClassException, which the
                    // IOException catch turns into false.
                    if (!isPrefsValueClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unsupported class");
                    }
                    return super.resolveClass(desc);
                }
            };

            Map<String, Object> map = (Map<String, Object>)ois.readObject();
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }

            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                }
            }

            SharedPreferences.Editor editor = prefs.edit();
            // For example, {bordersize=12, enablenotch=true} becomes putInt("bordersize", 12) and
            // putBoolean("enablenotch", true).
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getValue() instanceof Boolean) {
                    editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                } else if (entry.getValue() instanceof String) {
                    editor.putString(entry.getKey(), ((String) entry.getValue()));
                } else if (entry.getValue() instanceof Integer) {
                    editor.putInt(entry.getKey(), ((Integer) entry.getValue()));
                } else if (entry.getValue() instanceof Float) {
                    editor.putFloat(entry.getKey(), ((Float) entry.getValue()));
                } else if (entry.getValue() instanceof Long) {
                    editor.putLong(entry.getKey(), ((Long) entry.getValue()));
                } else if (entry.getValue() instanceof Set) {
                    editor.putStringSet(entry.getKey(), ((Set<String>) entry.getValue()));
                } else {
                    // Reached for a nested map, and a null value throws here from getClass. Either
                    // way the Throwable catch returns false before anything is committed.
                    String typeName = entry.getValue().getClass().getName();
                    throw new IllegalArgumentException("Type " + typeName + " is unknown");
                }
            }

            // commit writes synchronously and reports success, which becomes the method's result.
            boolean committed = editor.commit();
            editor.apply();
            return committed;
        } catch (IOException ex) {
            return false;
        } catch (Throwable ex) {
            return false;
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }

            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Goes to PVI_StartActivity and clears the whole task, so no older screen stays below it. With
     * a loaded ad, this happens only when the ad is closed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (interstitialAd.isLoaded()) {
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    Intent intent = new Intent(PVI_MainSettingsActivity.this, PVI_StartActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            });
            interstitialAd.show();
        } else {
            Intent intent = new Intent(PVI_MainSettingsActivity.this, PVI_StartActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The ad unit id comes from a string resource and the request from ConsentSDK.getAdRequest.
     * The load runs asynchronously, so isLoaded stays false until it completes.
     */
    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(PVI_MainSettingsActivity.this);
        interstitialAd.setAdUnitId(this.getString(R.string.fullscreen_id));
        AdRequest adRequest = ConsentSDK.getAdRequest(this);
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Saves enablenotch. With a loaded ad the save waits for the ad to close, so for that time the
     * switch shows a state the preference does not yet hold.
     */
    class NotchToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {

            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        prefs.edit().putBoolean("enablenotch", isChecked).apply();
                    }
                });
                interstitialAd.show();
            } else {
                prefs.edit().putBoolean("enablenotch", isChecked).apply();
            }
        }
    }

    /**
     * Turning the switch on when PVI_ImageProvider has no image opens the system image chooser
     * instead of saving. The pick result and onResume then settle both the preference and the
     * switch. Turning it off, or on with an image already stored, saves the value directly. The
     * same decision runs either after the ad closes or at once.
     */
    class ImageToggleListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {

            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        if (isChecked && !new PVI_ImageProvider().hasImage(PVI_MainSettingsActivity.this)) {
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // The result comes back through onActivityResult with PICK_IMAGE.
                            startActivityForResult(Intent.createChooser(intent, "Select image"), PICK_IMAGE);

                            Toast.makeText(PVI_MainSettingsActivity.this, "Please select an image first.", Toast.LENGTH_LONG).show();
                        } else {
                            prefs.edit().putBoolean("enableimage", isChecked).apply();
                        }
                    }
                });
                interstitialAd.show();
            } else {
                if (isChecked && !new PVI_ImageProvider().hasImage(PVI_MainSettingsActivity.this)) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select image"), PICK_IMAGE);

                    Toast.makeText(PVI_MainSettingsActivity.this, "Please select an image first.", Toast.LENGTH_LONG).show();
                } else {
                    prefs.edit().putBoolean("enableimage", isChecked).apply();
                }
            }
        }
    }

    /**
     * Opens the notch screen on top of this one, after the ad closes if an ad is loaded.
     */
    class ShowNotchSettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                        startActivity(new Intent(PVI_MainSettingsActivity.this, PVI_NotchSettingsActivity.class));
                    }
                });
                interstitialAd.show();
            } else {
                startActivity(new Intent(PVI_MainSettingsActivity.this, PVI_NotchSettingsActivity.class));
            }
        }
    }

    /**
     * Same ad gating as the notch listener, for the image settings screen.
     */
    class ShowImageSettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                        startActivity(new Intent(PVI_MainSettingsActivity.this, PVI_ImageSettingsActivity.class));
                    }
                });
                interstitialAd.show();
            } else {
                startActivity(new Intent(PVI_MainSettingsActivity.this, PVI_ImageSettingsActivity.class));
            }
        }
    }

    /**
     * A null result from PVI_SettingsSerializer.serialize is reported as an export failure, and
     * nothing is copied.
     */
    class CopySettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            String str = new PVI_SettingsSerializer(PVI_MainSettingsActivity.this).serialize();
            if (str != null) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Borderlight settings", str);
                clipboard.setPrimaryClip(clip);

                Toast.makeText(PVI_MainSettingsActivity.this, "Settings copied to clipboard!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(PVI_MainSettingsActivity.this, "Failed to export settings!", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Chooses a parser by the shape of the text. The BORDERLIGHT_SET prefix means the old Base64
     * format, and text wrapped in square brackets goes to PVI_SettingsSerializer. Anything else is
     * refused. An empty clipboard gives a null clip or null text, and the exception that follows
     * lands in the catch as a failed import.
     */
    class ImportSettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                final String str = clipboard.getPrimaryClip().getItemAt(0).getText().toString();

                if (str.startsWith("BORDERLIGHT_SET")) {
                    // Only the text after the prefix is decoded as Base64.
                    if (deserializePrefsOld(str.substring("BORDERLIGHT_SET".length()))) {
                        Toast.makeText(PVI_MainSettingsActivity.this, "Settings successfully imported from clipboard", Toast.LENGTH_LONG).show();
                        // Restarts this screen with its own intent, so every seek bar and toggle
                        // rereads the imported values.
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    } else {
                        Toast.makeText(PVI_MainSettingsActivity.this, "Failed to import settings!", Toast.LENGTH_LONG).show();
                    }
                } else if (str.startsWith("[") && str.endsWith("]")) {
                    if (new PVI_SettingsSerializer(PVI_MainSettingsActivity.this).deserialize(str)) {
                        Toast.makeText(PVI_MainSettingsActivity.this, "Settings successfully imported from clipboard", Toast.LENGTH_LONG).show();
                        Intent intent = getIntent();
                        finish();
                        startActivity(intent);
                    } else {
                        Toast.makeText(PVI_MainSettingsActivity.this, "Failed to import settings!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(PVI_MainSettingsActivity.this, "Clipboard does not contain Borderlight settings!", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Toast.makeText(PVI_MainSettingsActivity.this, "Failed to import settings!", Toast.LENGTH_LONG).show();
            }

        }
    }
}
