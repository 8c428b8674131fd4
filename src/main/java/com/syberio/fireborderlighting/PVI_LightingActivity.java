/*
 * Presents the edge lighting and rounded corner controls as toggle buttons and seek bars, each
 * filled from the stored settings. The activity itself is the single listener for all of them. A
 * change is saved through PVI_AppPrefrences, or for the notification and call switches in their
 * own small preference files. It then goes to PVI_GalaxyLightingService as an intent whose action
 * names what changed, so running overlays pick up the new value. Colour bars work in hue degrees,
 * converted to and from stored colours by hue and color.
 */
package com.syberio.fireborderlighting;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdView;

public class PVI_LightingActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    PVI_AppPrefrences appPrefrences;
    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pvi_activity_lighting);
        loadBanner();

        appPrefrences = new PVI_AppPrefrences(this);

        // Every bind sets the initial state before attaching the listener. Filling the controls
        // therefore fires neither onCheckedChanged nor onProgressChanged and starts no service.
        bindToggle(R.id.switchEdge, appPrefrences.edge_switch_enable());
        // The fire switch is checked only when the stored lighting type is 1; any other stored
        // type shows it unchecked.
        bindToggle(R.id.switchFire, appPrefrences.key_current_edge_lighting_type() == 1);
        bindToggle(R.id.switchMixed, appPrefrences.key_edge_mix_color());
        bindToggle(R.id.switchRounded, appPrefrences.round_corner_switch_enable());
        // The notification and call switches are stored in preference files named "enablen" and
        // "enable", under keys of the same names, and both default to off.
        bindToggle(R.id.switchNotification, getSharedPreferences("enablen", MODE_PRIVATE).getBoolean("enablen", false));
        bindToggle(R.id.switchCall, getSharedPreferences("enable", MODE_PRIVATE).getBoolean("enable", false));

        bindSeekBar(R.id.seekBarEdgeSpeed, PVI_AppPrefrences.key_current_edge_speed(this));
        bindSeekBar(R.id.seekBarEdgeThick, appPrefrences.key_current_edge_thick());
        bindSeekBar(R.id.seekBarEdgeRadius, appPrefrences.key_edge_radius_round());
        bindSeekBar(R.id.seekBarEdgeOpacity, appPrefrences.key_current_edge_alpha_color());
        bindSeekBar(R.id.seekBarEdgeDuration, appPrefrences.key_current_edge_duration());
        // Colour bars show only the hue, in degrees, of the stored colour.
        bindSeekBar(R.id.seekBarEdgeColor1, hue(appPrefrences.key_edge_color1()));
        bindSeekBar(R.id.seekBarEdgeColor2, hue(appPrefrences.key_edge_color2()));
        bindSeekBar(R.id.seekBarRoundRadius, appPrefrences.key_radius_round());
        bindSeekBar(R.id.seekBarRoundOpacity, appPrefrences.key_opacity_round());
        bindSeekBar(R.id.seekBarRoundColor, hue(appPrefrences.key_color_round()));
        bindSeekBar(R.id.seekBarScreenColor, hue(appPrefrences.key_color_screen_round()));
        bindSeekBar(R.id.seekBarScreenOpacity, appPrefrences.key_opacity_screen_round());
    }

    private void bindToggle(int id, boolean checked) {
        ToggleButton toggle = findViewById(id);
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(this);
    }

    private void bindSeekBar(int id, int progress) {
        SeekBar s = findViewById(id);
        s.setProgress(progress);
        s.setOnSeekBarChangeListener(this);
    }

    /**
     * Returns the hue of a colour as whole degrees, dropping the fraction. colorToHSV gives a hue
     * from 0 up to but not including 360; for example, pure blue 0xFF0000FF gives 240.
     */
    private static int hue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return (int) hsv[0];
    }

    /**
     * Builds an opaque colour of the given hue at full saturation and brightness; for example, 240
     * gives 0xFF0000FF. Only the hue survives a trip through a bar, so a stored pale or dark
     * colour becomes its fully saturated form once its bar moves.
     */
    private static int color(int hue) {
        return Color.HSVToColor(new float[]{hue, 1, 1});
    }

    /**
     * Every service start goes through PVI_AppConstant.startServices with an explicit intent for
     * PVI_GalaxyLightingService, whose action tells the service what changed.
     */
    private void startLightingService(String action) {
        PVI_AppConstant.startServices(new Intent(this, PVI_GalaxyLightingService.class).setAction(action), this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.switchEdge:
                appPrefrences.set_edge_switch_enable(isChecked);
                startLightingService(PVI_AppConstant.ACTION_CHANGE_EDGE_TOOLS);
                break;
            case R.id.switchFire:
                // Checked stores lighting type 1 and unchecked stores 0.
                appPrefrences.set_key_current_edge_lighting_type(isChecked ? 1 : 0);
                startLightingService(PVI_AppConstant.ACTION_CHANGE_EDGE_TYPE);
                break;
            case R.id.switchMixed:
                appPrefrences.set_key_edge_mix_color(isChecked);
                startLightingService(PVI_AppConstant.ACTION_CHANGE_EDGE_TOOLS);
                break;
            case R.id.switchRounded:
                appPrefrences.set_round_corner_switch_enable(isChecked);
                startLightingService(PVI_AppConstant.ACTION_SET_ROUNDED_VIEW);
                break;
            case R.id.switchNotification:
                getSharedPreferences("enablen", MODE_PRIVATE).edit().putBoolean("enablen", isChecked).apply();
                // The flag is saved either way. Switching on also opens the system
                // notification-listener settings when access is not yet granted. Switching off
                // sends nothing to the service.
                if (isChecked && !PVI_AppConstant.checkNotificationAccess(this)) {
                    startActivityForResult(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS), PVI_AppConstant.NOTIFICATION_ACCESS_CODE);
                }
                break;
            case R.id.switchCall:
                // The call switch only saves its flag; no service action is sent.
                getSharedPreferences("enable", MODE_PRIVATE).edit().putBoolean("enable", isChecked).apply();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Edge settings break out of the switch and share the single ACTION_CHANGE_EDGE_TOOLS
        // start below. Each rounded corner setting returns after sending its own action, and a bar
        // with an unlisted id also reaches the shared start. fromUser is ignored, so progress set
        // in code after binding is saved and sent too.
        switch (seekBar.getId()) {
            case R.id.seekBarEdgeSpeed:
                appPrefrences.set_key_current_edge_speed(progress);
                break;
            case R.id.seekBarEdgeThick:
                appPrefrences.set_key_current_edge_thick(progress);
                break;
            case R.id.seekBarEdgeRadius:
                appPrefrences.set_key_edge_radius_round(progress);
                break;
            case R.id.seekBarEdgeOpacity:
                appPrefrences.set_key_edge_opacity(progress);
                break;
            case R.id.seekBarEdgeDuration:
                appPrefrences.set_key_current_edge_duration(progress);
                break;
            case R.id.seekBarEdgeColor1:
                appPrefrences.set_key_edge_color1(color(progress));
                break;
            case R.id.seekBarEdgeColor2:
                appPrefrences.set_key_edge_color2(color(progress));
                break;
            case R.id.seekBarRoundRadius:
                appPrefrences.set_key_radius_round(progress);
                startLightingService(PVI_AppConstant.ACTION_SET_ROUNDED_RADIOUS);
                return;
            case R.id.seekBarRoundOpacity:
                appPrefrences.set_key_opacity_round(progress);
                startLightingService(PVI_AppConstant.ACTION_SET_ROUNDED_OPECITY);
                return;
            case R.id.seekBarRoundColor:
                appPrefrences.set_key_color_round(color(progress));
                startLightingService(PVI_AppConstant.ACTION_SET_ROUNDED_COLOR1);
                return;
            case R.id.seekBarScreenColor:
                appPrefrences.set_key_color_screen_round(color(progress));
                startLightingService(PVI_AppConstant.ACTION_SET_ROUNDED_COLOR2);
                return;
            case R.id.seekBarScreenOpacity:
                appPrefrences.set_key_opacity_screen_round(progress);
                startLightingService(PVI_AppConstant.ACTION_SET_ROUNDED_COLOR_OPECITY);
                return;
        }
        startLightingService(PVI_AppConstant.ACTION_CHANGE_EDGE_TOOLS);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void loadBanner() {
        adView = findViewById(R.id.adView);
        adView.loadAd(ConsentSDK.getAdRequest(this));
    }
}
