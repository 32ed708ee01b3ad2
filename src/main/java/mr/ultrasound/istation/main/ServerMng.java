package mr.ultrasound.istation.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The server this app talks to. Its address and name are kept here and saved; the link itself is
 * held by the native core.
 */
public class ServerMng {
	private static final String Name = "mr.ultrasound.istation.main.ServerMng";
	private static final String IP = "ip";
	private static final String NAME = "name";
	public static final String SHAKEHAND_FINISHED = "shakehand_finished";
	public static final String SHAKEHAND_RESULT = "shakehand_result";

	private static String ip = "";
	private static String name = "";

	public static String getIp() {
		return ip;
	}

	public static String getName() {
		return name;
	}

	public static void setServer(Context context, String ip, String name) {
		ServerMng.ip = ip;
		ServerMng.name = name;
		SharedPreferences.Editor editor = context.getSharedPreferences(Name, 0).edit();
		editor.putString(IP, ip);
		editor.putString(NAME, name);
		editor.commit();
	}

	/**
	 * True when an address is saved.
	 */
	public static boolean restoreServerInfo(Context context) {
		SharedPreferences settings = context.getSharedPreferences(Name, 0);
		ip = settings.getString(IP, "");
		name = settings.getString(NAME, "");
		return !ip.isEmpty();
	}

	/**
	 * Returns the core's error code, 0 when connected. The result is broadcast as
	 * shakehand_finished for the pages that wait for it.
	 */
	public static int shakeHand(Context context, String ip, String name) {
		int error_code = shakeHand(ip);
		if (error_code == 0) {
			setServer(context, ip, name);
		}
		Intent intent = new Intent(SHAKEHAND_FINISHED);
		intent.putExtra(SHAKEHAND_RESULT, error_code == 0);
		context.sendBroadcast(intent);
		return error_code;
	}

	public static native boolean isConnected();
	public static native void sayGoodbye();
	private static native int shakeHand(String ip);
}
