package com.zaldelia.lib.ad.model;

/**
 * What the ad lib tells its listeners about one ad: its type ("Banner", "Interstitial",
 * "Rewarded", "OpenApp"), unit id, network name, placement and format label. Built only by the
 * lib, which assigns the fields directly.
 */
public class AdInfo {
    public String type;
    public String adId;
    public String name;
    public String page;
    public String label;
}
