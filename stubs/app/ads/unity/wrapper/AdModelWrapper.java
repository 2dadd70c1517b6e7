// Stand-in for the Unity SCAR adapter internals that app/ads/unity/ScarAdapter.java imports (not served;
// not used by any job): only the members the adapter calls.
package app.ads.unity.wrapper;

import app.ads.unity.model.AdModel;

public class AdModelWrapper {
    private final AdModel model;

    public AdModelWrapper(AdModel model) {
        this.model = model;
    }
}
