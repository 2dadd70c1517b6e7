package app.spine;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;

/**
 * Receives the fragment through registerView after its skeleton loads. isDebugEnabled is read
 * once, in onCreateView.
 */
public interface SpineHost extends AndroidFragmentApplication.Callbacks {
    void registerView(SpineView view);

    /**
     * Off unless a host turns it on.
     */
    default boolean isDebugEnabled() {
        return false;
    }

    /**
     * The animations never ask their host to leave, so hosts need not handle it.
     */
    @Override
    default void exit() {
    }
}
