/*
 * Makes JPEG thumbnail files for images, videos and APK files, classing each source by its file
 * extension. createThumbnail picks a source bitmap by type, decoding the image, taking a video
 * frame or drawing the package icon on a canvas, then hands it to saveBitmap, which replaces the
 * file at the output path and writes under a file lock. An unknown type yields a null bitmap, and
 * then nothing is written.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

public abstract class MediaThumbnails {
    /**
     * Raw map from a lowercase extension, dot included, to a type name; lookups must lowercase and
     * keep the dot to match.
     */
    private static Map EXTENSION_TYPES = new HashMap();

    static {
        EXTENSION_TYPES.put(".mp4", "video");
        EXTENSION_TYPES.put(".3gp", "video");
        EXTENSION_TYPES.put(".mov", "video");
        EXTENSION_TYPES.put(".wmv", "video");
        EXTENSION_TYPES.put(".asf", "video");
        EXTENSION_TYPES.put(".asx", "video");
        EXTENSION_TYPES.put(".rm", "video");
        EXTENSION_TYPES.put(".rmvb", "video");
        EXTENSION_TYPES.put(".mpg", "video");
        EXTENSION_TYPES.put(".mpeg", "video");
        EXTENSION_TYPES.put(".mpe", "video");
        EXTENSION_TYPES.put(".avi", "video");
        EXTENSION_TYPES.put(".dat", "video");
        EXTENSION_TYPES.put(".mkv", "video");
        EXTENSION_TYPES.put(".flv", "video");
        EXTENSION_TYPES.put(".vob", "video");
        EXTENSION_TYPES.put(".m4v", "video");

        EXTENSION_TYPES.put(".jpeg", "image");
        EXTENSION_TYPES.put(".jpg", "image");
        EXTENSION_TYPES.put(".png", "image");
        EXTENSION_TYPES.put(".bmp", "image");
        EXTENSION_TYPES.put(".gif", "image");
        EXTENSION_TYPES.put(".webp", "image");

        EXTENSION_TYPES.put(".mp3", "music");

        EXTENSION_TYPES.put(".apk", "apk");
    }

    /**
     * Returns null for a null bitmap or when the lock is held elsewhere; returns the File without
     * writing when the old file cannot be deleted or a new one cannot be created; after an
     * IOException the File is still returned.
     */
    public static File saveBitmap(Bitmap bm, Bitmap.CompressFormat format, int quality, String path) {
        File file = null;
        if (bm != null) {
            FileOutputStream fos = null;
            try {
                file = new File(path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (!deleted) {
                        return file;
                    }
                }
                boolean created = file.createNewFile();
                if (!created) {
                    return file;
                }
                fos = new FileOutputStream(path);
                // tryLock does not wait: it gives null when another process holds the lock, and
                // closing the stream in finally releases a lock it did get.
                FileLock lock = fos.getChannel().tryLock();
                if (lock != null) {
                    bm.compress(format, quality, fos);
                    fos.flush();
                } else {
                    // The file is locked elsewhere; the stream is closed in finally
                    return null;
                }
            } catch (FileNotFoundException e3) {
                e3.printStackTrace();
            } catch (IOException e4) {
                e4.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e5) {
                        e5.printStackTrace();
                    }
                }
            }
        }
        return file;
    }

    /**
     * name is the source path decoded directly and path is the output; width and height must be
     * positive for images and videos, since createScaledBitmap requires it, while an APK icon
     * falls back to its own size.
     */
    public static File createThumbnail(Context context, String name, String path, int width, int height) {
        Bitmap bitmap = null;
        if (isFileType(name, "image")) {
            BitmapFactory.Options options = decodeOptions(name, width, height);
            Bitmap bitmap2 = BitmapFactory.decodeFile(name, options);
            if (bitmap2 != null) {
                // Passing false as the filter scales without smoothing.
                bitmap = Bitmap.createScaledBitmap(bitmap2, width, height, false);
            }
        } else if (isFileType(name, "video")) {
            final Bitmap bitmap3 = ThumbnailUtils.createVideoThumbnail(name, 3);
            if (bitmap3 != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap3, width, height, false);
            }
        } else if (isFileType(name, "apk")) {
            Drawable icon = loadApkIcon(context, name);
            if (icon != null) {
                bitmap = drawToBitmap(icon, width, height);
            }
        }
        // JPEG at quality 60; a null bitmap makes saveBitmap return null without touching the
        // output path.
        return saveBitmap(bitmap, Bitmap.CompressFormat.JPEG, 60, path);
    }

    private static Drawable loadApkIcon(Context context, final String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        // null when the archive cannot be parsed as a package.
        if (packageInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = packageInfo.applicationInfo;
        // Pointing both source dirs at the archive lets loadIcon read resources from a package
        // that is not installed.
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        return appInfo.loadIcon(context.getPackageManager());
    }

    private static Bitmap drawToBitmap(Drawable drawable, int width, int height) {
        // A non-positive size falls back to the drawable's own, so width 0 with a 192-pixel-wide
        // icon draws 192 pixels wide.
        if (width <= 0) {
            width = drawable.getIntrinsicWidth();
        }
        if (height <= 0) {
            height = drawable.getIntrinsicHeight();
        }
        // Translucent drawables get ARGB_8888; opaque ones use RGB_565 at half the memory per
        // pixel.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }

    private static BitmapFactory.Options decodeOptions(String path, int requestedWidth, int requestedHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills in the image bounds; the bounds flag is then cleared so the
        // caller's decode reads the full pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * The extension runs from the last dot and is lowercased: "/sdcard/Clip.MP4" gives ".mp4",
     * which maps to "video", while "/dir.v2/file" gives ".v2/file", which matches no type and
     * returns false, as do empty names and names with no dot.
     */
    public static boolean isFileType(String name, String type) {
        if (!TextUtils.isEmpty(name)) {
            int fixDot = name.lastIndexOf(".");
            if (fixDot > -1) {
                String substr = name.substring(fixDot, name.length());
                String ext = substr.toLowerCase();
                if (EXTENSION_TYPES.containsKey(ext)) {
                    return ((String) EXTENSION_TYPES.get(ext)).equals(type);
                }
            }
        }
        return false;
    }
}
