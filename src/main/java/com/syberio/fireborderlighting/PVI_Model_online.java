package com.syberio.fireborderlighting;

public class PVI_Model_online {
    String path;
    boolean flag;

    public PVI_Model_online(String path, boolean flag) {
        this.path = path;
        this.flag = flag;
    }

    public String getStrpath() {
        return path;
    }

    public boolean getflag() {
        return flag;
    }
}
