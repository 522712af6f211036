/*
 * Stand-in for ContextCompat of the Android support library (support-v4), which no reachable registry serves:
 * only the member that p2fCam calls, handing on to the platform's own permission check.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
