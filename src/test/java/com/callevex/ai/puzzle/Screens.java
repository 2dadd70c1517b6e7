package com.callevex.ai.puzzle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws an activity's decor view into a PNG under target/screenshots (needs @GraphicsMode(NATIVE)). */
public final class Screens {
    private Screens() {}

    /**
     * Runs each native graphics call the screens' loaders make (decode, pixel copy, encode, decode from a file
     * descriptor) once on the main thread. The native side looks up its Java classes on first use, and a first
     * use on a download thread aborts the JVM: call this before a screen starts.
     */
    public static void warmUp() throws IOException {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        Bitmap bitmap;
        try (java.io.InputStream in = app.getAssets().open("guide.webp")) {
            bitmap = android.graphics.BitmapFactory.decodeStream(in);
        }
        bitmap.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(bitmap.getByteCount()));
        File file = new File(app.getCacheDir(), "warm.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            android.graphics.BitmapFactory.decodeFileDescriptor(in.getFD());
        }
    }

    public static File capture(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) {
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screenshots"));
        dir.mkdirs();
        File out = new File(dir, name + ".png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
