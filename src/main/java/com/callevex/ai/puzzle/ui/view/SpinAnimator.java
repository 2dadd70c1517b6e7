/*
 * Rotates a view through many turns with a decelerating ObjectAnimator so that it stops with a
 * chosen sector at the reference angle, and reports progress to one listener. On each animation
 * frame the current rotation is turned into a sector index for onSectorChanged, and when the
 * animation ends onSpinEnd receives the requested sector. The sector count given to the
 * constructor sets the angle of each sector.
 */
package com.callevex.ai.puzzle.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * 大转盘动画
 */
public class SpinAnimator {
    private int sectorCount;
    private SpinListener listener;

    public SpinAnimator(int sectorCount) {
        this.sectorCount = sectorCount;
    }

    private void updateSector(float anglePerSector, ValueAnimator animation) {
        // Maps the rotation back to a sector: with 8 sectors of 45 degrees, 3870 gives 3870 % 360
        // = 270 and (360 - 270) / 45 = 2, while a multiple of 360 gives 360 / 45 = 8, which the
        // final modulo folds to 0.
        int selectedSectorIndex = Math.round((360 - ((float) animation.getAnimatedValue()) % 360) / anglePerSector) % sectorCount;
        if (listener != null) {
            listener.onSectorChanged(selectedSectorIndex);
        }
    }

    public void setListener(SpinListener listener) {
        this.listener = listener;
    }

    public void spin(View view, int sector, long duration) {
        float startAngle = view.getRotation() % 360;
        float anglePerSector = 360f / sectorCount;
        float targetAngle = 360f - anglePerSector * sector;
        // Adds ten full turns plus the offset from the current angle to the target: with rotation
        // 30, 8 sectors and sector 2, targetAngle is 270 and endAngle is 30 + 3600 + 270 - 30 =
        // 3870, which is 270 modulo 360.
        float endAngle = view.getRotation() + 3600 + targetAngle - startAngle;

        ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(view, View.ROTATION, view.getRotation(), endAngle);
        rotationAnim.setDuration(duration);
        rotationAnim.setInterpolator(new DecelerateInterpolator());

        rotationAnim.addUpdateListener(valueAnimator -> updateSector(anglePerSector, valueAnimator));
        rotationAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onSpinEnd(sector);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        rotationAnim.start();
    }

    public interface SpinListener {
        void onSpinEnd(int sectorIndex);

        void onSectorChanged(int sectorIndex);
    }
}
