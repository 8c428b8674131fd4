/*
 * Stores and reads lighting settings in one private SharedPreferences file named
 * "EdgeLightingPrefrences". The constructor opens the file and a single editor once; each setter
 * writes one key through that editor and calls apply, and each getter reads one key with a
 * hard-coded default that is returned while the key has never been written. Three static readers
 * open the same file from any Context without an instance, so the file name and key strings must
 * stay identical across instance and static methods.
 */
package com.syberio.fireborderlighting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class PVI_AppPrefrences {

    
    public SharedPreferences preferences;
    /**
     * Shared by every setter; because each setter calls apply right after its put, a value written
     * here is visible to later getters on the same preferences at once, while the disk write
     * happens in the background.
     */
    SharedPreferences.Editor editor;
    /**
     * Key for the first-launch flag, kept in a field so the getter and setter below cannot drift
     * apart.
     */
    String isFirstLaunchPref = "IsFirstLaunch";

    public PVI_AppPrefrences(Context context) {
        // MODE_PRIVATE keeps the file to this app; the same file name is repeated in the static
        // readers, so renaming it here alone would make them read defaults.
        preferences = context.getSharedPreferences("EdgeLightingPrefrences", Context.MODE_PRIVATE);
        editor = preferences.edit();

    }

    public final int key_color_round() {
        // Returns black until set_key_color_round stores a value.
        return preferences.getInt("key_color_round", Color.BLACK);
    }

    public final void set_key_color_round(int data) {
        editor.putInt("key_color_round", data);
        editor.apply();
    }

    public final int key_color_screen_round() {
        return preferences.getInt("key_color_screen_round", Color.RED);
    }

    public final void set_key_color_screen_round(int data) {
        editor.putInt("key_color_screen_round", data);
        editor.apply();
    }

    public final int key_radius_round() {
        return preferences.getInt("key_radius_round", 10);
    }

    public final void set_key_radius_round(int data) {
        editor.putInt("key_radius_round", data);
        editor.apply();
    }

    public final int key_opacity_round() {
        return preferences.getInt("key_opacity_round", 255);
    }

    public final void set_key_opacity_round(int data) {
        editor.putInt("key_opacity_round", data);
        editor.apply();
    }

    /**
     * Static so code holding only a Context can read the speed; it fetches the preferences fresh
     * on each call and returns 500 when unset.
     */
    public static final int key_current_edge_speed(Context context) {

        return context.getSharedPreferences("EdgeLightingPrefrences", Context.MODE_PRIVATE).getInt("key_current_edge_speed", 500);

    }

    public final void set_key_current_edge_speed(int data) {
        editor.putInt("key_current_edge_speed", data);
        editor.apply();
    }

    public final int key_current_edge_thick() {
        return preferences.getInt("key_current_edge_thick", 20);
    }

    public final void set_key_current_edge_thick(int data) {
        editor.putInt("key_current_edge_thick", data);
        editor.apply();
    }

    public final int key_edge_radius_round() {
        return preferences.getInt("key_edge_radius_round", 10);
    }

    public final void set_key_edge_radius_round(int data) {
        editor.putInt("key_edge_radius_round", data);
        editor.apply();
    }

    public final int key_current_edge_alpha_color() {
        return preferences.getInt("key_current_edge_alpha_color", 200);
    }

    /**
     * The setter name differs from its key: it writes "key_current_edge_alpha_color", the key read
     * by key_current_edge_alpha_color, whose default is 200.
     */
    public final void set_key_edge_opacity(int data) {
        editor.putInt("key_current_edge_alpha_color", data);
        editor.apply();
    }

    public final int key_current_edge_duration() {
        return preferences.getInt("key_current_edge_duration", 3000);
    }

    public final void set_key_current_edge_duration(int data) {
        editor.putInt("key_current_edge_duration", data);
        editor.apply();
    }

    public final int key_opacity_screen_round() {
        // Defaults to 0, unlike key_opacity_round, which defaults to 255.
        return preferences.getInt("key_opacity_screen_round", 0);
    }

    public final void set_key_opacity_screen_round(int data) {
        editor.putInt("key_opacity_screen_round", data);
        editor.apply();
    }

    /**
     * Both music colors default to blue and have no setter in this class, so they stay blue unless
     * that key is written in the file.
     */
    public static final int key_current_music_color(Context context) {
        return context.getSharedPreferences("EdgeLightingPrefrences", Context.MODE_PRIVATE).getInt("key_current_music_color", Color.BLUE);
    }

    public static final int key_current_music_color_2(Context context) {
        return context.getSharedPreferences("EdgeLightingPrefrences", Context.MODE_PRIVATE).getInt("key_current_music_color_2", Color.BLUE);
    }

    public final int key_current_music_speed() {
        return preferences.getInt("key_current_music_speed", 300);
    }

    public final int key_current_music_opacity() {
        return preferences.getInt("key_current_music_opacity", 255);
    }

    /**
     * Reads the same key as key_edge_mix_color but with default true; the two return different
     * results only while the key is unset, for example true here and false there on a fresh
     * install.
     */
    public final boolean key_edge_mix_color_default() {
        return preferences.getBoolean("key_edge_mix_color", true);
    }

    public final boolean key_edge_mix_color() {
        return preferences.getBoolean("key_edge_mix_color", false);
    }

    public final void set_key_edge_mix_color(boolean data) {
        editor.putBoolean("key_edge_mix_color", data);
        editor.apply();
    }

    /**
     * Stored under "key_current_edge_color" and read with a red default; the second color uses
     * "key_current_edge_color_2" with a blue default.
     */
    public final int key_edge_color1() {
        return preferences.getInt("key_current_edge_color", Color.RED);
    }

    public final int key_edge_color2() {
        return preferences.getInt("key_current_edge_color_2", Color.BLUE);
    }

    public final void set_key_edge_color1(int data) {
        editor.putInt("key_current_edge_color", data);
        editor.apply();
    }

    public final void set_key_edge_color2(int data) {
        editor.putInt("key_current_edge_color_2", data);
        editor.apply();
    }

    public final boolean edge_switch_enable() {
        return preferences.getBoolean("edge_switch_enable", false);
    }
    public final void set_edge_switch_enable(boolean data) {
        editor.putBoolean("edge_switch_enable", data);
        editor.apply();
    }
    /**
     * Key spellings are not uniform ("edge_switch_enable_notification" versus
     * "edge_switch_enableScreen"), so each getter and setter pair must keep its exact string.
     */
    public final boolean edge_switch_enableNotification() {
        return preferences.getBoolean("edge_switch_enable_notification", false);
    }
    public final void set_edge_switch_enableNotification(boolean data) {
        editor.putBoolean("edge_switch_enable_notification", data);
        editor.apply();
    }
    public final boolean edge_switch_enableScreen() {
        return preferences.getBoolean("edge_switch_enableScreen", false);
    }
    public final void set_edge_switch_enableScreen(boolean data) {
        editor.putBoolean("edge_switch_enableScreen", data);
        editor.apply();
    }

    public final boolean round_corner_switch_enable() {
        return preferences.getBoolean("round_corner_switch_enable", false);
    }
    public final void set_round_corner_switch_enable(boolean data) {
        editor.putBoolean("round_corner_switch_enable", data);
        editor.apply();
    }

    public final int key_current_music_round_radius() {
        return preferences.getInt("key_current_music_round_radius", 10);
    }

    public final int key_current_music_type() {
        return preferences.getInt("key_current_music_type", 2);
    }

    public final int key_current_music_thick() {
        return preferences.getInt("key_current_music_thick", 20);
    }


    /**
     * Defaults to type 1 until set_key_current_edge_lighting_type writes a value.
     */
    public final int key_current_edge_lighting_type() {
        return preferences.getInt("key_current_edge_lighting_type", 1);
    }

    public final void set_key_current_edge_lighting_type(int data) {
        editor.putInt("key_current_edge_lighting_type", data);
        editor.apply();
    }


    /**
     * Returns true until setIsFirstLaunch(false) has been applied, so a fresh install reports a
     * first launch.
     */
    public boolean getIsFirstLaunch() {
        return preferences.getBoolean(isFirstLaunchPref, true);
    }

    public void setIsFirstLaunch(boolean is_first_launch) {
        editor.putBoolean(isFirstLaunchPref, is_first_launch);
        editor.apply();
    }


}
