/*
 * Holds the intent action names and request codes shared across the app, plus two static helpers.
 * One reports whether this app is an enabled notification listener. The other starts a service in
 * a way that depends on the platform version.
 */
package com.syberio.fireborderlighting;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

public class PVI_AppConstant {
    public static final String LOCK_SCREEN_OPEN = "LOCK_SCREEN_OPEN";
    public static final String ACTION_CHANGE_EDGE_TOOLS= "ACTION_CHANGE_EDGE_TOOLS";
    public static final String ACTION_CHANGE_EDGE_TYPE= "ACTION_CHANGE_EDGE_TYPE";
    public static final String ACTION_SET_ROUNDED_RADIOUS= "ACTION_SET_ROUNDED_RADIOUS";
    public static final String ACTION_SET_ROUNDED_OPECITY= "ACTION_SET_ROUNDED_OPECITY";
    public static final String ACTION_SET_ROUNDED_COLOR1= "ACTION_SET_ROUNDED_COLOR1";
    public static final String ACTION_SET_ROUNDED_COLOR2= "ACTION_SET_ROUNDED_COLOR2";
    public static final String ACTION_SET_ROUNDED_COLOR_OPECITY= "ACTION_SET_ROUNDED_COLOR_OPECITY";
    public static final String ACTION_SET_ROUNDED_VIEW= "ACTION_SET_ROUNDED_VIEW";
    public static final  String ACTION_IN_COMING_CALL = "ACTION_IN_COMING_CALL";
    public static final  String ACTION_IN_COMING_NOTIFICATION = "ACTION_IN_COMING_NOTIFICATION";
    public static final int NOTIFICATION_ACCESS_CODE1 = 505;
    public static final int NOTIFICATION_ACCESS_CODE= 501;
    /**
     * Returns true only when this app's package name is in the system's set of packages with
     * notification listener access.
     */
    public static boolean checkNotificationAccess(Context context) {

        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }
    public static void startServices(Intent mIntent, Context mContext) {
        // Below Android P the service is started normally. On P and above a foreground start is
        // tried first, and if that throws, a plain start is tried. A second failure is only
        // printed, so the caller never sees an exception.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.P){

            mContext.startService(mIntent);

        }else {
            try {

                mContext.startForegroundService(mIntent);

            } catch (Exception m) {
                m.printStackTrace();
                try {
                    mContext.startService(mIntent);
                }catch (Exception m1){
                    m1.printStackTrace();
                }
            }
        }
    }
}
