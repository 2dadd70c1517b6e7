// Stand-in for the Unity SCAR adapter internals that app/ads/unity/ScarAdapter.java imports (not served;
// not used by any job): only the members the adapter calls.
package app.ads.unity.settings;

/** The settings an ad model is built from: the bid response. */
public class AdSettings {
    private final String bidResponse;

    public AdSettings(String bidResponse) {
        this.bidResponse = bidResponse;
    }
}
