package app.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public abstract class PathUtil {

    // Replaces a non-directory file at the path, then creates the directory.
    public static String getPublicDirectory(String dirName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(dirName).getPath());
        // Both branches return the path, so the caller gets it whether or not delete or mkdirs
        // worked.
        if (dir.exists() && (!dir.exists() || dir.isDirectory() || !dir.delete()) || !dir.mkdirs()) {
            return dir.getPath();
        }
        return dir.getPath();
    }

    public static String getFilesDirPath(Context context) {
        return context.getApplicationContext().getFilesDir().getPath();
    }

    /**
     * Same steps as getPublicDirectory, under the app's internal files directory.
     */
    public static String getFilesSubdir(Context context, String dirName) {
        File dir = new File(getFilesDirPath(context), dirName);
        if (dir.exists() && (!dir.exists() || dir.isDirectory() || !dir.delete()) || !dir.mkdirs()) {
            return dir.getPath();
        }
        return dir.getPath();
    }

}
