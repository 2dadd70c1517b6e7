/*
 * Glide's corner-rounding transformation: transform works out a capped corner radius. equals,
 * hashCode and updateDiskCacheKey all use the same ID, radius and maxRatio, so two instances with
 * equal settings share cached results, and any new field must be added to all three.
 */
package com.callevex.ai.puzzle.ui.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Rounds the corners of a picture by radius pixels, but never by more than maxRatio of its
 * shorter side, so that small pictures are not cut to a circle.
 */
public class RoundedTransformation extends BitmapTransformation {
    private static final String ID = "com.callevex.ai.puzzle.ui.glide.RoundedTransformation";

    private final int radius;
    private final float maxRatio;

    public RoundedTransformation(int radius, float maxRatio) {
        this.radius = radius;
        this.maxRatio = maxRatio;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int shortSide = Math.min(toTransform.getWidth(), toTransform.getHeight());
        // With a 200x100 picture, radius 40 and maxRatio 0.25, this is min(40, 25.0), which
        // truncates to 25.
        int corner = (int) Math.min(radius, shortSide * maxRatio);
        // Glide's roundedCorners takes only a positive radius, so a cap below 1 pixel (a tiny
        // picture or maxRatio 0) is raised to 1.
        return TransformationUtils.roundedCorners(pool, toTransform, Math.max(corner, 1));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedTransformation && ((RoundedTransformation) o).radius == radius
                && ((RoundedTransformation) o).maxRatio == maxRatio;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radius * 17 + Float.floatToIntBits(maxRatio);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        // Eight bytes: the int radius, then the float maxRatio.
        messageDigest.update(ByteBuffer.allocate(8).putInt(radius).putFloat(maxRatio).array());
    }
}
