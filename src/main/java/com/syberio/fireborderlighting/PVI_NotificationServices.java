/*
 * Notification listener that keeps a static list of the notifications currently posted. When the
 * enablen flag is on, each posted notification starts PVI_GalaxyLightingService with the
 * ACTION_IN_COMING_NOTIFICATION action. The list is refilled from getActiveNotifications on
 * connect, then updated on each post and removal by notification key. The static fields let other
 * classes read the list and the running instance without binding.
 */
package com.syberio.fireborderlighting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class PVI_NotificationServices extends NotificationListenerService {
    Context context;
    public static String
            msg = "",
            appp,
            pkg_name;
    /**
     * Shared through a static field. onNotificationPosted removes any entry with the same key
     * before adding, so a post never leaves two entries under one key.
     */
    public static ArrayList<StatusBarNotification>
            statusBarNotifications = new ArrayList<StatusBarNotification>();
    SharedPreferences sharedPreferences;

    /**
     * Set in onCreate to the running instance.
     */
    public static PVI_NotificationServices notificationServices;


    @SuppressLint("NewApi")
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // Removing the old entry first moves an updated notification to the end instead of listing
        // it twice.
        statusBarNotifications.removeIf(n -> n.getKey().equals(sbn.getKey()));
        statusBarNotifications.add(sbn);

        context = PVI_NotificationServices.this;

        // The flag lives in its own preferences file named enablen, not in the main settings file.
        // A missing flag means off.
        SharedPreferences prefs = getSharedPreferences("enablen", MODE_PRIVATE);
        boolean prefsEnableNotific = prefs.getBoolean("enablen", false);

        if (prefsEnableNotific) {
            Intent serviceIntent = new Intent(context, PVI_GalaxyLightingService.class);
            serviceIntent.setAction("ACTION_IN_COMING_NOTIFICATION");
            serviceIntent.putExtra("ACTION_IN_COMING_NOTIFICATION", true);
            PVI_AppConstant.startServices(serviceIntent, context);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        statusBarNotifications.removeIf(n -> n.getKey().equals(sbn.getKey()));

    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);

    }

    @Override
    public void onListenerConnected() {
        // Clearing first drops entries left over from an earlier connection.
        statusBarNotifications.clear();
        statusBarNotifications.addAll(Arrays.asList(getActiveNotifications()));
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        super.onListenerConnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = PVI_NotificationServices.this;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
    }

    @Override
    public void onCreate() {
        notificationServices = PVI_NotificationServices.this;
        super.onCreate();
    }
}
