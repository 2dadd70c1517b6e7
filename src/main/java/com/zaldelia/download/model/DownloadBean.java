/*
 * Holds the settings and status flags of one download request, together with a static helper that
 * classifies the device's current network connection. Callers fill the bean through its setters
 * and read it back through its getters. The three status flags start false. setFileName writes
 * both the file name and the URL, so the two always end up equal after that call.
 * currentNetworkType reads the platform's connectivity service and maps its answer onto the same
 * NET_TYPE values the bean stores in netType.
 */
package com.zaldelia.download.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.download.DownloadListener;

public class DownloadBean {
    /**
     * Two-valued level kept per download; a new bean starts at LOW.
     */
    public enum LEVEL {
        LOW,
        HIGH
    }

    /**
     * NETWORK_TYPE_ALL serves both as the bean's default and as the result currentNetworkType
     * gives when it cannot name Wi-Fi or mobile.
     */
    public enum NET_TYPE {
        NETWORK_TYPE_WIFI,
        NETWORK_TYPE_MOBILE,
        NETWORK_TYPE_ALL
    }

    /**
     * 获取当前网络状态
     *
     * @return {@link NET_TYPE}
     */
    public static NET_TYPE currentNetworkType(Context context) {
        // A null context gives NETWORK_TYPE_ALL instead of throwing, so callers without a context
        // still get a usable value.
        if (null == context) {
            return NET_TYPE.NETWORK_TYPE_ALL;
        }
        // The service is looked up through the application context, so the same code works whether
        // an Activity or some other context is passed in.
        ConnectivityManager connManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != connManager) {
            // Wi-Fi is checked first, so a device with both Wi-Fi and mobile up reports WIFI. A
            // missing NetworkInfo becomes a null state, which matches neither test. CONNECTING
            // counts the same as CONNECTED.
            NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State state = null == info ? null : info.getState();
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                return NET_TYPE.NETWORK_TYPE_WIFI;
            }
            // Mobile is only consulted when Wi-Fi is neither connected nor connecting.
            info = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            state = null == info ? null : info.getState();
            if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                return NET_TYPE.NETWORK_TYPE_MOBILE;
            }
        }
        // Reached when the service is null, or when neither network is connected or connecting.
        return NET_TYPE.NETWORK_TYPE_ALL;
    }

    private NET_TYPE netType = NET_TYPE.NETWORK_TYPE_ALL;

    private LEVEL level = LEVEL.LOW;

    /**
     * url is written only through setFileName, which copies the file name into it.
     */
    private String fileName, savePath, url;

    private Object tag;

    private boolean wifiOnly = false;

    private DownloadListener listener;

    /**
     * paused, finished and cancelled all start false; finished and cancelled change only through
     * their setters.
     */
    private boolean paused = false;

    private boolean finished = false;

    private boolean cancelled = false;

    public String getFileName() {
        return this.fileName;
    }

    public Object getTag() {
        return this.tag;
    }

    public String getUrl() {
        return this.url;
    }

    public LEVEL getLevel() {
        return this.level;
    }

    public DownloadListener getListener() {
        return this.listener;
    }

    public NET_TYPE getNetType() {
        return this.netType;
    }

    public String getSavePath() {
        return this.savePath;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public boolean isWifiOnly() {
        return this.wifiOnly;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Also overwrites url, so after setFileName("a.zip") getUrl() returns "a.zip" too.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
        this.url = fileName;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }


    public void setLevel(LEVEL level) {
        this.level = level;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }


    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
