/*
 * Draws short-lived particle effects by stamping one effect bitmap many times onto the canvas,
 * each copy placed, scaled, faded and rotated by a ParticleBean whose fields are driven by
 * ObjectAnimators. A caller sets the bitmap with setEffectBitmap and then calls emit with a point,
 * a size and a count. emit builds a group of beans, stores it in groups under a fresh UUID, and
 * starts an animator set whose end callback removes that group again. Some bean setters invalidate
 * the view, depending on mode, so onDraw repaints every live group each frame. In mode 1 beans fly
 * outward from the point in a radial burst and are drawn plain; in other modes they appear
 * scattered around the point and are drawn as white glowing silhouettes composed in maskBitmap.
 */
package com.callevex.ai.puzzle.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import app.util.BitmapHelper;

public class ParticleView extends View {
    /**
     * effectBitmap is the particle image. maskBitmap is a scratch bitmap of the same size, written
     * through maskCanvas, in which each particle is composed before being drawn to the screen with
     * matrix.
     */
    private Bitmap effectBitmap, maskBitmap;
    private final Matrix matrix = new Matrix();
    private Canvas maskCanvas;
    /**
     * Maps a UUID string to the List of ParticleBean from one emission. emitRandom and emitRadial
     * add entries, and each entry is removed when that emission's animation ends.
     */
    private final Map groups = new HashMap<>();
    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Eases the radial fly-out of dstX and dstY; a factor above 1 makes the slowdown stronger than
     * the default curve.
     */
    private final TimeInterpolator interpolator = new DecelerateInterpolator(
        1.4F);
    /**
     * SRC_IN keeps only the destination's coverage; drawShadowed uses it to repaint the mask's
     * content in one flat colour.
     */
    private final PorterDuffXfermode xfermode = new PorterDuffXfermode(
        PorterDuff.Mode.SRC_IN);
    // 1: radial burst drawn plain, otherwise random particles drawn with a glow
    private int mode = 1;

    /**
     * Lets ParticleBean read mode to decide which of its setters trigger a redraw.
     */
    static int getMode(ParticleView view) {
        return view.mode;
    }

    /**
     * Builds p4 beans for the scattered effect around the centre (p1, p2). Each x and y is offset
     * independently by up to p3 in either direction, so the beans fall inside a square of side
     * 2*p3. Each bean starts invisible (alpha 0) with a scale between 1.5 and 2.1. Its rotate
     * field holds 90, which playFadeAnimation uses as the end angle, not a starting one.
     */
    private List createRandomBeans(float p1, float p2, int p3, int p4) {
        List list = new ArrayList();
        for (int i = 0; i < p4; i++) {
            ParticleBean particleBean = new ParticleBean(this);
            ParticleBean.setX2(particleBean, (random.nextFloat()) *

                    (random.nextBoolean() ? -1 : 1) * p3 + p1);
            ParticleBean.setY2(particleBean, (random.nextFloat()) *

                    (random.nextBoolean() ? -1 : 1) * p3 + p2);
            ParticleBean.setScale2(particleBean, 1.5F + random.nextFloat()
                * 0.6F);
            ParticleBean.setAlpha2(particleBean, 0.0F);
            ParticleBean.setRotate2(particleBean, 90.0F);
            // The first p4/3 beans (integer division) start at once and the rest wait up to a
            // second. With p4 = 10, beans 0 to 2 appear immediately and seven are staggered; with
            // p4 below 3, no bean starts immediately.
            if (i < p4 / 3) {
                ParticleBean.setDelay(particleBean, 0L);
            } else {
                ParticleBean.setDelay(particleBean,
                    (long) ((random.nextFloat()) * 1000.0F));
            }
            list.add(particleBean);
        }
        return list;
    }

    /**
     * Builds p4 beans that all start at (p1, p2), each holding a target point on its own ray. The
     * angles are spaced evenly and then shuffled, so list order and size don't line up with
     * direction.
     */
    private List createRadialBeans(float p1, float p2, int p3, int p4) {
        List list = new ArrayList();
        ArrayList list1 = new ArrayList();
        // With p4 = 8 the step is 45, giving angles 0, 45, ..., 315. If p4 is 0 the step is
        // infinite, but no loop runs and the list comes back empty.
        float step = 360.0F / p4;
        for (int i = 0; i < p4; i++) {
            list1.add(Float.valueOf(step * i));
        }
        Collections.shuffle(list1, random);
        ArrayList list2 = new ArrayList();
        for (int i = 0; i < p4; i++) {
            // Base scales fall by 0.3 per index with a floor of 0.3: 1.3, 1.0, 0.7, 0.4, then 0.3
            // for every further bean. A burst therefore has a few large particles and several
            // small ones.
            list2.add(Float.valueOf(Math.max(0.3F, 1.3F - i * 0.3F)));
        }
        Collections.shuffle(list2, random);
        for (int i = 0; i < p4; i++) {
            ParticleBean particleBean = new ParticleBean(this);
            float floatValue = ((Float) list1.get(i % list1.size()))
                .floatValue();
            // Each bean travels between half and all of p3; with p3 = 75 the distance is 37.5 to
            // 75 pixels along its angle.
            float nextFloat = 0.5F + random.nextFloat() * 0.5F;
            int radius = p3;
            float radius2 = radius * nextFloat;
            // x and y keep the start point for playMoveAnimation. dstX and dstY are set to the
            // target here, and that animation later moves them from the start point to this value.
            ParticleBean.setX2(particleBean, p1);
            ParticleBean.setY2(particleBean, p2);
            ParticleBean.setTargetX(particleBean, p1
                + (float) (Math.cos(Math.toRadians(floatValue)) * radius2));
            ParticleBean.setTargetY(particleBean, p2
                + (float) (Math.sin(Math.toRadians(floatValue)) * radius2));
            // Adds up to 0.3 of jitter on top of the shuffled base scale.
            ParticleBean.setScale2(particleBean, ((Float) list2
                .get(i % list2.size())).floatValue() + random.nextFloat()
                * 0.3F);
            ParticleBean.setAlpha2(particleBean, 1.0F);
            list.add(particleBean);
        }
        return list;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn without a usable effect bitmap, since both draw paths size and compose
        // from it.
        if (!BitmapHelper.isUsable(effectBitmap)) {
            return;
        }

        Iterator iterator = groups.values().iterator();
        while (iterator.hasNext()) {
            Iterator iterator2 = ((List) iterator.next()).iterator();
            while (iterator2.hasNext()) {
                ParticleBean particleBean = (ParticleBean) iterator2.next();
                if (mode == 1) {
                    drawPlain(canvas, particleBean);
                } else {
                    drawShadowed(canvas, particleBean);
                }
            }
        }
    }

    /**
     * Draws a radial bean centred on its current dstX and dstY. The translation puts the top-left
     * corner half the scaled size up and left of that point, and the scale is taken about that
     * same corner so the corner stays put. Example: a 40-pixel-wide bitmap at scale 1.5 with dstX
     * 200 gives tX 170 and spans to 230. Beans with alpha or scale at or below zero are skipped,
     * such as one whose scale has not yet grown from 0.
     */
    private void drawPlain(Canvas canvas, ParticleBean particleBean) {
        if (ParticleBean.getAlpha((particleBean)) <= 0.0
            || ParticleBean.getScale((particleBean)) <= 0.0) {
            return;
        }

        int sc = (int) (ParticleBean.getAlpha((particleBean)) * 255);
        paint.setAlpha(sc);
        float tX = ParticleBean.getTargetX((particleBean))
            - this.effectBitmap.getWidth()
            * ParticleBean.getScale((particleBean)) / 2,
            tY = ParticleBean.getTargetY((particleBean))
                - this.effectBitmap.getHeight()
                * ParticleBean.getScale((particleBean)) / 2;

        this.matrix.setTranslate(tX, tY);
        this.matrix.postScale(

            ParticleBean.getScale((particleBean)),
            ParticleBean.getScale((particleBean)), tX, tY);


        // The mask is cleared and refilled from the effect bitmap on every call because it is a
        // single scratch surface shared by every bean and every draw.
        this.maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        paint.setAlpha(255);
        this.maskCanvas.drawBitmap(this.effectBitmap, 0, 0, paint);

        canvas.drawBitmap(this.maskBitmap, this.matrix, this.paint);
    }

    /**
     * Draws a scattered bean as a white glow centred on its x and y, which stay fixed while alpha,
     * scale and rotate animate. The matrix places and scales the bitmap as drawPlain does, then
     * rotates it about the centre of the scaled image so the particle spins in place.
     */
    private void drawShadowed(Canvas canvas, ParticleBean particleBean) {
        if (ParticleBean.getAlpha((particleBean)) <= 0.0
            || ParticleBean.getScale((particleBean)) <= 0.0) {
            return;
        }

        int sc = (int) (ParticleBean.getAlpha((particleBean)) * 255);
        paint.setAlpha(sc);
        float tX = ParticleBean.getX((particleBean))
            - this.effectBitmap.getWidth()
            * ParticleBean.getScale((particleBean)) / 2,
            tY = ParticleBean.getY((particleBean))
                - this.effectBitmap.getHeight()
                * ParticleBean.getScale((particleBean)) / 2;

        this.matrix.setTranslate(tX, tY);
        this.matrix.postScale(

            ParticleBean.getScale((particleBean)),
            ParticleBean.getScale((particleBean)), tX, tY);
        this.matrix.postRotate(ParticleBean.getRotate((particleBean)), tX
                + this.effectBitmap.getWidth()
                * ParticleBean.getScale((particleBean)) / 2, tY
                + this.effectBitmap.getHeight()
                * ParticleBean.getScale((particleBean)) / 2);

        this.maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        paint.setAlpha(255);
        // The shadow radius is three sevenths of the bitmap width (six sevenths, halved). A
        // 70-pixel-wide bitmap gets a 30-pixel white blur with no offset, forming a halo around
        // the shape inside the mask.
        paint.setShadowLayer(

            6.0F * (this.effectBitmap.getWidth()) / 7 / 2, 0, 0,
            0xFFFFFFFF);
        this.maskCanvas.drawBitmap(this.effectBitmap, 0, 0, paint);
        paint.clearShadowLayer();

        // With SRC_IN, filling the whole mask with opaque white keeps only the pixels already
        // covered by the bitmap and its halo, repainted white with their existing alpha. The
        // xfermode is cleared right after, so later draws with this shared paint composite
        // normally.
        paint.setXfermode(this.xfermode);
        paint.setColor(0xFFFFFFFF);
        this.maskCanvas.drawRect(0, 0,

            this.maskBitmap.getWidth(), this.maskBitmap.getHeight(), paint);
        paint.setXfermode(null);

        // The bean's alpha is restored only for the final draw, because the mask itself was built
        // at full opacity.
        paint.setAlpha(sc);
        canvas.drawBitmap(this.maskBitmap, this.matrix, paint);
    }

    /**
     * Returns null so it can serve as the body of a Function0 lambda; p1 is the UUID key chosen in
     * emitRandom.
     */
    private Object removeRandomGroup(String p1) {
        groups.remove(p1);
        return null;
    }

    private Object removeRadialGroup(String p1) {
        groups.remove(p1);
        return null;
    }

    /**
     * Each emission gets its own random UUID key, so overlapping emissions live side by side in
     * groups and each removes only its own list when its fade ends.
     */
    private void emitRandom(float p1, float p2, int p3, int p4) {
        String randomUUID = UUID.randomUUID().toString();
        List randomBeans = createRandomBeans(p1, p2, p3, p4);
        groups.put(randomUUID, randomBeans);
        playFadeAnimation(randomBeans, () -> removeRandomGroup(randomUUID));
    }

    private void emitRadial(float p1, float p2, int p3, int p4) {
        String randomUUID = UUID.randomUUID().toString();
        // The burst radius is 1.5 times p3; coming from emit, a size of 100 gives p3 = 50 and a
        // radius of 75. The bean count is 6, 7 or 8, from truncating a random value in [6, 9).
        List radialBeans = createRadialBeans(p1, p2, (int) (p3 * 1.5F),
            (int) (random.nextFloat() * 3.0F + 6.0F));
        groups.put(randomUUID, radialBeans);
        playMoveAnimation(radialBeans, () -> removeRadialGroup(randomUUID));
    }

    /**
     * Gives each bean a 1200 ms linear set that fades, spins and shrinks it after its own delay,
     * and runs all sets together so a2 fires after the last one. Keyframes are spaced evenly over
     * the duration. The 12 alpha values give 11 steps of about 109 ms: alpha rises from its
     * initial value to 1, then drops 0.1 per step. The 7 scale values give 200 ms steps: full size
     * is held for the first step, then it shrinks by a fifth of the original per step.
     */
    private void playFadeAnimation(final List beans, final Function0 a2) {
        List arrayList = new ArrayList();
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        for (final ParticleBean bean : (List<ParticleBean>) beans) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(bean, "alpha",
                ParticleBean.getAlpha((bean)), 1.0F, 0.9F, 0.8F,
                0.7F, 0.6F, 0.5F, 0.4F, 0.3F, 0.2F, 0.1F,

                0.0F);
            // Rotation runs from 0 up to the bean's stored rotate value, which is 90 for random
            // beans. The end value is read here, before setRotate starts overwriting the field.
            ObjectAnimator rotate = ObjectAnimator.ofFloat(bean, "rotate",
                0,

                ParticleBean.getRotate((bean)));
            ObjectAnimator scale = ObjectAnimator.ofFloat(bean, "scale",


                ParticleBean.getScale((bean)),


                ParticleBean.getScale((bean)),


                ParticleBean.getScale((bean)) * 0.8F,


                ParticleBean.getScale((bean)) * 0.6F,


                ParticleBean.getScale((bean)) * 0.4F,


                ParticleBean.getScale((bean)) * 0.2F,


                0.0F);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(new Animator[]{alpha, rotate, scale});
            animatorSet.setInterpolator(linearInterpolator);
            animatorSet.setDuration(1200L);
            animatorSet.setStartDelay(ParticleBean.getDelay((bean)));
            arrayList.add(animatorSet);
        }
        AnimatorSet animatorSet2 = new AnimatorSet();

        animatorSet2.playTogether(arrayList);
        // Only onAnimationEnd acts: it runs a2, which removes this group from groups so onDraw
        // stops drawing it.
        animatorSet2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(android.animation.Animator p1) {

            }

            @Override
            public void onAnimationEnd(android.animation.Animator p1) {
                if (a2 != null) {
                    a2.invoke();
                }
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator p1) {

            }

            @Override
            public void onAnimationStart(android.animation.Animator p1) {

            }
        });
        animatorSet2.start();
    }

    /**
     * Animates each radial bean for about 2050 ms. Scale grows from 0 to its chosen value in 800
     * ms, while dstX and dstY travel from the start point to the target in 1600 ms on the shared
     * decelerate curve. From 1600 ms, scale shrinks back to 0 over 450 ms. All start and end
     * values are read while the animators are built, which matters because dstX and dstY hold the
     * target and are then overwritten frame by frame.
     */
    private void playMoveAnimation(final List beans, final Function0 a2) {
        List arrayList = new ArrayList();
        for (final ParticleBean bean : (List<ParticleBean>) beans) {
            float scale = ParticleBean.getScale((bean));
            ObjectAnimator scale2 = ObjectAnimator.ofFloat(bean, "scale", 0.0F,
                scale);
            scale2.setDuration(800L);
            ObjectAnimator dstX = ObjectAnimator.ofFloat(bean, "dstX",

                ParticleBean.getX((bean)),
                ParticleBean.getTargetX((bean)));
            dstX.setInterpolator(this.interpolator);
            dstX.setDuration(1600L);
            ObjectAnimator dstY = ObjectAnimator.ofFloat(bean, "dstY",


                ParticleBean.getY((bean)),
                ParticleBean.getTargetY((bean)));
            dstY.setInterpolator(this.interpolator);
            dstY.setDuration(1600L);
            // Both scale animators drive the same property, but their time ranges, 0 to 800 ms and
            // 1600 to 2050 ms, don't overlap.
            ObjectAnimator scale3 = ObjectAnimator.ofFloat(bean, "scale",
                scale, 0.0F);
            scale3.setDuration(450L);
            scale3.setStartDelay(1600L);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                new Animator[]{scale2, dstX, dstY, scale3});
            arrayList.add(animatorSet);
        }
        AnimatorSet animatorSet2 = new AnimatorSet();

        animatorSet2.playTogether(arrayList);
        // Once every bean's set has finished, a2 removes this group from groups.
        animatorSet2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(android.animation.Animator p1) {

            }

            @Override
            public void onAnimationEnd(android.animation.Animator p1) {
                if (a2 != null) {
                    a2.invoke();
                }
            }

            @Override
            public void onAnimationRepeat(android.animation.Animator p1) {

            }

            @Override
            public void onAnimationStart(android.animation.Animator p1) {

            }
        });
        animatorSet2.start();
    }

    private void initialize() {

    }

    public ParticleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Releases both the effect and mask bitmaps through BitmapHelper when an effect bitmap is set;
     * the fields keep their references.
     */
    public void applyEffect() {
        if (this.effectBitmap == null) {
            return;
        }

        BitmapHelper.recycleAll(this.effectBitmap, this.maskBitmap);
    }

    /**
     * Does nothing until a usable effect bitmap is set. In mode 1, half of size becomes the base
     * radius of the burst; other modes scatter count beans within size of (x, y).
     */
    public void emit(float x, float y, int size, int count) {
        if (!BitmapHelper.isUsable(this.effectBitmap)) {
            return;
        }

        if (this.mode == 1) {
            emitRadial(x, y, size / 2, count);
        } else {
            emitRandom(x, y, size, count);
        }
    }

    public static class ParticleBean {
        private float x, y;
        private float dstX, dstY;
        private float scale;
        private float alpha = 1;
        private float rotate = 0;
        private long delay = 0;
        private final ParticleView view;


        static float getAlpha(ParticleBean particleBean) {
            return particleBean.alpha;
        }

        static float getTargetX(ParticleBean particleBean) {
            return particleBean.dstX;
        }

        static float getTargetY(ParticleBean particleBean) {
            return particleBean.dstY;
        }

        static float getRotate(ParticleBean particleBean) {
            return particleBean.rotate;
        }

        static float getScale(ParticleBean particleBean) {
            return particleBean.scale;
        }

        static long getDelay(ParticleBean particleBean) {
            return particleBean.delay;
        }

        static float getX(ParticleBean particleBean) {
            return particleBean.x;
        }

        static float getY(ParticleBean particleBean) {
            return particleBean.y;
        }

        static void setAlpha2(ParticleBean particleBean, float alpha) {
            particleBean.alpha = alpha;
        }

        static void setTargetX(ParticleBean particleBean, float dstX) {
            particleBean.dstX = dstX;
        }

        static void setTargetY(ParticleBean particleBean, float dstY) {
            particleBean.dstY = dstY;
        }

        static void setRotate2(ParticleBean particleBean, float rotate) {
            particleBean.rotate = rotate;
        }

        static void setScale2(ParticleBean particleBean, float scale) {
            particleBean.scale = scale;
        }

        static void setDelay(ParticleBean particleBean, long delay) {
            particleBean.delay = delay;
        }

        static void setX2(ParticleBean particleBean, float value) {
            particleBean.x = value;
        }

        static void setY2(ParticleBean particleBean, float value) {
            particleBean.y = value;
        }

        @Keep
        public void setAlpha(float f) {
            this.alpha = f;

        }

        @Keep
        public void setDstX(float x) {
            this.dstX = x;

        }

        /**
         * In mode 1, dstX and dstY animate together in one set, so invalidating from dstY alone
         * still repaints on each frame.
         */
        @Keep
        public void setDstY(float y) {
            this.dstY = y;

            if (ParticleView.getMode(view) == 1) {
                this.view.invalidate();
            }
        }

        /**
         * Invalidates only in mode 0, where rotate animates alongside alpha and scale; in that
         * mode this call schedules the per-frame repaint for the fade animation.
         */
        @Keep
        public void setRotate(float r) {
            this.rotate = r;

            if (ParticleView.getMode(view) == 0) {
                this.view.invalidate();
            }
        }

        @Keep
        public void setScale(float s) {
            this.scale = s;

            if (ParticleView.getMode(view) == 1) {
                this.view.invalidate();
            }
        }

        @Keep
        public void setX(float f) {
            this.x = f;
        }

        @Keep
        public void setY(float f) {
            this.y = f;
        }

        public ParticleBean(ParticleView view) {
            this.view = view;
        }
    }

    /**
     * Takes ownership of effect: the previous effect and mask are recycled first, and passing null
     * leaves both fields null. The mask is allocated at exactly the effect's size because both
     * draw paths copy the effect into the mask at (0, 0) and then draw the mask as the particle
     * image.
     */
    public void setEffectBitmap(@Nullable Bitmap effect) {
        if (this.effectBitmap != null) {
            BitmapHelper.recycleAll(this.effectBitmap);
            this.effectBitmap = null;
        }

        if (this.maskBitmap != null) {
            BitmapHelper.recycleAll(this.maskBitmap);
            this.maskBitmap = null;
            this.maskCanvas = null;
        }

        if (effect == null) {
            return;
        }

        this.effectBitmap = effect;
        this.maskBitmap = Bitmap.createBitmap(this.effectBitmap.getWidth(), this.effectBitmap
            .getHeight(), Bitmap.Config.ARGB_4444);
        this.maskCanvas = new Canvas(this.maskBitmap);
    }

}
