// Stand-in for the Unity SCAR adapter internals that app/ads/unity/ScarAdapter.java imports (not served;
// not used by any job): only the members the adapter calls.
package app.ads.unity.core;

/** One ad request; its key names the loaded ad. */
public class AdRequest {
    private final String key;

    public AdRequest(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
