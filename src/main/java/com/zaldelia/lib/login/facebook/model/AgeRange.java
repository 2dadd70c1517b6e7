package com.zaldelia.lib.login.facebook.model;

import java.io.Serializable;

/**
 * The age_range object of a Facebook user profile; either bound may be absent and stays null.
 */
public final class AgeRange implements Serializable {
    private Integer min;
    private Integer max;

    public final Integer getMin() {
        return min;
    }

    public final Integer getMax() {
        return max;
    }
}
