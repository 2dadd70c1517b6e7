package app.util;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionUtil {

    /**
     * Requests only permissions not yet granted. Returns true if a request was sent and false if
     * all are already held. context must be an Activity, or the cast throws ClassCastException.
     */
    public static boolean requestPermissions(Context context, int requestCode, String... permissions) {
        String[] requestPermissions = filterDenied(context, permissions);
        if (requestPermissions.length > 0) {
            ActivityCompat.requestPermissions((Activity) context, requestPermissions, requestCode);
            return true;
        }
        return false;
    }

    private static String[] filterDenied(Context context, String... permissions) {
        List<String> availablePermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                availablePermissions.add(permission);
            }
        }
        return availablePermissions.toArray(new String[0]);
    }

    public static boolean hasPermission(Context context, String permission) {
        // 0 is PackageManager.PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, permission) == 0;
    }

}
