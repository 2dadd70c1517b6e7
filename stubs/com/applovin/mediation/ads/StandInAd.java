// Stand-in for the AppLovin MAX SDK (published, but its dependency tree does not resolve from the
// registries this build reaches, and an ad network is not rebuilt in any case): the ad and error objects
// it hands to listeners.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;

final class StandInAd implements MaxAd, MaxReward {
    private final String adUnitId;
    private final MaxAdFormat format;

    StandInAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    @Override public String getAdUnitId() { return adUnitId; }

    @Override public String getNetworkName() { return "stand-in"; }

    @Override public String getPlacement() { return null; }

    @Override public double getRevenue() { return 0; }

    @Override public MaxAdFormat getFormat() { return format; }

    static MaxError error(final String message) {
        return new MaxError() {
            @Override public String getMessage() { return message; }
        };
    }
}
