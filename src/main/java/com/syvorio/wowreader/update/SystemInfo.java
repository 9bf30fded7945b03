/*
 * Reads device and app identity values once and caches them in static fields, fetching again only
 * while a cache is null or, for some values, empty. Build properties come from SystemProperties,
 * IMEI and MAC address from the telephony and Wi-Fi services, and the version code from
 * PackageManager. getDeviceId2 combines IMEI and MAC into one device id and records which one it
 * used in idType.
 */
package com.syvorio.wowreader.update;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.syvorio.sysprop.SystemProperties;

public class SystemInfo {
	
	public static final String SYS_PROPERTY_TAG_BOARD = "ro.board.platform";
	public static final String SYS_PROPERTY_TAG_MODEL = "ro.product.model";
	public static final String SYS_PROPERTY_TAG_HW = "ro.hardware";
	public static final String SYS_PROPERTY_TAG_HW_VERSION = "ro.revision";
	public static final String SYS_PROPERTY_TAG_MAN = "ro.product.manufacturer";
	public static final String SYS_PROPERTY_TAG_VERSION = "ro.build.version.incremental";
	public static final String SYS_PROPERTY_TAG_UUID = "sys.eee168.uid";
	
	private static String uuid = null;
	private static String board = null;
	private static String model = null;
	private static String hardware = null;
	private static String manufacturer = null;
	private static String versionIncremental = null;
	private static String idType = null;
	private static String deviceId = null;
	private static String macAddress = null;
	private static String imei = null;
	private static String versionCode = null;
	private static String packageName = null;
	
	public static String getUuid(){
		if (uuid == null){
			uuid = SystemProperties.get(SYS_PROPERTY_TAG_UUID);
		}
		return uuid;
	}
	public static String getBoard(){
		if (board == null){
			board = SystemProperties.get(SYS_PROPERTY_TAG_BOARD);
		}
		return board;
	}
	public static String getModel(){
		if (model == null){
			model = SystemProperties.get(SYS_PROPERTY_TAG_MODEL);
		}
		return model;
	}
	public static String getHardware(){
		if (hardware == null){
			// Concatenates the hardware name and revision with no separator.
			hardware = SystemProperties.get(SYS_PROPERTY_TAG_HW) + SystemProperties.get(SYS_PROPERTY_TAG_HW_VERSION);
		}
		return hardware;
	}
	public static String getManufacturer(){
		if(manufacturer == null){
			manufacturer = SystemProperties.get(SYS_PROPERTY_TAG_MAN);
		}
		return manufacturer;
	}
	public static String getVersionIncremental(){
		if(versionIncremental == null){
			versionIncremental = SystemProperties.get(SYS_PROPERTY_TAG_VERSION);
		}
		return versionIncremental;
	}
	/**
	 * Stays null until getDeviceId2 has run.
	 */
	public static String getIdType(){
		return idType;
	}
	public static String getDeviceId2(Context c){
		// Prefers a non-empty IMEI, then a non-empty MAC. If both are empty, deviceId stays null
		// and idType is set to "mac", so the next call tries again.
		if (deviceId == null){
			String imei = getImei(c);
			if (imei != null && !imei.equalsIgnoreCase("")){
				deviceId = imei;
				idType = "imei";
			} else {
				String macAddr = getMacAddress(c);
				if (macAddr != null && !macAddr.equalsIgnoreCase("")){
					deviceId = macAddr;
				}
				idType = "mac";
			}
		}
		return deviceId;
	}
	public static String getMacAddress(Context c){
		// An empty cached value is refetched, so a MAC missing earlier can be picked up later. The
		// method returns "" rather than null.
		if (macAddress == null || macAddress.equalsIgnoreCase("")){
			WifiInfo wifiInfo = ((WifiManager) c.getSystemService("wifi")).getConnectionInfo();
			if(wifiInfo != null){
				macAddress = wifiInfo.getMacAddress();
			} else {
				macAddress = "";
			}
		}
		if (macAddress == null){
			return "";
		} else {
			return macAddress;
		}
	}
	public static String getImei(Context c){
		if (imei == null || imei.equalsIgnoreCase("")){
			// "phone" and "wifi" are the platform service names for TelephonyManager and
			// WifiManager.
			imei = ((TelephonyManager)c.getSystemService("phone")).getDeviceId();
		}
		if (imei == null){
			return "";
		} else {
			return imei;
		}
	}
	
	public static String getVersionCode(Context context){
		// If the lookup fails, "" is cached and returned, and the next call retries because the
		// length is 0.
		if (versionCode == null || versionCode.length() == 0){
			try{
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + "";
			}catch(Exception e){
				versionCode = "";
				return "";
			}
		}
		return versionCode;
	}
	public static String getPackageName(Context context){
		if (packageName == null || packageName.length() == 0){
			packageName = context.getPackageName();
		}
		return packageName;
	}
}
