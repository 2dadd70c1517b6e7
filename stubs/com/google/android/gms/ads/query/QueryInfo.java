// Stand-in for Google Mobile Ads' QueryInfo (the SCAR adapters' signals; not used by any job): a type only.
package com.google.android.gms.ads.query;

public class QueryInfo {
}
