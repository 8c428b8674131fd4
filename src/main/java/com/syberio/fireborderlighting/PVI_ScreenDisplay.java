/*
 * Builds window layout parameters for a full-screen, see-through overlay, plus the screen and
 * navigation bar measurements those parameters need. getOverlayLayoutParams takes its size from
 * getScreenSize. When the device is rotated so the navigation bar sits at the side, it shifts the
 * window by getNavigationBarHeight. Both navigation bar helpers depend on the system resource
 * check in hasNavigationBar.
 */
package com.syberio.fireborderlighting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class PVI_ScreenDisplay
{
        public static ViewGroup.LayoutParams getOverlayLayoutParams(Context context) {

            // The flags stop the overlay from taking focus or touches, so input reaches the
            // windows beneath, and let it extend past the normal screen limits; MATCH_PARENT is
            // only a starting size.
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.TYPE_SYSTEM_OVERLAY,
                    LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_LAYOUT_IN_SCREEN | LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.TOP | Gravity.LEFT;
            // At rotation 270 the bar is on the left, so x moves the window right by the bar's
            // thickness.
            if(hasSideNavigationBar(context)) {
                params.x = getNavigationBarHeight(context);
            }
            // From O onward, the accessibility overlay type replaces the system overlay type set
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
            }

            int[] arrScreen = getScreenSize(context);

            // Explicit pixel sizes replace MATCH_PARENT; a {1080, 2280} result gives a 1080 by
            // 2280 window.
            params.width = arrScreen[0];
            params.height = arrScreen[1];

            return params;
        }

        @SuppressWarnings("deprecation")
        public static int[] getScreenSize(Context context) {

            int width,height;
            int[] arrScreen = new int[2];

            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();

            // getRealSize (17 and later) counts the system bars, while getSize gives the area left
            // to apps, so the three paths can report different sizes on the same screen. All
            // values follow the current orientation, so width and height swap when the device
            // rotates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealSize(size);
                    width = size.x;
                    height = size.y;
                }
                else {
                    display.getSize(size);
                    width = size.x;
                    height = size.y;
                }
            }
            else {
                width = display.getWidth();
                height = display.getHeight();
            }

            arrScreen[0] = width;
            arrScreen[1] = height;

            return arrScreen;
        }

        public static boolean hasSideNavigationBar(Context context){
            Resources resources = context.getResources();
            return hasNavigationBar(resources) &&
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.N &&
                    ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getRotation() == Surface.ROTATION_270;
        }

        public static int getNavigationBarHeight(Context context) {
            Resources resources = context.getResources();
            int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the name is not defined, so a missing resource or a
            // hidden bar both yield 0.
            if (id > 0 && hasNavigationBar(resources)) {
                return resources.getDimensionPixelSize(id);
            }
            return 0;
        }

        private static boolean hasNavigationBar(Resources resources) {
            int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
            return id > 0 && resources.getBoolean(id);
        }
}
