package app.util;

import android.graphics.Matrix;

public abstract class MatrixUtil {

    /**
     * index follows the Matrix value layout, e.g. Matrix.MSCALE_X is 0.
     */
    public static float getMatrixValue(Matrix matrix, int index) {
        float[] value = new float[9];
        matrix.getValues(value);
        return value[index];
    }

    /**
     * Largest uniform scale that fits inside the view: 1000x500 into 500x500 gives 0.5.
     */
    public static float computeFitScale(float viewW, float viewH, float bitmapW, float bitmapH) {
        return Math.min(viewW / bitmapW, viewH / bitmapH);
    }

    public static void centerMatrix(Matrix matrix, float[] bitmapSize, float viewW, float viewH) {
        // Translating first puts the bitmap center on the view center; scaling about that point
        // then keeps it there.
        matrix.setTranslate((viewW - bitmapSize[0]) / 2.0f, (viewH - bitmapSize[1]) / 2.0f);
        float scale = computeFitScale(viewW, viewH, bitmapSize[0], bitmapSize[1]);
        matrix.postScale(scale, scale, viewW / 2.0f, viewH / 2.0f);
    }

}
