/*
 * Stand-in for androidx.core's ActivityCompat, written for this project; the framework Activity
 * asks for the permissions and reports to its onRequestPermissionsResult.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
