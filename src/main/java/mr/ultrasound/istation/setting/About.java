/*
 * Shows the app name followed by the package's versionName.
 */
package mr.ultrasound.istation.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import mr.ultrasound.istation.R;
import mr.ultrasound.istation.tool.MyBaseActivity;

/**
 * The app's name and its version from the package.
 */
public class About extends MyBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		// If the package lookup fails, the version stays empty and the text is just the app name
		// with a trailing space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.version)).setText(getString(R.string.app_name) + " " + version);
	}
}
