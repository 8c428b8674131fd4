// Stand-in for Google Play services ads (not rebuilt): a request that carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
}
