/*
 * Holds one app entry: an id, display name, package name, icon and an integer status, set all at
 * once by the full constructor or left at defaults.
 */
package com.syberio.fireborderlighting;

import android.graphics.drawable.Drawable;

public class PVI_PackagesModel {
    int id;
    String appName;
    String packageName;
    Drawable icon;
    int status;

    public PVI_PackagesModel() {
    }

    public PVI_PackagesModel(int id, String appName, String packageName, Drawable icon, int status) {
        this.id = id;
        this.appName = appName;
        this.packageName = packageName;
        this.icon = icon;
        this.status = status;
    }

    public void setId(int id) {
        this.id = id;
    }
}
