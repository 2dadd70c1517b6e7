// Stand-in for the Facebook SDK (published, but its dependency tree does not resolve from the
// registries this build reaches): only the members the app calls.
// Nothing is sent anywhere; each event is written to the log once the SDK is initialized.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        if (FacebookSdk.isLoggingEnabled()) Log.d("AppEventsLogger", eventName + " " + parameters);
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        if (FacebookSdk.isLoggingEnabled()) Log.d("AppEventsLogger", "purchase " + amount + " " + currency + " " + parameters);
    }
}
