// Stand-in for the AppLovin MAX SDK (not served by any public registry): only the members the app calls.
package com.applovin.mediation;

public interface MaxError {
    String getMessage();
}
