// Stand-in for the Unity SCAR adapter internals that app/ads/unity/ScarAdapter.java imports (not served;
// not used by any job): only the members the adapter calls.
package app.ads.unity.core;

public interface AdLoadCallback {
    void onAdLoaded();
}
