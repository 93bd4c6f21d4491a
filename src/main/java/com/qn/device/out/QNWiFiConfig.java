/*
 * Holds a scale's Wi-Fi credentials and server address as plain strings, with one check per field
 * that it was given.
 */
package com.qn.device.out;

import android.text.TextUtils;

/**
 * The Wi-Fi network a dual-mode scale joins and the server it sends to.
 */
public class QNWiFiConfig {
    private String ssid;
    private String pwd;
    private String serveUrl;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getServeUrl() {
        return serveUrl;
    }

    public void setServeUrl(String serveUrl) {
        this.serveUrl = serveUrl;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so an unset field fails the same as a blank one.
     * Nothing here checks format or length.
     */
    public boolean checkSSIDVail() {
        return !TextUtils.isEmpty(ssid);
    }

    public boolean checkPWDVail() {
        return !TextUtils.isEmpty(pwd);
    }

    public boolean checkServerVail() {
        return !TextUtils.isEmpty(serveUrl);
    }
}
