// The start: launches Groups under Robolectric (this app's host here) as the launcher would, lets
// it settle and prints what the screen shows. With -Distation.server=ADDRESS it first chooses that
// address in ServerList, as a user would, and connects to UltrasoundSystem.
// Run: mvn -q test -Dtest=Start [-Distation.server=127.0.0.1]
package mr.ultrasound.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import mr.ultrasound.istation.R;
import mr.ultrasound.istation.iretrieve.ServerList;
import mr.ultrasound.istation.main.Groups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Launches Groups from a launcher intent and idles it; if istation.server is set, submits that
 * address through ServerList, resumes Groups and idles up to five more rounds while its label
 * reads local; then prints shown texts and the embedded page's class.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<Groups> controller = Robolectric.buildActivity(Groups.class, launch).setup();
		Groups groups = controller.get();
		settle();
		String server = System.getProperty("istation.server");
		if (server != null) {
			groups.findViewById(R.id.signal).performClick();
			controller.pause();
			ServerList list = Robolectric.buildActivity(ServerList.class, shadowOf(groups).getNextStartedActivity()).setup().get();
			((EditText) list.findViewById(R.id.server_ip)).setText(server);
			((EditText) list.findViewById(R.id.server_name)).setText("Ultrasound system");
			list.findViewById(R.id.connect).performClick();
			controller.resume();
			TextView label = (TextView) groups.findViewById(R.id.tab1_local_remote);
			for (int i = 0; i < 5 && label.getText().toString().equals(groups.getString(R.string.local)); i++) {
				settle();
			}
		}
		System.out.println("Groups shows, top to bottom:");
		print(groups.getWindow().getDecorView());
		System.out.println("Page embedded: " + groups.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName());
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	private static void print(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
