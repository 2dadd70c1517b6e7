// Stand-in for the Facebook SDK (published, but its dependency tree does not resolve from the
// registries this build reaches): only the members the app calls.
package com.facebook.appevents;

public final class AppEventsConstants {
    public static final String EVENT_NAME_INITIATED_CHECKOUT = "fb_mobile_initiated_checkout";
    public static final String EVENT_PARAM_CONTENT_ID = "fb_content_id";
    public static final String EVENT_PARAM_CONTENT_TYPE = "fb_content_type";
    public static final String EVENT_PARAM_CURRENCY = "fb_currency";
    public static final String EVENT_PARAM_VALUE_TO_SUM = "_valueToSum";

    private AppEventsConstants() {
    }
}
