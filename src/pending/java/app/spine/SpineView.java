package app.spine;

/**
 * The callback runs on completion, or at once if the animation cannot start.
 */
public interface SpineView {
    void playAnimation(int track, String name, boolean loop, g5.a_2 callback);

    void setOffset(float x, float y);
}
