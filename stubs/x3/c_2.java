// Stand-in for the Unity SCAR adapter internals (Unity Ads' bridge to Google Mobile Ads; not served):
// only the members the app calls.
package x3;

/** The ad unit a load is for. */
public class c_2 {
    private final String placementId;

    public c_2(String placementId) {
        this.placementId = placementId;
    }

    public String c() {
        return placementId;
    }
}
