// Stand-in for the Unity SCAR adapter internals (Unity Ads' bridge to Google Mobile Ads; not served):
// only the members the app calls.
package com.unity3d.scar.adapter.common;

/** An adapter that loads interstitial, rewarded and banner ads. */
public interface e_2 {
}
