// Stand-in for the Unity SCAR adapter internals (Unity Ads' bridge to Google Mobile Ads; not served):
// only the members the app calls.
package y3;

import com.google.android.gms.ads.query.QueryInfo;

import java.util.HashMap;
import java.util.Map;

/** The signals kept per placement. */
public class g_2 {
    private final Map<String, QueryInfo> signals = new HashMap<>();

    public Object a(String placementId) {
        QueryInfo info = signals.get(placementId);
        if (info == null) {
            info = new QueryInfo();
            signals.put(placementId, info);
        }
        return info;
    }
}
