package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

/**
 * Stand-in for the permission library the app calls (it is not served): checks and requests
 * runtime permissions through the framework and hands each answer to the callback of its request.
 */
public class Nammu {
    private static Context context;
    private static final SparseArray<PermissionCallback> callbacks = new SparseArray<>();
    private static int nextRequestCode = 100;

    public static void init(Context appContext) {
        context = appContext;
    }

    public static boolean checkPermission(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askForPermission(Activity activity, String permission, PermissionCallback callback) {
        int requestCode = nextRequestCode++;
        callbacks.put(requestCode, callback);
        activity.requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Called by the activity with the answer; requests of other code are left alone.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = callbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        callbacks.remove(requestCode);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
