/*
 * onCreate does all the work: it reads this package's versionName from the PackageManager and
 * formats it into the about_info string.
 */
package com.syvorio.wowreader.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.syvorio.wowreader.R;

/**
 * The about box, opened from the shelf menu: the product text with the installed version. A tap
 * anywhere on it closes it.
 */
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_dialog);

		String version = "";
		// If the lookup fails, version stays the empty string and the text is still shown with it.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.about_desc)).setText(getString(R.string.about_info, version));
		// The listener is set on the root layout, so a tap anywhere in the dialog reaches it.
		findViewById(R.id.about_layout).setOnClickListener(new FinishOnClickListener(this));
	}
}
