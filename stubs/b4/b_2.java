// Stand-in for the Unity SCAR adapter internals (Unity Ads' bridge to Google Mobile Ads; not served):
// only the members the app calls.
package b4;

/** Collects the signals into the given store. */
public class b_2 {
    private final y3.g_2 store;

    public b_2(y3.g_2 store) {
        this.store = store;
    }
}
