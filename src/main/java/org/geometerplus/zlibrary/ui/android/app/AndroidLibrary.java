/*
 * Connects the reader's core library to Android: the version name comes from the package manager,
 * the clock string follows the device's time format, and resource files are read from the app's
 * bundled assets. It also reports display DPI and guesses default language codes from the locale
 * and from the SIM and network country. It holds the current ReaderActivity and lazily caches that
 * activity's main widget. setActivity has to run before getWidget or getDisplayDPI can use the
 * activity, and it clears the widget cache so a new layout is searched. AssetFile builds its chain
 * of parent objects by splitting its path at '/'.
 */
package org.geometerplus.zlibrary.ui.android.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import com.syvorio.wowreader.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.geometerplus.zlibrary.core.filesystem.BaseFile;
import org.geometerplus.zlibrary.core.filesystem.ResourceFile;
import org.geometerplus.zlibrary.core.library.BaseLibrary;
import org.geometerplus.zlibrary.core.task.TaskRunner;
import org.geometerplus.zlibrary.ui.android.task.ActivityRunner;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

public final class AndroidLibrary extends BaseLibrary {
	private final Application application;
	private ReaderActivity activity;
	private ZLAndroidWidget widget;

	/**
	 * The application context is the source of the package manager, the asset manager and system
	 * services used below.
	 */
	AndroidLibrary(Application application) {
		this.application = application;
	}

	@Override
	public String getVersionName() {
		// Stays empty if the lookup throws, because any exception is swallowed, so callers get ""
		// rather than an error.
		String version = "";
		try {
			final PackageManager manager = application.getPackageManager();
			final PackageInfo info =
				manager.getPackageInfo(application.getPackageName(), 0);
			version = info.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	public void toggleActivityOrientation() {
        if (activity != null) {
            activity.toggleOrientation();
        }
	}

	public void finish() {
		// Skips finishing when no activity is attached or it is already finishing.
		if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
	}

    public ReaderActivity getActivity() {
        return activity;
    }

    /**
     * Also registers the activity with the task runner. The cached widget is dropped so the next
     * getWidget looks in the new activity's layout.
     */
    public void setActivity(final ReaderActivity activity) {
        this.activity = activity;
        ((ActivityRunner) TaskRunner.getInstance()).setActivity(activity);
        widget = null;
    }

    public ZLAndroidWidget getWidget() {
        // Needs a non-null activity from setActivity. The found view is kept until the next
        // setActivity resets it.
        if (widget == null) {
            widget = (ZLAndroidWidget)activity.findViewById(R.id.main_view);
        }
        return widget;
    }

	@Override
	public String getCurrentTimeString() {
		// DateFormat.getTimeFormat follows the device's 12- or 24-hour setting.
		return DateFormat
			.getTimeFormat(application.getApplicationContext())
			.format(new Date());
	}

	@Override
	public ResourceFile createResourceFile(String path) {
		return new AssetFile(path);
	}

	@Override
	public ResourceFile createChildResourceFile(ResourceFile parent, String child) {
		// The parent must be an AssetFile, or the cast throws ClassCastException.
		return new AssetFile((AssetFile)parent, child);
	}
	@Override
	public void setColor(int color) {
	}
	@Override
	public int getLevel() {
		return 0;
	}
	// screen density converted to dots per inch
	@Override
	public int getDisplayDPI() {
		// Returns 0 until an activity is attached.
		if(this.activity==null)return 0;
		else {
			DisplayMetrics metrics = new DisplayMetrics();
			this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        // Density is a multiple of the 160 dpi baseline, so a density of 1.5 gives 240.
	        return (int)(metrics.density * 160f);
		}
	}
	@Override
	public Collection getDefaultLanguageCodes() {
		// A TreeSet keeps the codes sorted and drops duplicates, so a language added by several
		// rules appears once.
		final TreeSet result = new TreeSet();

		final Locale system = Locale.getDefault();
		result.add(system.getLanguage());

		final TelephonyManager tm = (TelephonyManager)application.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			// Lowercased so it can match the lowercased locale countries below.
			final String simCountry = tm.getSimCountryIso().toLowerCase();
			final String netCountry = tm.getNetworkCountryIso().toLowerCase();
			// Adds the language of each available locale whose country matches the SIM or network
			// country. A country with several installed locales contributes several languages.
			for (Locale l : Locale.getAvailableLocales()) {
				final String country = l.getCountry().toLowerCase();
				// Language-only locales have an empty country and are skipped.
				if (country != null && country.length() > 0) {
					if (country.equals(simCountry) || country.equals(netCountry)) {
						result.add(l.getLanguage());
					}
				}
			}

			// These three country codes add "ru" directly, even when no available locale maps to
			// it.
			if ("ru".equals(simCountry) || "ru".equals(netCountry)) {
				result.add("ru");
			} else if ("by".equals(simCountry) || "by".equals(netCountry)) {
				result.add("ru");
			} else if ("ua".equals(simCountry) || "ua".equals(netCountry)) {
				result.add("ru");
			}
		}

		// "multi" is added in every case, with or without a telephony service.
		result.add("multi");

		return result;
	}

    /**
     * Paths are relative to the asset root, and "" is the root itself.
     */
    private final class AssetFile extends ResourceFile {
        private final AssetFile parent;

        AssetFile(String path) {
            super(path);
            // The root has no parent, and the recursive parent chain ends here.
            if (path.length() == 0) {
                parent = null;
            } else {
                // For example, "a/b/c" gets parent "a/b", then "a", then "" (the root). A path
                // with no slash gets the root as its parent.
                String parentPath =
                    (path.lastIndexOf('/') >= 0)
                    ? path.substring(0, path.lastIndexOf('/')) : "";
                parent = new AssetFile(parentPath);
            }
        }

        AssetFile(AssetFile parent, String path) {
            // Joins with '/' except under the root, so top-level children have no leading slash.
            super((parent.getPath().length() == 0) ? path : parent.getPath() + "/" + path);
            this.parent = parent;
        }

        @Override
        public BaseFile getParent() {
            return parent;
        }

        @Override
        protected List getChildren() {
            try {
                // AssetManager.list returns the entry names under the path. It is empty for a
                // plain file or a missing path, and both cases give no children.
                String[] names = application.getAssets().list(getPath());
                if (names == null || names.length == 0) {
                    return Collections.emptyList();
                }
                ArrayList list = new ArrayList(names.length);
                for (String fileName : names) {
                    list.add(new AssetFile(this, fileName));
                }
                return list;
            } catch (IOException e) {
                return Collections.emptyList();
            }
        }
        
        /**
         * First tries to open the path as a file. Directories cannot be opened, so it then falls
         * back to listing them. An empty directory therefore reports false.
         */
        public boolean exists() {
            try {
            	InputStream stream = application.getAssets().open(getPath());
            	if (stream != null) {
            		stream.close();
            		return true;
            	}
            }
            catch (IOException e) {           	
            }
        	try {
        		String[] names = application.getAssets().list(getPath());
        		return names != null && names.length != 0;
            }
            catch (IOException e) {
            }
        	return false;
        }

        public InputStream getInputStream() throws IOException {
            return application.getAssets().open(getPath());
        }

        public boolean isDirectory() {
            // Anything that cannot be opened as a stream counts as a directory, and that includes
            // missing paths.
            try {
            	InputStream stream = application.getAssets().open(getPath());	
				if (stream != null){
					stream.close();
					return false;
					}
			} catch (IOException e) {}
			return true;
        }

        public long size() {
            try {
                // openFd throws for assets stored compressed in the package, so those report size
                // 0, as do missing ones.
                AssetFileDescriptor descriptor = application.getAssets().openFd(getPath());
                if (descriptor == null) {
                    return 0;
                } else {
                    long length = descriptor.getLength();
                    descriptor.close();
                    return length;
                }
            } catch (IOException e) {
                return 0;
            }
		}
    }
}
