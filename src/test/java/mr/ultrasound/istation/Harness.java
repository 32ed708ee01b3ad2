package mr.ultrasound.istation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import mr.ultrasound.istation.main.Groups;
import mr.ultrasound.istation.main.ServerMng;
import mr.ultrasound.istation.remotecontrol.RC;
import mr.ultrasound.standin.UltrasoundSystem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts Groups as the launcher would, against a fresh system stand-in.
 */
public class Harness {
	public static final String NAME = "System A";

	/**
	 * With a server saved, Groups handshakes with it on resume; the call waits until it shows it.
	 */
	public static ActivityController<Groups> launch(boolean saved_server) throws Exception {
		UltrasoundSystem.reset();
		// the app's static clocks start afresh; the host's clock starts near zero
		ReflectionHelpers.setStaticField(Groups.class, "last_sec", 0L);
		ReflectionHelpers.setStaticField(RC.class, "lastClickTime", 0L);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
		ServerMng.setServer(RuntimeEnvironment.getApplication(), saved_server ? UltrasoundSystem.get().address : "", saved_server ? NAME : "");
		final ActivityController<Groups> controller = Robolectric.buildActivity(Groups.class).setup();
		if (saved_server) {
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return text(controller.get(), R.id.tab1_local_remote).equals(NAME);
				}
			});
		}
		idle();
		return controller;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, while the app's threads work, 5 s at most.
	 * Returns the rounds of 50 ms it took.
	 */
	public static int waitFor(Callable<Boolean> condition) throws Exception {
		int rounds = 0;
		for (; rounds < 100 && !condition.call(); rounds++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(condition.call());
		return rounds;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Activity> T page(Groups groups) {
		return (T) groups.getLocalActivityManager().getCurrentActivity();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}
}
