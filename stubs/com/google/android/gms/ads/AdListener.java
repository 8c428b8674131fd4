// Stand-in for Google Play services ads (not rebuilt): the listener the app hands to an interstitial.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdClosed() {
    }
}
