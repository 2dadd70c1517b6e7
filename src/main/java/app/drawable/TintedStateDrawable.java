/*
 * A StateListDrawable that always shows its most recently added drawable, tinted with SRC_ATOP.
 * Every drawable is added with an empty state set, and shownIndex tracks the newest index so
 * onStateChange can select it directly. Once either setter stores the Integer.MAX_VALUE marker,
 * state changes apply activeTint unless a state value is itself a key in colorOverrides. Before
 * that, the filter is cleared.
 */
package app.drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.Hashtable;
import java.util.Map;

public class TintedStateDrawable extends StateListDrawable {
    private int tintColor;
    private Map colorOverrides = new Hashtable();
    private int activeTint = Integer.MIN_VALUE;
    private int shownIndex;

    public TintedStateDrawable(Drawable base) {
        this.addState(new int[0], base);
    }

    /**
     * Reruns onStateChange with the current state so the tint takes effect now rather than at the
     * next state change.
     */
    public void setActiveColor(int color) {
        this.colorOverrides.put(Integer.MAX_VALUE, Integer.MAX_VALUE);
        this.activeTint = color;
        this.onStateChange(this.getState());
    }

    /**
     * This does not rerun onStateChange, so the new drawable and color appear on the next state
     * change.
     */
    public void addStateWithColor(Drawable drawableForState, int color) {
        this.colorOverrides.put(Integer.MAX_VALUE, Integer.MAX_VALUE);
        this.activeTint = color;
        // Incremented before addState so it equals the new drawable's index, since the base
        // drawable sits at index 0.
        this.shownIndex++;
        this.addState(new int[0], drawableForState);
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean override = false;
        for (int state : states) {
            if (this.colorOverrides.containsKey(state)) {
                override = true;
                break;
            }
        }
        if (override) {
            super.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_ATOP);
        } else if (this.colorOverrides != null && this.colorOverrides.containsKey(Integer.MAX_VALUE)) {
            super.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_ATOP);
        } else {
            super.clearColorFilter();
        }
        boolean changed = super.onStateChange(states);
        // Every drawable is added with the empty state set, which matches any state, so the
        // first match would always be base: the one added last is shown instead.
        return this.selectDrawable(this.shownIndex) || changed;
    }
}
