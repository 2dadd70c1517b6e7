// Stand-in for a DigitalTurbine Ignite error code (not served; used only by app/errors/ErrorReports.java,
// which no job calls): only the member the app calls.
package com.digitalturbine.ignite.authenticator.events;

public class c_2 {
    private final String code;

    public c_2(String code) {
        this.code = code;
    }

    /** The error code as reported. */
    public String e() {
        return code;
    }
}
