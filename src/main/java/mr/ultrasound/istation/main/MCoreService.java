package mr.ultrasound.istation.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app's core running while the app is in the background.
 */
public class MCoreService extends Service {
	private static boolean started = false;

	public static boolean hasStarted() {
		return started;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		started = true;
	}

	@Override
	public void onDestroy() {
		started = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
