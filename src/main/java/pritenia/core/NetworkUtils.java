package pritenia.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Contains methods related to the device's connection state.
 */
public class NetworkUtils
{
    private static final String TAG = NetworkUtils.class.getSimpleName();
    /**
     * In milliseconds, so 5000 is five seconds.
     */
    public static final long INTERNET_CHECK_DELAY = 5000;

    /**
     * Checks that if the Internet connection is active.
     * @param context The context to get the connectivity from.
     * @return True if network is available or false of not.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        if (context != null)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetwork and this capability check need API 23 and up.
            if(Build.VERSION.SDK_INT > 22)
            {
                if ( connectivityManager != null )
                {
                    // A null result means there is no usable active network and is handled below.
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities( connectivityManager.getActiveNetwork() );

                    L.i(TAG, "has net capability: " + (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)));
                    L.i(TAG, "is validated: " + (networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)));

                    // Also requires VALIDATED, so a network connected without working internet
                    // access counts as unavailable.
                    return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
            }
            else
            {
                // Older API levels fall back to the active network info.
                if ( connectivityManager != null )
                {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    return networkInfo != null && networkInfo.isConnected();
                }
            }
        }

        // A null context or missing ConnectivityManager is reported as offline.
        return false;
    }

}
