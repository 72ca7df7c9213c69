package pritenia.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Contains methods related to GPS.
 */
public class GPSUtils
{
    /**
     * Checks if the GPS is active.
     * @param context The context to use to check GPS.
     * @return True if GPS is active, false if not.
     */
    public static boolean checkGPSIsActive(Context context)
    {
        // Below API 23 this returns true without querying any provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Either GPS or network location counts as active; a missing LocationManager counts as
            // inactive.
            return locationManager != null && (locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ||
                    locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ));
        }
        else
        {
            return true;
        }
    }

    /**
     * Determines what the GPS permission setting of the app is based on its state.
     * @param context The context that can check the permission setting.
     * @param isPermanentlyDenied Whether the user selected to never ask again for the permission.
     * @return The GPS permission state.
     */
    public static int determineGPSPermission(Context context, boolean isPermanentlyDenied)
   {
       // Runtime permissions start at API 23; earlier versions grant at install, so GRANTED is
       // returned.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
       {
           if (context != null)
           {
               // Only coarse location is checked; fine location is not needed for GRANTED.
               if (ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED)
               {
                   return GPSPermission.GPS_PERMISSION_GRANTED;
               }

               // Permission not granted so now check if they denied it, or permanently denied it.
               if (isPermanentlyDenied)
               {
                   return GPSPermission.GPS_PERMISSION_PERMANENTLY_DENIED;
               }
               return GPSPermission.GPS_PERMISSION_DENIED;
           }
           // A null context can't be checked and is reported as DENIED, never PERMANENTLY_DENIED.
           return GPSPermission.GPS_PERMISSION_DENIED;
       }
       else
       {
           return GPSPermission.GPS_PERMISSION_GRANTED;
       }
   }

}
