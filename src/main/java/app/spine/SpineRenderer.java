/*
 * Driven by libGDX: the fragment constructs it with asset paths, then libGDX calls create() on its
 * render thread, resize() when the surface changes, render() each frame and dispose() at the end.
 * create() picks binary or JSON loading by file suffix, builds the skeleton and its
 * AnimationState, then calls the ready listener so playback requests have a state to target.
 * Position and the debug flag are held in fields, so values given before create() take effect when
 * the skeleton is built.
 */
package app.spine;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBinary;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.SkeletonRendererDebug;
import com.esotericsoftware.spine.Skin;
import com.esotericsoftware.spine.utils.TwoColorPolygonBatch;

import app.util.LogUtil;

/**
 * Loads atlas and skeleton in create() and draws one frame per call to render(). The setters may run
 * before create().
 */
public class SpineRenderer extends ApplicationAdapter {
    private OrthographicCamera camera;
    private TwoColorPolygonBatch batch;
    private SkeletonRenderer renderer;
    private SkeletonRendererDebug debugRenderer;
    private TextureAtlas atlas;
    public Skeleton skeleton;
    /**
     * Public so the fragment can set animations on it directly; null until create() runs.
     */
    public AnimationState animationState;
    private boolean debugEnabled = false;
    /**
     * Off-screen default until setPosition2 supplies a position.
     */
    private float x = -10000;
    private float y = -10000;
    private String atlasPath;
    private String skeletonPath;
    private float scale;
    private SkeletonReadyListener readyListener;

    public SpineRenderer(String atlasPath, String skeletonPath, float scale, SkeletonReadyListener readyListener) {
        this.atlasPath = atlasPath;
        this.skeletonPath = skeletonPath;
        this.scale = scale;
        this.readyListener = readyListener;
    }

    @Override
    public void render() {
        // Clearing to fully transparent black each frame lets the transparent surface show what
        // lies beneath.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        // 16384: color buffer bit
        Gdx.gl.glClear(16384);
        float delta = Gdx.graphics.getDeltaTime();

        try {
            // A failure in the state update is dropped so the frame still applies a pose and
            // draws.
            animationState.update(delta);
        } catch (Exception e) {

        }
        // Order matters: the pose is applied, the skeleton's time advances, and world transforms
        // are computed last so drawing uses this frame's bone positions.
        animationState.apply(skeleton);
        skeleton.update(delta);
        skeleton.updateWorldTransform();

        // The camera size comes from resize; its matrix is copied into the batch every frame.
        camera.update();
        batch.getProjectionMatrix().set(camera.combined);
        if(debugEnabled)
            debugRenderer.getShapeRenderer().setProjectionMatrix(camera.combined);
        batch.begin();
        renderer.draw(batch, skeleton);
        batch.end();
        if(debugEnabled)
            debugRenderer.draw(skeleton);
    }

    @Override
    public void resize(int width, int height) {
        // The guard covers a resize arriving before create() has built the camera.
        if (camera != null)
            camera.setToOrtho(false);
    }

    /**
     * Must be set before create(). Enabling it later leaves debugRenderer null when render() draws.
     */
    public void setDebugEnabled(boolean debug){
        debugEnabled = debug;
    }

    @Override
    public void create() {
        camera = new OrthographicCamera();
        batch = new TwoColorPolygonBatch();
        renderer = new SkeletonRenderer();
        // Straight-alpha blending, which has to match how the atlas textures were exported.
        renderer.setPremultipliedAlpha(false);
        // The null check keeps an existing debug drawer if create() runs again.
        if(debugEnabled && debugRenderer==null){
            debugRenderer = new SkeletonRendererDebug();
            debugRenderer.setBoundingBoxes(false);
            debugRenderer.setRegionAttachments(false);
        }

        atlas = new TextureAtlas(Gdx.files.internal(atlasPath));

        SkeletonData data;
        // The suffix alone picks the loader: "hero.bytes" is read as binary, "hero.json" or any
        // other name as JSON; the scale multiplies all lengths and positions at load time.
        if (skeletonPath.endsWith(".bytes")) {
            SkeletonBinary skeletonBinary = new SkeletonBinary(atlas);
            skeletonBinary.setScale(scale);
            data = skeletonBinary.readSkeletonData(Gdx.files.internal(skeletonPath));
        } else {
            SkeletonJson skeletonJson = new SkeletonJson(atlas);
            skeletonJson.setScale(scale);
            data = skeletonJson.readSkeletonData(Gdx.files.internal(skeletonPath));
        }

        skeleton = new Skeleton(data);
        // Applies a position stored by setPosition2 before the skeleton existed.
        skeleton.setPosition(x,y);
        AnimationStateData animationStateData = new AnimationStateData(data);
        animationState = new AnimationState(animationStateData);

        if(debugEnabled) {
            for (Animation anim : data.getAnimations()) {
                LogUtil.logInfo("spine,anim:", anim.getName());
            }
            for (Skin skin : data.getSkins()) {
                LogUtil.logInfo("spine,skin:", skin.getName());
            }
        }
        // Called last, after animationState is assigned, so a listener that registers the view can
        // play animations at once.
        readyListener.onReady();
    }

    /**
     * The position is always stored; it reaches the skeleton now only if create() has already run.
     */
    public void setPosition2(float x,float y){
        this.x = x;
        this.y = y;
        if(skeleton==null)
            return;
        skeleton.setPosition(this.x,this.y);
    }

    @Override
    public void dispose() {
        // Null checks let dispose() run safely even if create() never completed.
        if (atlas != null) {
            atlas.dispose();
        }
        if (batch != null) {
            batch.dispose();
        }
        if (debugRenderer != null) {
            debugRenderer.getShapeRenderer().dispose();
            debugRenderer = null;
        }
    }
}
