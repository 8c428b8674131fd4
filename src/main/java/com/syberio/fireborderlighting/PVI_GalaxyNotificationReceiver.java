/*
 * Handles boot, phone-state and package broadcasts. Boot and phone-state both work out whether the
 * phone is ringing and, if the "enable" preference is on, send ACTION_IN_COMING_CALL with that
 * flag to PVI_GalaxyLightingService through PVI_AppConstant.startServices. Package events keep the
 * app list in PVI_DatabaseHelper up to date: an uninstall deletes the row and a new launchable app
 * is inserted with status 1, while this app's own package is skipped both ways.
 */
package com.syberio.fireborderlighting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PVI_GalaxyNotificationReceiver extends BroadcastReceiver {
    PVI_DatabaseHelper databaseHelper;
    PVI_AppPrefrences appPrefrences;
    boolean callState = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        // The helpers are created per broadcast from the context it arrives with.
        databaseHelper = new PVI_DatabaseHelper(context);
        appPrefrences = new PVI_AppPrefrences(context);
        switch (action) {

            // A boot intent has no EXTRA_STATE, and equals on null is false, so boot sends a
            // not-ringing call event, which makes the service detach any edge view and add a new
            // one.
            case Intent.ACTION_BOOT_COMPLETED:
            case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                Log.i("onCallStateChanged", "onCallStateChanged: " + intent.getStringExtra(TelephonyManager.EXTRA_STATE));
                callState = TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
                changeToolService(context, callState);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                onPackageRemoved(context, intent);
                break;
            case Intent.ACTION_PACKAGE_ADDED:
                onPackageAdded(context, intent);
                break;
        }
    }


    private void changeToolService(Context mContext, boolean isCall) {
        // A separate preferences file and key both named "enable"; the default false means nothing
        // is sent until it is set.
        SharedPreferences preferences = mContext.getSharedPreferences("enable", Context.MODE_PRIVATE);
        if (preferences.getBoolean("enable", false)) {
            Intent intent = new Intent(mContext, PVI_GalaxyLightingService.class);
            intent.setAction("ACTION_IN_COMING_CALL");
            intent.putExtra("ACTION_IN_COMING_CALL", isCall);
            PVI_AppConstant.startServices(intent, mContext);
        }


    }


    private void onPackageRemoved(Context context, Intent intent) {
        // For a data URI such as package:com.example.app, the scheme-specific part is the package
        // name.
        String packageName = intent.getData().getEncodedSchemeSpecificPart();
        Log.i("onCallStateChanged", "onPackageRemoved: " + packageName);

        // EXTRA_REPLACING is true during an app update, so the stored row survives updates.
        if (!packageName.equalsIgnoreCase(context.getPackageName()) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {

            // A negative id means the package is not stored, so nothing is deleted.
            int id = databaseHelper.findId(packageName);
            if (id >= 0)
                databaseHelper.deletePackage(id);
        }

    }


    private void onPackageAdded(Context context, Intent intent) {

        String packageName = intent.getData().getEncodedSchemeSpecificPart();
        Log.i("onCallStateChanged", "onPackageAdded: " + packageName);

        if (!packageName.equalsIgnoreCase(context.getPackageName())) {
            // An app is inserted only when it is not already stored and has a launcher intent, so
            // repeated broadcasts add no duplicate row.
            PVI_PackagesModel packagesModel = databaseHelper.findPackage(packageName);
            if (packagesModel == null)
                if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null)
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        ApplicationInfo applicationInformation =
                                packageManager.getApplicationInfo(packageName, 0);
                        PVI_PackagesModel aPackage = new PVI_PackagesModel();
                        aPackage.packageName = applicationInformation.packageName;
                        aPackage.appName = applicationInformation.loadLabel(packageManager).toString();
                        aPackage.status = 1;
                        databaseHelper.insertPackage(aPackage);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
        }

    }

}
