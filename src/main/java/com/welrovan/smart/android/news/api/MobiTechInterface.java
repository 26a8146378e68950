/*
 * Reports whether the device has a usable network connection, choosing one of three checks by API
 * level. From Marshmallow on it inspects the transports of the active network. On Lollipop it
 * scans every network for a connected one. Earlier versions scan every NetworkInfo and then the
 * active one. A null context, a missing ConnectivityManager or any exception yields false.
 */
package com.welrovan.smart.android.news.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class MobiTechInterface {

	/**
	 * Check if there is any connectivity (Compatible with Android M)
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (context == null) return false;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			if (connectivity == null) return false;
			
			// Only the active network counts here; it passes when it has a cellular, Wi-Fi or
			// Ethernet transport, and any other transport alone returns false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				NetworkCapabilities networkCapabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
	            if (networkCapabilities == null) return false;
	            
	       		return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
	                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
	                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					Network[] allNetworks = connectivity.getAllNetworks();
					for (Network network: allNetworks) {
						// Returns on the first connected network; if none is connected the method
						// falls through to false.
						if (network != null && connectivity.getNetworkInfo(network).isConnected()) return true;
					}
	            } else {
	            	@SuppressWarnings("deprecation")
					NetworkInfo[] info = connectivity.getAllNetworkInfo();
					for (NetworkInfo networkInfo: info) {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
	                @SuppressWarnings("deprecation")
					NetworkInfo activeNetworkInfo = connectivity.getActiveNetworkInfo();
	                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
	    return false;
	}
}
