package app.util;

import android.graphics.Bitmap;

/**
 * Static facade; every call forwards to BitmapRecycler.INSTANCE.
 */
public abstract class BitmapHelper {

    public static boolean isUsable(Bitmap bitmap) {
        return BitmapRecycler.INSTANCE.isUsable(bitmap);
    }

    public static void recycleAll(Bitmap... bitmaps) {
        BitmapRecycler.INSTANCE.recycleAll(bitmaps);
    }

}
