/*
 * Robolectric tests of the Groups main activity: its top tabs and sub-tabs, choosing a server
 * through ServerList broadcasts, losing the link, download task progress, finding, downloading and
 * deleting exams, the double back press and connectivity changes. The tests drive the shared
 * UltrasoundSystem.get() object from the outside and read results through Groups' views,
 * ServerMng.getIp() and the pages that Harness.page returns. Connection changes finish
 * asynchronously, so most tests poll with waitFor until the label of the first tab shows the
 * expected server name or Local before checking anything else.
 */
package mr.ultrasound.istation.main;

import static mr.ultrasound.istation.Harness.NAME;
import static mr.ultrasound.istation.Harness.click;
import static mr.ultrasound.istation.Harness.idle;
import static mr.ultrasound.istation.Harness.launch;
import static mr.ultrasound.istation.Harness.page;
import static mr.ultrasound.istation.Harness.text;
import static mr.ultrasound.istation.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.time.Duration;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import mr.ultrasound.istation.R;
import mr.ultrasound.istation.iretrieve.ServerList;
import mr.ultrasound.istation.iscanhelper.IScanHelper;
import mr.ultrasound.istation.remotecontrol.RC;
import mr.ultrasound.istation.setting.About;
import mr.ultrasound.istation.setting.Setting;
import mr.ultrasound.istation.taskmanage.NetTaskPatInfo;
import mr.ultrasound.standin.UltrasoundSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
	/**
	 * Polling condition for waitFor: it is true once the first tab's label reads the expected
	 * name. This is how the tests see that a connection change has finished.
	 */
	private static Callable<Boolean> label(final Groups groups, final String expected) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text(groups, R.id.tab1_local_remote).equals(expected);
			}
		};
	}

	/**
	 * Compares with VISIBLE exactly, so INVISIBLE and GONE both count as hidden.
	 */
	private static boolean shown(Groups groups, int id) {
		return groups.findViewById(id).getVisibility() == View.VISIBLE;
	}

	// job 1
	@Test
	public void startShowsFourTabsTheLocalLabelAndTheFirstPage() throws Exception {
		ActivityController<Groups> controller = launch(false);
		Groups groups = controller.get();
		// Each of the four top tabs should take a quarter of the display width; the setting tab is
		// the one checked. Integer division applies, so a 1080 pixel screen gives 270.
		int width = groups.getWindowManager().getDefaultDisplay().getWidth();
		assertEquals(width / 4, groups.findViewById(R.id.setting_mode).getLayoutParams().width);
		assertEquals("Local", text(groups, R.id.tab1_local_remote));
		assertEquals(IStation.class, page(groups).getClass());
		// the queue's timer ends with the activity
		controller.pause().stop().destroy();
		// Timer.schedule throws IllegalStateException on a cancelled timer, so reaching fail means
		// destroy left Groups' timer running.
		try {
			groups.timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the timer still runs");
		} catch (IllegalStateException e) {
		}
	}

	// jobs 2 and 4
	@Test
	public void topTabsShowTheirSubTabsAndPages() throws Exception {
		Groups groups = launch(false).get();
		click(groups, R.id.remote_mode);
		// Remote mode shows the remote row of sub-tabs, not the info row, and opens RC.
		assertTrue(shown(groups, R.id.tab2_remote_mode));
		assertFalse(shown(groups, R.id.tab2_info_mode));
		assertEquals(RC.class, page(groups).getClass());
		click(groups, R.id.teaching_mode);
		// The teaching tab has no second row, so the whole container is hidden.
		assertFalse(shown(groups, R.id.tab2_container));
		assertEquals(IScanHelper.class, page(groups).getClass());
		click(groups, R.id.setting_mode);
		assertTrue(shown(groups, R.id.tab2_setting_mode));
		assertEquals(Setting.class, page(groups).getClass());
		click(groups, R.id.tab2_setting_version);
		assertEquals("iStation 1.0", text(page(groups), R.id.version));
	}

	// jobs 5 and 7
	@Test
	public void tabsAndServerAreRestoredByTheNextStart() throws Exception {
		// Only pause is called on the first activity before the second is built, so the tab choice
		// and the server must already be saved by then.
		ActivityController<Groups> first = launch(true);
		click(first.get(), R.id.setting_mode);
		click(first.get(), R.id.tab2_setting_version);
		first.pause();
		Groups groups = Robolectric.buildActivity(Groups.class).setup().get();
		waitFor(label(groups, NAME));
		assertTrue(((RadioButton) groups.findViewById(R.id.setting_mode)).isChecked());
		// Both levels are restored: the setting top tab and its version sub-tab, whose page is
		// About.
		assertEquals(About.class, page(groups).getClass());
	}

	// job 6
	@Test
	public void serverListConnectsThenSwitchesServerAndRebuildsThePage() throws Exception {
		ActivityController<Groups> controller = launch(false);
		Groups groups = controller.get();
		// The signal view starts ServerList with an intent, which Robolectric records rather than
		// runs, so the test builds that activity itself from the intent.
		click(groups, R.id.signal);
		Intent started = shadowOf(groups).getNextStartedActivity();
		assertEquals(ServerList.class.getName(), started.getComponent().getClassName());
		// Groups is paused while ServerList is in front and resumed after ServerList finishes, in
		// the order a real switch of activities gives.
		controller.pause();
		ServerList list = Robolectric.buildActivity(ServerList.class, started).setup().get();
		((EditText) list.findViewById(R.id.server_ip)).setText(UltrasoundSystem.get().address);
		((EditText) list.findViewById(R.id.server_name)).setText("System B");
		// Connecting finishes ServerList. The label becomes System B only after the handshake with
		// that address succeeds.
		click(list, R.id.connect);
		assertTrue(list.isFinishing());
		controller.resume();
		waitFor(label(groups, "System B"));
		click(groups, R.id.remote_mode);
		// a system at another address: while connected the old link is closed first, and the
		// page on screen is built anew
		RC before = page(groups);
		// The system moves to localhost before the broadcast, so the new handshake finds it at the
		// address Groups is sent.
		UltrasoundSystem.get().address = "localhost";
		groups.sendBroadcast(new Intent(ServerList.ACTION).putExtra("ip", "localhost").putExtra("name", NAME));
		// the goodbye is reported, so the handshake does not wait out its 2.2 s
		assertTrue(waitFor(label(groups, NAME)) < 40);
		assertNotSame(before, page(groups));
		// local ends the link, and the resume does not bring it back
		click(groups, R.id.tab1_local_remote);
		controller.pause();
		click(Robolectric.buildActivity(ServerList.class, shadowOf(groups).getNextStartedActivity()).setup().get(), R.id.local);
		controller.resume();
		waitFor(label(groups, "Local"));
		// The sleep and idle give any delayed reconnect time to run, so the checks after them show
		// that the link stays closed.
		Thread.sleep(300);
		idle();
		assertEquals("Local", text(groups, R.id.tab1_local_remote));
		assertEquals("", ServerMng.getIp());
		assertFalse(UltrasoundSystem.get().connected);
	}

	// job 6, the other choices and the handshake's errors
	@Test
	public void serverListChoicesAndHandshakeErrors() throws Exception {
		Groups groups = launch(true).get();
		// The default extra, sent without an ip, sets the label to NAME once idle has delivered
		// it.
		groups.sendBroadcast(new Intent(ServerList.ACTION).putExtra("default", true));
		idle();
		assertEquals(NAME, text(groups, R.id.tab1_local_remote));
		// No system answers at "nowhere", so the handshake fails. The label falls back to Local, a
		// toast explains why and the saved ip is emptied.
		groups.sendBroadcast(new Intent(ServerList.ACTION).putExtra("ip", "nowhere").putExtra("name", "X"));
		waitFor(label(groups, "Local"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Could not connect to the system".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("", ServerMng.getIp());
		// An empty ip is rejected with its own toast and no handshake.
		groups.sendBroadcast(new Intent(ServerList.ACTION).putExtra("ip", "").putExtra("name", "X"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "The address is empty".equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	// job 8
	@Test
	public void lostLinkResetsToLocalAndReachesThePages() throws Exception {
		Groups groups = launch(true).get();
		// Opening the teaching page before the remote page means both pages exist when the link
		// drops, and each must show the disconnect notice.
		click(groups, R.id.teaching_mode);
		IScanHelper helper = page(groups);
		click(groups, R.id.remote_mode);
		RC rc = page(groups);
		// dropLink ends the connection from the system's side. Groups then resets to Local and
		// empties ServerMng's ip.
		UltrasoundSystem.get().dropLink();
		waitFor(label(groups, "Local"));
		assertEquals("", ServerMng.getIp());
		assertEquals("The network is disconnected", text(rc, R.id.tip));
		assertEquals("The network is disconnected", text(helper, R.id.tip));
	}

	// job 9
	@Test
	public void downloadProgressReachesTheDownloadPage() throws Exception {
		final Groups groups = launch(false).get();
		// The downloading sub-tab is opened first, so its page exists to take the broadcasts
		// below.
		click(groups, R.id.tab2_info_downloading);
		// Two tasks, series 7 and 8. A row reads patient name, id and then a status, which is
		// empty before any progress, as in "Ann P7 ".
		for (int series = 7; series <= 8; series++) {
			NetTaskPatInfo task = new NetTaskPatInfo();
			task.nSeriesIndex = series;
			task.strPatientID = "P" + series;
			task.strPatientName = "Ann";
			groups.sendBroadcast(new Intent("TaskChanged").putExtra("TaskChanged_obj", task));
		}
		groups.sendBroadcast(new Intent("TaskFinished"));
		idle();
		final ListView list = (ListView) page(groups).findViewById(R.id.task_list);
		assertEquals("Ann P7 ", list.getAdapter().getItem(0));
		// task_id 7 matches nSeriesIndex 7, so status 2 with progress 40 shows as Retrieving 40%
		// on the first row.
		groups.sendBroadcast(new Intent("mr.ultrasound.istation.iretrieve.RetrieveService")
				.putExtra("task_id", 7).putExtra("status", 2).putExtra("progress", 40));
		idle();
		assertEquals("Ann P7 Retrieving 40%", list.getAdapter().getItem(0));
		// step changes wait in the queue for the timer, which takes 50 a tick; 100 is success,
		// -1 failure, 150 no status
		for (int step = 1; step <= 49; step++) {
			groups.sendBroadcast(new Intent("StepChanged").putExtra("StepChanged_index", 7).putExtra("StepChanged_step", step));
		}
		groups.sendBroadcast(new Intent("StepChanged").putExtra("StepChanged_index", 7).putExtra("StepChanged_step", 100));
		groups.sendBroadcast(new Intent("StepChanged").putExtra("StepChanged_index", 7).putExtra("StepChanged_step", 150));
		groups.sendBroadcast(new Intent("StepChanged").putExtra("StepChanged_index", 8).putExtra("StepChanged_step", -1).putExtra("StepChanged_error", "Disk full"));
		idle();
		// Right after idle no tick has taken anything from the queue yet, so the row still shows
		// the retrieve progress.
		assertEquals("Ann P7 Retrieving 40%", list.getAdapter().getItem(0));
		// Polls up to 40 times at 100 ms, about 4 s, for the second tick to bring task 8's
		// failure.
		for (int i = 0; i < 40 && !"Ann P8 Failed Disk full".equals(list.getAdapter().getItem(1)); i++) {
			Thread.sleep(100);
			idle();
		}
		// Task 7 still reads Success after the later 150, so a no-status step leaves the last
		// status in place.
		assertEquals("Ann P7 Success", list.getAdapter().getItem(0));
		assertEquals("Ann P8 Failed Disk full", list.getAdapter().getItem(1));
	}

	// job 10, find
	@Test
	public void updateIconDisablesFind() throws Exception {
		Groups groups = launch(false).get();
		assertTrue(groups.findViewById(R.id.tab2_info_find).isEnabled());
		// WHICH_ICON 1 names the find button, and WHICH_ICON_ENABLED false disables it.
		groups.sendBroadcast(new Intent(Groups.UPDATE_ICON).putExtra(Groups.WHICH_ICON, 1).putExtra(Groups.WHICH_ICON_ENABLED, false));
		idle();
		assertFalse(groups.findViewById(R.id.tab2_info_find).isEnabled());
	}

	/**
	 * Looks up the list on whichever page shows now, so it must be called again after each sub-tab
	 * switch.
	 */
	private static ListView rows(Groups groups, int id) {
		return (ListView) page(groups).findViewById(id);
	}

	private static Callable<Boolean> row(final ListView list, final int position, final String expected) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The count is checked first, so getItemAtPosition is never asked for a row that
				// the filling list does not have yet.
				return list.getCount() > position && expected.equals(list.getItemAtPosition(position));
			}
		};
	}

	// jobs 3, 9, 10, 26 and 27
	@Test
	public void remoteExamsDownloadToTheDeviceAndLocalOnesAreDeleted() throws Exception {
		Groups groups = launch(true).get();
		// Three exams on the system. Two ids begin with P, which the find below keeps.
		UltrasoundSystem.get().addExam(7, "P7", "Ann");
		UltrasoundSystem.get().addExam(8, "P8", "Bob");
		UltrasoundSystem.get().addExam(9, "Q9", "Cy");
		// The local sub-tab shows find and delete but no download.
		assertTrue(shown(groups, R.id.tab2_info_find) && shown(groups, R.id.tab2_info_delete));
		assertFalse(shown(groups, R.id.tab2_info_download));
		click(groups, R.id.tab2_info_remote);
		assertFalse(shown(groups, R.id.tab2_info_delete));
		ListView remote = rows(groups, R.id.exam_list);
		assertEquals(3, remote.getCount());
		click(groups, R.id.tab2_info_find);
		// Find opens a popup window. Robolectric's latest popup gives its content view, where the
		// key is entered.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) popup.findViewById(R.id.find_key)).setText("P");
		popup.findViewById(R.id.find_ok).performClick();
		idle();
		// Filtering on P keeps P7 and P8. Download stays disabled until rows are selected.
		assertEquals(2, remote.getCount());
		assertFalse(groups.findViewById(R.id.tab2_info_download).isEnabled());
		// Clicking two rows selects both, which enables download.
		shadowOf(remote).performItemClick(0);
		shadowOf(remote).performItemClick(1);
		idle();
		assertTrue(groups.findViewById(R.id.tab2_info_download).isEnabled());
		click(groups, R.id.tab2_info_download);
		click(groups, R.id.tab2_info_downloading);
		// On the downloading sub-tab neither find nor download shows.
		assertFalse(shown(groups, R.id.tab2_info_find) || shown(groups, R.id.tab2_info_download));
		ListView tasks = rows(groups, R.id.task_list);
		// Waiting for the second row to read Success means both downloads have finished.
		waitFor(row(tasks, 1, "Bob P8 Success"));
		assertEquals("Ann P7 Success", tasks.getItemAtPosition(0));
		click(groups, R.id.tab2_info_local);
		ListView local = rows(groups, R.id.exam_list);
		// Both downloaded exams now appear on the local sub-tab.
		assertEquals(2, local.getCount());
		shadowOf(local).performItemClick(0);
		idle();
		assertTrue(groups.findViewById(R.id.tab2_info_delete).isEnabled());
		// Deleting the selected first row leaves Bob's exam. Delete disables again because nothing
		// is selected.
		click(groups, R.id.tab2_info_delete);
		assertEquals(1, local.getCount());
		assertEquals("Bob P8 ", local.getItemAtPosition(0));
		assertFalse(groups.findViewById(R.id.tab2_info_delete).isEnabled());
		// a link lost during a download fails it, and the remote list empties
		click(groups, R.id.tab2_info_remote);
		shadowOf(remote).performItemClick(0);
		click(groups, R.id.tab2_info_download);
		// The link is dropped right after the download starts, so the task fails with no error
		// text and the row reads Ann P7 Failed.
		UltrasoundSystem.get().dropLink();
		click(groups, R.id.tab2_info_downloading);
		waitFor(row(tasks, 0, "Ann P7 Failed"));
		assertEquals(0, remote.getAdapter().getCount());
		assertFalse(groups.findViewById(R.id.tab2_info_download).isEnabled());
		// a new link while another sub-tab shows: Remote lists the found exams again
		groups.sendBroadcast(new Intent(ServerList.ACTION).putExtra("ip", UltrasoundSystem.get().address).putExtra("name", NAME));
		waitFor(label(groups, NAME));
		click(groups, R.id.tab2_info_remote);
		assertEquals(2, rows(groups, R.id.exam_list).getCount());
	}

	// job 11
	@Test
	public void backTwiceWithinTwoSecondsSendsTheAppBack() throws Exception {
		Groups groups = launch(false).get();
		// The first back press only shows the toast and keeps the task in front.
		groups.onBackPressed();
		assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(groups).isTaskMovedToBack());
		// Robolectric's clock moves exactly two seconds. The second press still counts, so the
		// window includes its two-second end.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		// The second press goes to the page, not to Groups, so the page must pass it on to Groups'
		// double-press handling.
		page(groups).onBackPressed();
		idle();
		assertTrue(shadowOf(groups).isTaskMovedToBack());
	}

	// job 12
	@Test
	public void connectivityChangeRereadsTheSavedServer() throws Exception {
		Groups groups = launch(false).get();
		// Writes an ip directly into the preferences file named after ServerMng. The connectivity
		// broadcast must make ServerMng read it again.
		RuntimeEnvironment.getApplication().getSharedPreferences("mr.ultrasound.istation.main.ServerMng", 0)
				.edit().putString("ip", "saved").commit();
		groups.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("saved", ServerMng.getIp());
	}
}
