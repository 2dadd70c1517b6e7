// Stand-in for the AppLovin MAX SDK (not served by any public registry): only the members the app calls.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    String getNetworkName();

    String getPlacement();

    double getRevenue();

    MaxAdFormat getFormat();
}
