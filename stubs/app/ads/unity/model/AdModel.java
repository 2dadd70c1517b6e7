// Stand-in for the Unity SCAR adapter internals that app/ads/unity/ScarAdapter.java imports (not served;
// not used by any job): only the members the adapter calls.
package app.ads.unity.model;

import app.ads.unity.settings.AdSettings;

public class AdModel {
    private final AdSettings settings;

    public AdModel(AdSettings settings) {
        this.settings = settings;
    }
}
