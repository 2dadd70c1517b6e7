package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public abstract class AppInfoUtil {

    private static Context context;

    /**
     * init must run first; context stays null until then.
     */
    public static String getAppVersion() {
        return getVersionName(context.getPackageName());
    }

    public static String getVersionName(String packageName) {
        String versionName = "";
        // Any lookup failure, such as an unknown package name, leaves the empty string.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
            }
        } catch (Exception e) {
        }

        return versionName;
    }

    public static void init(Context context) {
        AppInfoUtil.context = context.getApplicationContext();
    }

}
