/*
 * Answers by scanning the system's running-service list for a matching class name.
 */
package pritenia.zoleo.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {

    /**
     * True when a service of this class is running in this app.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager, the service counts as not running.
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE removes the cap on the list. Matching uses the fully qualified class
        // name, so a different class with the same simple name does not count.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
