/*
 * Plain data holder for one external storage device: a type code from the EXT_STORAGE_TYPE_*
 * constants, its path, label and name, and a primary flag. It also holds the string tags for
 * device kinds and for the mounted state.
 */
package com.syvorio.wowreader.update;

// describes an external storage device
public final class ExtStorageInfo
{
	private static final String TAG = "ExtStorageDev";
	public static final String EXT_STORAGE_STRING_SD = "mmc";
	public static final String EXT_STORAGE_STRING_USB = "udisk";
	public static final String EXT_STORAGE_STRING_MMC = "mmc";

	public static final String EXT_STORAGE_STATE_MOUNTED = "mounted";

	public static final int EXT_STORAGE_TYPE_SD = 0;
	public static final int EXT_STORAGE_TYPE_USB = 1;
	public static final int EXT_STORAGE_TYPE_MMC = 2;
	public int type;
	
	public String path, label, name;
	public int primary;
}
