/*
 * Reports external storage volumes together with their states, paths and types, switching on the
 * ro.config.multisd system property. When that property is true, each volume is read from
 * sys.ext.stor.* properties, and the set of volume names comes from a colon-separated list;
 * otherwise every query falls back to the single volume reported by Environment. The ACTION_*
 * intent names are chosen once at class load from the same property, taking the MEDIA_EXT_
 * variants on multi-volume devices. Volume names pass through mapSdcard before any property
 * lookup, so sdcard and C refer to the same entry.
 */
package com.syvorio.sysprop;

import android.os.Environment;
import android.text.TextUtils;

public class StorageUtils {
    public static final String TAG = "StorageManager";

    public static final String MEDIA_CHECKING = "checking";
    public static final String MEDIA_REMOVED = "removed";
    public static final String MEDIA_UNMOUNTED = "unmounted";
    public static final String MEDIA_MOUNTED = "mounted";
    public static final String MEDIA_MOUNTED_READ_ONLY = "mounted_ro";
    public static final String MEDIA_SHARED = "shared";
    public static final String MEDIA_BAD_REMOVAL = "bad_removal";
    public static final String MEDIA_UNMOUNTABLE = "unmountable";
    public static final String MEDIA_NOFS = "nofs";

    private static final String MULTISD = "ro.config.multisd";

    /**
     * Read from system properties on every call, while the ACTION_* constants capture its value
     * only once, at class initialisation.
     */
    private static boolean isMultiVolume() {
        return SystemProperties.getBoolean(MULTISD, false);
    }

    // The "sdcard" volume is known as "C" in the storage properties
    private static String mapSdcard(String volume) {
        if (volume.equals("sdcard")) return "C";
        return volume;
    }

    public static final String DEVSET = "sys.ext.stor.set";
    public static final String DEVPREFIX = "sys.ext.stor.type.";
    public static final String DEVSTATEPREFIX = "sys.ext.stor.state.";
    public static final String DEVPATHPREFIX = "sys.ext.stor.path.";
    public static final String DEVBIND = "EXTERNAL_STORAGE_BIND";

    public static final String ACTION_MEDIA_EXT_REMOVED = isMultiVolume() ? "android.intent.action.MEDIA_EXT_REMOVED" : "android.intent.action.MEDIA_REMOVED";
    public static final String ACTION_MEDIA_EXT_UNMOUNTED = isMultiVolume() ? "android.intent.action.MEDIA_EXT_UNMOUNTED" : "android.intent.action.MEDIA_UNMOUNTED";
    public static final String ACTION_MEDIA_EXT_CHECKING = isMultiVolume() ? "android.intent.action.MEDIA_EXT_CHECKING" : "android.intent.action.MEDIA_CHECKING";
    public static final String ACTION_MEDIA_EXT_NOFS = isMultiVolume() ? "android.intent.action.MEDIA_EXT_NOFS" : "android.intent.action.MEDIA_NOFS";
    public static final String ACTION_MEDIA_EXT_MOUNTED = isMultiVolume() ? "android.intent.action.MEDIA_EXT_MOUNTED" : "android.intent.action.MEDIA_MOUNTED";
    public static final String ACTION_MEDIA_EXT_SHARED = isMultiVolume() ? "android.intent.action.MEDIA_EXT_SHARED" : "android.intent.action.MEDIA_SHARED";
    public static final String ACTION_MEDIA_EXT_BAD_REMOVAL = isMultiVolume() ? "android.intent.action.MEDIA_EXT_BAD_REMOVAL" : "android.intent.action.MEDIA_REMOVED";
    public static final String ACTION_MEDIA_EXT_UNMOUNTABLE = isMultiVolume() ? "android.intent.action.MEDIA_EXT_UNMOUNTABLE" : "android.intent.action.MEDIA_UNMOUNTABLE";
    public static final String ACTION_MEDIA_EXT_EJECT = isMultiVolume() ? "android.intent.action.MEDIA_EXT_EJECT" : "android.intent.action.MEDIA_EJECT";


    public static String getBindPath() {
        return Environment.getExternalStorageDirectory().toString();
    }


    // Colon-separated list of the volumes currently in the given state
    private static String getList(String state) {
        // Returns an empty string when no volume matches. On multi-volume devices, each name from
        // sys.ext.stor.set is kept when its state property equals the given state; with the set
        // C:D and only D mounted, the result is D. The colon added after each kept name is trimmed
        // from the end.
        String list = "";
        if (isMultiVolume()) {
            StringBuilder builder = new StringBuilder();
            String volumes = SystemProperties.get(DEVSET, "");
            if (volumes.length() > 0) {
                String[] devs = volumes.split(":");
                for (String v : devs) {
                    if (getStateOf(v).equals(state)) {
                        builder.append(v + ":");
                    }
                }
                if (builder != null && builder.length() > 0)
                    list = builder.substring(0, builder.length() - 1).toString();
            }
        } else {
            // The single-volume case yields the storage directory path rather than a volume name.
            if (Environment.getExternalStorageState().equals(state))
                list = Environment.getExternalStorageDirectory().toString();
        }
        return list;
    }


    public static String getPathOf(String volume) {
        volume = mapSdcard(volume);
        // On multi-volume devices an unknown volume gives an empty path; otherwise the volume
        // argument is ignored.
        return isMultiVolume() ? SystemProperties.get(DEVPATHPREFIX + volume, "") : Environment.getExternalStorageDirectory().toString();
    }

    public static String getStateOf(String volume) {
        volume = mapSdcard(volume);
        return isMultiVolume() ? SystemProperties.get(DEVSTATEPREFIX + volume, "") : Environment.getExternalStorageState();
    }

    public static String getTypeOf(String volume) {
        volume = mapSdcard(volume);
        if (isMultiVolume()) {
            String typeString = SystemProperties.get(DEVPREFIX + volume, "");
            if (!TextUtils.isEmpty(typeString)) {
                // Values starting with mmc or udisk are cut down to exactly that prefix, other
                // values pass through unchanged, and a missing value gives an empty string.
                if (typeString.startsWith("mmc")) {
                    typeString = "mmc";
                } else if (typeString.startsWith("udisk")) {
                    typeString = "udisk";
                }
                return typeString;
            } else {
                return "";
            }
        } else {
            // Single-volume devices report mmc whatever volume is asked for.
            return "mmc";
        }
    }

    public static String getVolumeList() {
        // Multi-volume devices list only the names of mounted volumes; single-volume devices
        // return the storage directory path whether or not it is mounted.
        return isMultiVolume() ? getList(MEDIA_MOUNTED) : Environment.getExternalStorageDirectory().toString();
    }
}
