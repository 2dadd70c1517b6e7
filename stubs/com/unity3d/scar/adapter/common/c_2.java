// Stand-in for the Unity SCAR adapter internals (Unity Ads' bridge to Google Mobile Ads; not served):
// only the members the app calls.
package com.unity3d.scar.adapter.common;

/** The ads error handler an adapter is built with. */
public class c_2 {
}
