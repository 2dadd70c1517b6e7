package app.spine;

/**
 * Receives the fragment through registerView after its skeleton loads. isDebugEnabled is read
 * once, in onCreateView.
 */
public interface SpineHost extends com.badlogic.gdx.backends.android.a_2.b_2 {
    void registerView(SpineView view);

    boolean isDebugEnabled();
}
