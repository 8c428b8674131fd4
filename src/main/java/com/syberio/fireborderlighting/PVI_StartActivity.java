/*
 * Start screen that checks connectivity, handles ad consent, requests permissions and routes taps
 * on its image buttons to other screens. onCreate first uses network state to pick the background,
 * then either runs the consent check or goes straight to goToMain, which loads the interstitial
 * and banner and asks for storage permissions. It then sizes and wires the buttons, opens
 * notification-listener settings if this package is not enabled, and asks for overlay permission.
 * Each button except the wallpaper one shows the interstitial first when it is loaded and acts
 * once the ad closes; otherwise it acts at once. The consent flag lives in a private preferences
 * file that setPref writes and isConsentDone reads.
 */
package com.syberio.fireborderlighting;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class PVI_StartActivity extends AppCompatActivity {

    AdView adView;
    ImageView startborderedge;
    ImageView notificationedge;
    ImageView setliveedgefire;
    ImageView btn_shareapp;
    ImageView btn_moreapp;
    ImageView btn_rateus;
    ImageView btn_privacy;
    boolean m_setup;
    InterstitialAd interstitialAd;
    /**
     * Public request code; within this class it is only compared in onRequestPermissionsResult.
     */
    public static int MY_REQUEST_CODE = 14;
    /**
     * Both storage permissions are checked together by checkPermission and requested together with
     * code 1.
     */
    public static String[] PERMISSIONS =
            {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

    @RequiresApi(api = android.os.Build.VERSION_CODES.M)
    public void requestStoragePermissions (){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (checkPermission(PERMISSIONS, this) != 0) {
                requestPermissions(PERMISSIONS, 1);
            }
        }
    }

    public void addOverlay(){
        // Settings.canDrawOverlays exists only from M, so older versions skip the settings screen;
        // request code 11 tags that activity's result.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                startActivityForResult(new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 11);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the code used by requestStoragePermissions.
        if (requestCode == 1) {
            if(grantResults.length == 4) {

            }
        }

        if (requestCode == MY_REQUEST_CODE) {
            int result = grantResults[0];
            if (result == PackageManager.PERMISSION_GRANTED) {

            } else {

            }
        }
    }

    /**
     * Sums checkSelfPermission results: PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so
     * the total is 0 only when every permission is granted, and otherwise it is minus the number
     * denied. If write is denied and read is granted, the result is -1; an empty array gives 0.
     */
    public static int checkPermission(final String[] reqPermission, final Context context) {
        int result = 0;
        for (final String permission: reqPermission) {
            result += ContextCompat.checkSelfPermission(context, permission);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pvi_activity_start);
        // Keeps the display on while this screen is in front.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout rootLayout = findViewById(R.id.rrr);
        boolean isMobileAvailable = false,isMobileConnect = false;
        boolean isWifiAvaliable = false,isWifiConnect = false;

        // getNetworkInfo returns null for a network type the device lacks, so each availability
        // flag only records that the type exists; the connection itself is checked below.
        ConnectivityManager connectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiInfo != null)
        {
            isWifiAvaliable = true;
        }

        NetworkInfo mobileInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mobileInfo != null)
        {
            isMobileAvailable = true;
        }

        if (isWifiAvaliable | isMobileAvailable)
        {

            isWifiConnect = isWifiAvaliable && wifiInfo.isConnected();
            isMobileConnect = isMobileAvailable && mobileInfo.isConnected();

            // exit_bg is applied only with a live Wi-Fi or mobile connection. Otherwise, and when
            // neither type exists, a toast is shown and the layout keeps its default background.
            if(isWifiConnect || isMobileConnect){

                rootLayout.setBackground(getResources().getDrawable(R.drawable.exit_bg));

            }else{
                Toast.makeText(this,"No Internet Connection",Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,"No Internet Connection",Toast.LENGTH_LONG).show();
        }
        interstitialAd = new InterstitialAd(this); // not loaded until goToMain; the buttons may be tapped before it
        initConsentSDK(this);
        // The consent dialog appears only when the flag is unset, a network is connected and the
        // user is located in the EEA; any other case goes straight to ads and permissions.
        if (!isConsentDone() && isNetworkAvailable() && ConsentSDK.isUserLocationWithinEea(this)) {
    consentSDK.checkConsent(new ConsentSDK.ConsentCallback() {
        @Override
        public void onResult(boolean isRequestLocationInEeaOrUnknown) {
            // Records consent so later launches skip the check, closes the SDK dialog, then
            // continues with ads and permissions.
            setPref();
            ConsentSDK.Builder.dialog.dismiss();
            goToMain();
        }
    });
} else {
    goToMain();
}



        m_setup = false;
        startborderedge= findViewById(R.id.startedgebtn);
        notificationedge= findViewById(R.id.notificationedge);
        setliveedgefire= findViewById(R.id.setliveedgefire);
        btn_shareapp = findViewById(R.id.btn_shareapp);
        btn_moreapp = findViewById(R.id.btn_moreapp);
        btn_rateus = findViewById(R.id.btn_rateus);
        btn_privacy =findViewById(R.id.btn_privacypolicy);
        // The wallpaper button skips the interstitial and opens the picker directly.
        findViewById(R.id.btn_setwallpaper).setOnClickListener(new LiveWallpaperClickListener());
        // Must follow the findViewById calls above, since it sets layout params on those views.
        popuplayout();

        // The secure setting holds the enabled notification listener components as one string and
        // is null when none are set; checking for the package name accepts any of this app's
        // components.
        final String enabledListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");

        final String packageName = getPackageName();

        if (enabledListeners == null || !enabledListeners.contains(packageName))
        {
            // Opens the notification access screen each time this activity is created, until the
            // app is enabled there.
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        }

        addOverlay();
        btn_privacy.setOnClickListener ( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at tap time, so a tap sees the instance that loadInterstitial
                // put in place, not the one made in onCreate. Setting the listener just before
                // show makes the action run after the user closes the ad; with no ad loaded the
                // action runs immediately.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Intent openActivity = new Intent(PVI_StartActivity.this, PVI_Priv_policy.class);
                            startActivity(openActivity);
                        }
                    });
                    interstitialAd.show();
                } else {
                    Intent openActivity = new Intent(PVI_StartActivity.this, PVI_Priv_policy.class);
                    startActivity(openActivity);
                }
            }
        });

        btn_shareapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same pattern; both branches build the same subject and text, and createChooser
                // lets the user pick the sharing app.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Intent myIntent = new Intent(Intent.ACTION_SEND);
                            myIntent.setType("text/plain");
                            String shareBody = "See "+getString(R.string.app_name)+" from -  https://play.google.com/store/apps/details?id="+getPackageName();
                            String shareSub = getString(R.string.app_name);
                            myIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                            myIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            startActivity(Intent.createChooser(myIntent, "Share Application"));
                        }
                    });
                    interstitialAd.show();
                } else {
                    Intent myIntent = new Intent(Intent.ACTION_SEND);
                    myIntent.setType("text/plain");
                    String shareBody = "See "+getString(R.string.app_name)+" from -  https://play.google.com/store/apps/details?id="+getPackageName();
                    String shareSub = getString(R.string.app_name);
                    myIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                    myIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(myIntent, "Share Application"));
                }
            }
        });
        btn_moreapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            // The target address comes from the more_app string resource.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.more_app)));
                            startActivity(intent);
                        }
                    });
                    interstitialAd.show();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.more_app)));
                    startActivity(intent);
                }
            }
        });
        btn_rateus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            // The market scheme opens an installed store app; if no activity
                            // handles it, ActivityNotFoundException switches to the store's web
                            // page instead.
                            try {
                                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(myAppLinkToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                    });
                    interstitialAd.show();
                } else {
                    try {
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(myAppLinkToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            }
        });



        startborderedge.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same interstitial-then-navigate pattern, here leading to the settings screen.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Intent openActivity = new Intent(PVI_StartActivity.this, PVI_MainSettingsActivity.class);
                            startActivity(openActivity);
                        }
                    });
                    interstitialAd.show();
                } else {
                    Intent openActivity  = new Intent(PVI_StartActivity.this,PVI_MainSettingsActivity.class);
                    startActivity(openActivity);
                }
            }
        });

        setliveedgefire.setOnClickListener ( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Intent openActivity = new Intent(PVI_StartActivity.this, PVI_ThemeActivity.class);
                            startActivity(openActivity);
                        }
                    });
                    interstitialAd.show();
                } else {
                    Intent openActivity = new Intent(PVI_StartActivity.this, PVI_ThemeActivity.class);
                    startActivity(openActivity);
                }
            }
        });

        notificationedge.setOnClickListener ( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            Intent openActivity = new Intent(PVI_StartActivity.this, PVI_LightingActivity.class);
                            startActivity(openActivity);
                        }
                    });
                    interstitialAd.show();
                } else {
                    Intent openActivity = new Intent(PVI_StartActivity.this, PVI_LightingActivity.class);
                    startActivity(openActivity);
                }
            }
        });
    }

    // Opens the system picker for this app's live wallpaper
    class LiveWallpaperClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(PVI_StartActivity.this, PVI_BorderlightWallpaperService.class));
            startActivity(intent);

            // Called right after startActivity, so the fade animations apply to that transition.
            overridePendingTransition(R.anim.introfadein, R.anim.introfadeout);
        }
    }



    /**
     * Scales button sizes from a 1080 by 1920 design to the real display, multiplying before
     * dividing to keep integer precision. On 720 by 1280, small buttons get 720*244/1080 = 162 by
     * 1280*182/1920 = 121 pixels and big ones 402 by 76.
     */
    void popuplayout(){
        RelativeLayout.LayoutParams smallButtonParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*244 / 1080,getResources().getDisplayMetrics().heightPixels*182/1920);
        smallButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // One params object is shared by the four small buttons and another by the three big ones,
        // each centered in its parent.
        btn_shareapp.setLayoutParams(smallButtonParams);
        btn_moreapp.setLayoutParams(smallButtonParams);
        btn_privacy.setLayoutParams(smallButtonParams);
        btn_rateus.setLayoutParams(smallButtonParams);

        RelativeLayout.LayoutParams bigButtonParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels*603 / 1080,getResources().getDisplayMetrics().heightPixels*114/1920);
        bigButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        startborderedge.setLayoutParams(bigButtonParams);
        notificationedge.setLayoutParams(bigButtonParams);
        setliveedgefire.setLayoutParams(bigButtonParams);

    }

    /**
     * Replaces the instance created in onCreate, so isLoaded turns true only after this request
     * completes. The ad unit comes from a string resource and the request is built by ConsentSDK.
     */
    private void loadInterstitial() {
        // Load a fulscreen ad.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.fullscreen_id));
        interstitialAd.loadAd(ConsentSDK.getAdRequest(this));
    }

    private ConsentSDK consentSDK;

    private void initConsentSDK(Context context) {
        // The privacy policy address and publisher id come from string resources.
        consentSDK = new ConsentSDK.Builder(this)
                .addCustomLogTag("CUSTOM_TAG") // Add custom tag
                .addPrivacyPolicy(getString(R.string.privacy_link)) // Add your privacy policy url
                .addPublisherId(getString(R.string.publisher_id)) // Add your admob publisher id
                .build();
    }

    /**
     * Runs once per onCreate, either directly or from the consent callback; it loads both ad types
     * and asks for storage permissions.
     */
    private void goToMain() {
        loadInterstitial();
        requestStoragePermissions();loadBanner();
    }
    void setPref()
    {
        // Uses the same file and key as isConsentDone; apply writes in the background.
        SharedPreferences settings = getSharedPreferences("consentpreff", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isDone", true);
        editor.apply();
    }

    boolean isConsentDone()
    {
        SharedPreferences settings = getSharedPreferences("consentpreff", MODE_PRIVATE);
        // Defaults to false, so a fresh install counts as not done.
        return settings.getBoolean("isDone", false);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Unlike the per-type checks in onCreate, this looks only at the active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void loadBanner() {
        // Looks up the banner view here, so it works even when goToMain runs before the buttons
        // are found.
        adView = findViewById(R.id.adView);
        adView.loadAd(ConsentSDK.getAdRequest(this));
    }
}
