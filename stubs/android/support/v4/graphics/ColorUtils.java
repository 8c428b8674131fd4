// Replacement for the Android support library's ColorUtils (not served here): the members the app calls.
package android.support.v4.graphics;

public class ColorUtils {

    public static int setAlphaComponent(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
