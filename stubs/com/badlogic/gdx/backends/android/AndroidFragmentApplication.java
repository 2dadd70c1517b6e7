/*
 * Stand-in for libGDX's Android backend (gdx-backend-android): the fragment that runs a libGDX
 * application on a GL surface. A GL renderer can't run under the host, so this one gives the
 * fragment a plain view instead of a GL surface and never creates or renders the application
 * listener (its atlas, skeleton and animation state stay unloaded). Once that view is attached, it
 * tells the fragment that the view is ready through onReady(), where the real backend's
 * application would report itself ready from create(). A subclass that waits for that overrides
 * onReady(); with nothing loaded, it ends each animation it is asked to play at once.
 */
package com.badlogic.gdx.backends.android;

import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.badlogic.gdx.ApplicationListener;

public class AndroidFragmentApplication extends Fragment {

    /** What the hosting activity or fragment does for the application. */
    public interface Callbacks {
        void exit();
    }

    public View initializeForView(ApplicationListener listener, AndroidApplicationConfiguration config) {
        FrameLayout view = new FrameLayout(requireContext());
        view.post(this::onReady);
        return view;
    }

    /** Runs on the main thread once the view from initializeForView is attached. */
    public void onReady() {
    }
}
