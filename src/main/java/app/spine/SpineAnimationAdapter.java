/*
 * Gives every Spine animation-state listener callback an empty body, so a subclass overrides only
 * the events it needs, as the fragment does for complete.
 */
package app.spine;

import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Event;

/**
 * Abstract with no abstract methods, so it is only instantiated through subclasses.
 */
public abstract class SpineAnimationAdapter implements AnimationState.AnimationStateListener {
    @Override
    public void start(AnimationState.TrackEntry entry) {

    }

    @Override
    public void interrupt(AnimationState.TrackEntry entry) {

    }

    @Override
    public void end(AnimationState.TrackEntry entry) {

    }

    @Override
    public void dispose(AnimationState.TrackEntry entry) {

    }

    @Override
    public void complete(AnimationState.TrackEntry entry) {

    }

    @Override
    public void event(AnimationState.TrackEntry entry, Event event) {

    }
}
