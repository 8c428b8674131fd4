/*
 * Shows a full-screen page with a banner ad and four seek bars. The bars set image desaturation
 * and visibility, each separately for the locked and unlocked screen. Each bar is loaded from the
 * private "com.syberio.fireborderlighting" preferences and written back on every change, so there
 * is no save step. Closing the page with the close image only finishes the activity. The close
 * image is resized to the screen before its click handler is attached.
 */
package com.syberio.fireborderlighting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class PVI_ImageSettingsActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    ImageView closeImageSettings;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The window flags are added before super.onCreate and setContentView, so keep-screen-on
        // and full screen already apply when the content is first laid out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pvi_activity_image_settings);
        loadBanner();


        // prefs must be assigned before the bindSeekBarToPref calls below, because each of them
        // reads through it and its listener writes through it.
        prefs = getSharedPreferences("com.syberio.fireborderlighting", MODE_PRIVATE);

        bindSeekBarToPref(R.id.seekBarDesaturationLocked, PVI_Constants.PREF_IMAGE_DESATURATION_LOCKED);
        bindSeekBarToPref(R.id.seekBarDesaturationUnlocked, PVI_Constants.PREF_IMAGE_DESATURATION_UNLOCKED);
        bindSeekBarToPref(R.id.seekBarVisibilityLocked, PVI_Constants.PREF_IMAGE_VISIBILITY_LOCKED);
        bindSeekBarToPref(R.id.seekBarVisibilityUnlocked, PVI_Constants.PREF_IMAGE_VISIBILITY_UNLOCKED);

        closeImageSettings = findViewById(R.id.closeImageSettings);
        popuplayout();

        closeImageSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    void popuplayout() {
        // Scales a 90-pixel button from a 1080x1920 reference screen. Multiplying before dividing
        // keeps integer math from truncating to zero; for example, a 720x1280 screen gives
        // 90*720/1080 = 60 by 90*1280/1920 = 60.
        int w = 90 * getResources().getDisplayMetrics().widthPixels / 1080;
        int h = 90 * getResources().getDisplayMetrics().heightPixels / 1920;

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(w, h);
        param.addRule(RelativeLayout.CENTER_IN_PARENT);
        closeImageSettings.setLayoutParams(param);
    }

    private void bindSeekBarToPref(int id, final String pref) {
        SeekBar s = findViewById(id);
        // A key with no stored value starts at 50. The progress is set before the listener is
        // attached, so loading the bar does not write the value back.
        s.setProgress(prefs.getInt(pref, 50));
        s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change is saved at once, whether or not it came from the user;
                // apply() writes asynchronously.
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

    private void loadBanner() {

        adView = findViewById(R.id.adView);
        AdRequest adRequest = ConsentSDK.getAdRequest(this);
        adView.loadAd(adRequest);
    }
}
