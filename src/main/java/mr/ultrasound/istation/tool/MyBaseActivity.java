package mr.ultrasound.istation.tool;

import android.app.Activity;
import android.content.Intent;

import mr.ultrasound.istation.main.Groups;

/**
 * Base of the pages that Groups embeds. Back on a page is handed to Groups, which decides whether
 * the app goes to the background.
 */
public class MyBaseActivity extends Activity {
	@Override
	public void onBackPressed() {
		sendBroadcast(new Intent(Groups.BACK_PRESSED));
	}
}
