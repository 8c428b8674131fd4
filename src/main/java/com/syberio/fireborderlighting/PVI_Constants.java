package com.syberio.fireborderlighting;

public class PVI_Constants {
    /**
     * The file name of the background image.
     */
    public static final String BACKGROUND_IMAGE_FILENAME = "bg.png";

    /**
     * Whether to enable the notch approximation.
     */
    public static final String PREF_ENABLE_NOTCH = "enablenotch";

    /**
     * The radius to clip the top edges of the screen to simulate rounded corners.
     */
    public static final String PREF_RADIUS_TOP = "radiustop";

    /**
     * The radius to clip the bottom edges of the screen to simulate rounded corners.
     */
    public static final String PREF_RADIUS_BOTTOM = "radiusbottom";

    /**
     * The overall width of the notch (actually HALF the overall width).
     */
    public static final String PREF_NOTCH_WIDTH = "notchwidth";

    /**
     * How far down the notch extends into the screen.
     */
    public static final String PREF_NOTCH_HEIGHT = "notchheight";

    /**
     * The radius to clip the top edges of the notch to simulate rounded corners.
     */
    public static final String PREF_NOTCH_RADIUS_TOP = "notchradiustop";

    /**
     * The radius to clip the bottom edges of the notch to simulate rounded corners.
     */
    public static final String PREF_NOTCH_RADIUS_BOTTOM = "notchradiusbottom";

    /**
     * How soft/round the bottom edge of the notch should be.
     */
    public static final String PREF_NOTCH_FULLNESS_BOTTOM = "notchfullnessbottom";

    /**
     * The size of the border when unlocked.
     */
    public static final String PREF_BORDER_SIZE = "bordersize";

    /**
     * The size of the border when locked.
     */
    public static final String PREF_BORDER_SIZE_LOCKSCREEN = "bordersizelockscreen";

    /**
     * The speed at which the gradient rotates.
     */
    public static final String PREF_CYCLE_SPEED = "cyclespeed";

    /**
     * Whether to show a background image.
     */
    public static final String PREF_ENABLE_IMAGE = "enableimage";

    /**
     * Whether the background image has recently been updated.
     */
    public static final String PREF_HAS_NEW_IMAGE = "hasnewimage";

    /**
     * How much the background image should be desaturated (black and white) when locked.
     */
    public static final String PREF_IMAGE_DESATURATION_LOCKED = "imagedesaturationlocked";

    /**
     * How much the background image should be desaturated (black and white) when unlocked.
     */
    public static final String PREF_IMAGE_DESATURATION_UNLOCKED = "imagedesaturationunlocked";

    /**
     * How much the background image should be darkened when locked. (Higher values are more visible)
     */
    public static final String PREF_IMAGE_VISIBILITY_LOCKED = "imagevisibilitylocked";

    /**
     * How much the background image should be darkened when unlocked. (Higher values are more visible)
     */
    public static final String PREF_IMAGE_VISIBILITY_UNLOCKED = "imagevisibilityunlocked";
}
