package mr.ultrasound.istation.player;

import android.app.Activity;
import android.content.Intent;

import mr.ultrasound.istation.main.MCoreService;
import mr.ultrasound.istation.tool.MyToast;

/**
 * Checked before Groups sets itself up. No video player ships with the app, so there is no player
 * library to check; what remains is starting the core service.
 */
public class LibChecker {
	public static boolean checkVitamioLibs(Activity activity, String name, int msg_id, boolean start_service) {
		if (start_service) {
			MyToast.Toast(activity, msg_id);
			activity.startService(new Intent(activity, MCoreService.class));
		}
		return true;
	}
}
