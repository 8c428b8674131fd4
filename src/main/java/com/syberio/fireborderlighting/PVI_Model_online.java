/*
 * Pairs a path string with an online flag, set in the constructor and read through two getters.
 */
package com.syberio.fireborderlighting;

public class PVI_Model_online {
    String path;
    boolean online;

    public PVI_Model_online(String path, boolean online) {
        this.path = path;
        this.online = online;
    }

    public String getPath() {
        return path;
    }

    public boolean isOnline() {
        return online;
    }
}
