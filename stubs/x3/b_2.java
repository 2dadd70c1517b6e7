// Stand-in for the Unity SCAR adapter internals (Unity Ads' bridge to Google Mobile Ads; not served):
// only the members the app calls.
package x3;

/** Told when a loader has its ad. */
public interface b_2 {
    void onAdLoaded();
}
