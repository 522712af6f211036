/*
 * Stand-in for ActivityCompat of the Android support library (support-v4), which no reachable registry serves:
 * only the member that p2fCam calls, handing on to the platform's own permission request.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
