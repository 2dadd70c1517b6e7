/*
 * Hosts a Spine skeleton in a transparent libGDX surface and exposes playback and positioning
 * through SpineView. newInstance stores the atlas path, skeleton data path and scale as arguments,
 * and onCreateView reads them back to build a SpineRenderer and hand it to libGDX. When the
 * renderer's create() finishes, onReady posts registration with the host onto the view's thread,
 * so the host receives this view only after an animation state exists. The offset is kept in
 * fields so a setOffset made before the renderer exists is still applied.
 */
package app.spine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.esotericsoftware.spine.AnimationState;

import app.util.LogUtil;
import kotlin.jvm.functions.Function0;

public class SpineFragment extends AndroidFragmentApplication implements SpineView, SkeletonReadyListener {
    /**
     * Static and shared by every instance; it stays true unless checkLibrary fails to load the
     * natives, including when checkLibrary is never called.
     */
    private static boolean available = true;
    private SpineRenderer spineRenderer;
    private SpineHost host;
    /**
     * The -10000 default keeps the skeleton far off-screen until setOffset gives a real position.
     */
    private float offsetX = -10000;
    private float offsetY = -10000;

    public static SpineFragment newInstance(String atlasPath, String dataPath, float scale) {
        SpineFragment fragment = new SpineFragment();
        Bundle args = new Bundle();
        args.putString("atlasPath", atlasPath);
        args.putString("dataPath", dataPath);
        args.putFloat("scale", scale);
        fragment.setArguments(args);
        return fragment;
    }

    public static boolean isAvailable() {
        return available;
    }

    private void registerWithHost() {
        host.registerView(this);
    }

    public static void checkLibrary() {
        try {
            GdxNativesLoader.load();
        } catch (Exception e) {
            available = false;
        }
    }

    public void setHost(SpineHost host) {
        this.host = host;
    }


    @Override
    public void onReady() {
        if (host != null) {
            if (getView() != null) {
                // create() runs on the render thread, so posting moves the host call onto the
                // view's thread.
                getView().post(() -> registerWithHost());
            }
        }
    }

    @Override
    public void playAnimation(int track, String name, boolean loop, Function0<?> callback) {
        // The callback is invoked on every path: when the track completes, when setAnimation
        // throws, or at once when nothing can play yet.
        if (spineRenderer != null) {
            AnimationState am = spineRenderer.animationState;
            if (am != null) {
                try {
                    // setAnimation throws for an animation name the skeleton data lacks, which
                    // lands in the catch below.
                    am.setAnimation(track, name, loop).setListener(new SpineAnimationAdapter() {
                        @Override
                        public void complete(AnimationState.TrackEntry entry) {
                            super.complete(entry);
                            if (callback != null) {
                                callback.invoke();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtil.logError("spine err:", e.getMessage());
                    if (callback != null) {
                        callback.invoke();
                    }
                }
                // Returning here keeps the fallback below from firing the callback a second time.
                return;
            }

        }

        // Reached when the view or create() has not run yet, so callers waiting on the callback
        // are not left hanging.
        if (callback != null) {
            callback.invoke();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host given through setHost wins over the attached context.
        if (host == null) {
            try {
                if (context instanceof SpineHost) {
                    host = (SpineHost) context;
                }
            } catch (ClassCastException e) {
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments fall back to an empty path and a scale of 1.
        String atlasPath = args.getString("atlasPath", "");
        String dataPath = args.getString("dataPath", "");
        float scale = args.getFloat("scale", 1);

        spineRenderer = new SpineRenderer(atlasPath, dataPath, scale, this);
        if (host != null) {
            // Must happen here, before libGDX calls create(), since the renderer only builds its
            // debug drawer there.
            spineRenderer.setDebugEnabled(host.isDebugEnabled());
        }
        // Applies an offset set before the view existed; it is only stored until the skeleton is
        // built.
        spineRenderer.setPosition2(offsetX, offsetY);

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.a = 8;
        View view = initializeForView(spineRenderer, config);
        // Drawing above other views on a transparent pixel format lets only the skeleton show over
        // the UI.
        if (view instanceof SurfaceView) {
            SurfaceView glView = (SurfaceView) view;
            glView.setZOrderOnTop(true);
            glView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
        return view;
    }

    @Override
    public void setOffset(float x, float y) {
        // Stored first so onCreateView can apply it if the renderer is not built yet.
        offsetX = x;
        offsetY = y;
        if (spineRenderer != null) {
            spineRenderer.setPosition2(offsetX, offsetY);
        }
    }
}
