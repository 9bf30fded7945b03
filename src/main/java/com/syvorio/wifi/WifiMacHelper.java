/*
 * Reads the Wi-Fi MAC address by calling a no-argument getWifiMacAddress method on the Wi-Fi
 * system service through reflection, and returns null when the service, the method or the call is
 * unavailable.
 */
package com.syvorio.wifi;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class WifiMacHelper
{
	private static String TAG = "WifiManagerEx";
	
	public static String getMacAddress(Context context)
	{
		String mac = null;
		try
		{
			Object obj = context.getSystemService(Context.WIFI_SERVICE);
			if (obj != null)
			{
				// vendor-specific method, looked up by reflection
				Method method = obj.getClass().getMethod("getWifiMacAddress");
				// The cast needs a String result; any other type throws ClassCastException, which
				// the catch below swallows, so null is returned.
				mac = (String) method.invoke(obj);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Can't find method");	
		}
		return mac;
	}
}
