/*
 * Lets a host play Spine animations and move the skeleton.
 */
package app.spine;

import kotlin.jvm.functions.Function0;

public interface SpineView {
    void playAnimation(int track, String name, boolean loop, Function0<?> callback);

    void setOffset(float x, float y);
}
