/*
 * Robolectric tests of the RC remote-control page opened from Groups' remote tab: the handshake's
 * permission check and retry, the panel layout bound to buttons and sliders, commands reaching
 * UltrasoundSystem and its state coming back, and the archived web-page mode. ShadowRC links each
 * RC to the shared UltrasoundSystem in initRCRef. There it writes the panel layout when rcMode is
 * 1, or copies the page archive when rcMode is 2, and refresh(true) pushes every function's state
 * to the page. Because initRCRef reads the system then, the tests set functions, permissions, mode
 * and archive before clicking the remote tab.
 */
package mr.ultrasound.istation.remotecontrol;

import static mr.ultrasound.istation.Harness.click;
import static mr.ultrasound.istation.Harness.idle;
import static mr.ultrasound.istation.Harness.launch;
import static mr.ultrasound.istation.Harness.page;
import static mr.ultrasound.istation.Harness.text;
import static mr.ultrasound.istation.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mr.ultrasound.istation.R;
import mr.ultrasound.istation.main.CmdInterface.PERMISSION;
import mr.ultrasound.istation.main.Groups;
import mr.ultrasound.standin.UltrasoundSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RCTest {
	/**
	 * The page needs REMOTE_CONTROL, and REMOTE_SCANHELPER alone gives No permission, so tests
	 * grant both bits ORed together.
	 */
	private static final int BOTH = PERMISSION.REMOTE_CONTROL.value() | PERMISSION.REMOTE_SCANHELPER.value();
	private UltrasoundSystem system;
	/**
	 * Set by open() or by the test itself. archive() reads its cache directory.
	 */
	private ActivityController<Groups> controller;

	/**
	 * Connected, with a panel of a button, a switch and a slider; the remote tab open.
	 */
	private RC open() throws Exception {
		controller = launch(true);
		system = UltrasoundSystem.get();
		// The functions are added before the remote tab is clicked, because ShadowRC writes the
		// panel layout from them when RC starts.
		system.addFunction(5, "Save", "button");
		system.addFunction(6, "Freeze", "switch");
		system.addFunction(7, "Depth", "slider");
		click(controller.get(), R.id.remote_mode);
		return page(controller.get());
	}

	private static Callable<Boolean> shows(final RC rc, final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return rc.findViewById(id).getVisibility() == View.VISIBLE;
			}
		};
	}

	/**
	 * One event with down time, event time and position all 0, dispatched straight to the view.
	 * idle then runs what the view posted to the main looper.
	 */
	private static void touch(View view, int action) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		idle();
	}

	// jobs 13 and 18
	@Test
	public void registersWhenPermittedAndTriesAgain() throws Exception {
		controller = launch(true);
		UltrasoundSystem.get().setPermissions(PERMISSION.REMOTE_SCANHELPER.value());
		click(controller.get(), R.id.remote_mode);
		RC rc = page(controller.get());
		// Without REMOTE_CONTROL the page shows the refresh button and the No permission tip
		// instead of the panel.
		waitFor(shows(rc, R.id.refresh));
		assertEquals("No permission", text(rc, R.id.tip));
		UltrasoundSystem.get().setPermissions(BOTH);
		// With both bits granted, refresh retries the handshake and the panel appears.
		click(rc, R.id.refresh);
		waitFor(shows(rc, R.id.rc_panel));
		// the system takes the bit away, then a new handshake brings the panel back
		UltrasoundSystem.get().setPermissions(PERMISSION.REMOTE_SCANHELPER.value());
		waitFor(shows(rc, R.id.refresh));
		assertEquals("No permission", text(rc, R.id.tip));
		UltrasoundSystem.get().setPermissions(BOTH);
		// A shakehand_finished broadcast with a true result makes the page register again and show
		// the panel.
		rc.sendBroadcast(new Intent("shakehand_finished").putExtra("shakehand_result", true));
		waitFor(shows(rc, R.id.rc_panel));
	}

	// job 14, and the substring match taking the first control in order
	@Test
	public void panelLayoutGivesTheControlsTheirFunctions() throws Exception {
		RC rc = open();
		waitFor(shows(rc, R.id.rc_panel));
		SimpleBtn save1 = (SimpleBtn) rc.findViewById(R.id.rc_save1);
		// Two controls match Save, and only the first in layout order takes function 5. rc_save2
		// is left at -1, as is rc_izoom, which matches no function.
		assertEquals(5, save1.getFuncid());
		assertEquals(RespType.BUTTON, save1.getRespType());
		assertEquals(-1, ((SimpleBtn) rc.findViewById(R.id.rc_save2)).getFuncid());
		// A switch gives RespType CHECKED and a button gives BUTTON. The slider Depth is bound to
		// a TBValueCtrl.
		assertEquals(RespType.CHECKED, ((SimpleBtn) rc.findViewById(R.id.rc_freeze)).getRespType());
		assertEquals(7, ((TBValueCtrl) rc.findViewById(R.id.rc_depth)).getFuncid());
		assertEquals(-1, ((SimpleBtn) rc.findViewById(R.id.rc_izoom)).getFuncid());
	}

	// jobs 15 and 16
	@Test
	public void panelCommandsReachTheSystemAndItsStateShows() throws Exception {
		RC rc = open();
		waitFor(shows(rc, R.id.rc_panel));
		SimpleBtn freeze = (SimpleBtn) rc.findViewById(R.id.rc_freeze);
		// Clicking freeze turns function 6 on in the system, and the state comes back as the text
		// Freeze On.
		click(rc, R.id.rc_freeze);
		assertTrue(system.functions.get(6).on);
		assertEquals("Freeze On", freeze.getText().toString());
		click(rc, R.id.rc_save1);
		assertEquals(1, system.functions.get(5).presses);
		TBValueCtrl depth = (TBValueCtrl) rc.findViewById(R.id.rc_depth);
		ProgressBar value = (ProgressBar) depth.findViewById(R.id.value);
		// A quick press and release on the top button is one step up. The slider starts at 50, so
		// a step is 10 and the value becomes 60.
		touch(depth.findViewById(R.id.top_btn), MotionEvent.ACTION_DOWN);
		touch(depth.findViewById(R.id.top_btn), MotionEvent.ACTION_UP);
		assertEquals(60, value.getProgress());
		// held for 1.5 s: one step a second, none for the release
		touch(depth.findViewById(R.id.bottom_btn), MotionEvent.ACTION_DOWN);
		// Real sleeps let the repeat run, idle delivers what it posts, and the clock advance makes
		// the release see 1.5 s held. From 60, the one repeat gives 50.
		for (int i = 0; i < 15; i++) {
			Thread.sleep(100);
			idle();
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
		touch(depth.findViewById(R.id.bottom_btn), MotionEvent.ACTION_UP);
		assertEquals(50, value.getProgress());
		// a cancelled press stops its repeat and sends nothing; the next press is a step
		touch(depth.findViewById(R.id.top_btn), MotionEvent.ACTION_DOWN);
		touch(depth.findViewById(R.id.top_btn), MotionEvent.ACTION_CANCEL);
		// 1.2 s is past the one-second repeat, so a leftover repeat would have moved the value.
		for (int i = 0; i < 12; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals(50, value.getProgress());
		touch(depth.findViewById(R.id.top_btn), MotionEvent.ACTION_DOWN);
		touch(depth.findViewById(R.id.top_btn), MotionEvent.ACTION_UP);
		assertEquals(60, value.getProgress());
		// the system's own change lands on the control with that id
		system.functions.get(6).enabled = false;
		// changed reports the function to the page, which greys out the freeze control.
		system.changed(system.functions.get(6));
		idle();
		assertFalse(freeze.isEnabled());
		system.functions.get(6).enabled = true;
		click(rc, R.id.rc_freeze);
		assertTrue(system.functions.get(6).on);
	}

	/**
	 * Zips layout/struct.ini, which names portrait/index.html as the page, followed by one entry
	 * at the given path holding empty HTML. With ../outside.html, that entry points outside the
	 * unpack folder.
	 */
	private File archive(String entry) throws Exception {
		File zip = new File(controller.get().getCacheDir(), "page.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("layout/"));
		out.putNextEntry(new ZipEntry("layout/struct.ini"));
		out.write("[INFO]\nPORTRAIT_DIR=portrait\nLAYOUT_NAME=index.html\n".getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("layout/portrait/"));
		out.putNextEntry(new ZipEntry(entry));
		out.write("<html></html>".getBytes("UTF-8"));
		out.close();
		return zip;
	}

	// job 17, with the slider throttle and the archive's path check
	@Test
	public void pageModeLoadsTheArchivedPageAndCarriesItsCalls() throws Exception {
		controller = launch(true);
		system = UltrasoundSystem.get();
		system.addFunction(6, "Freeze", "switch");
		system.addFunction(7, "Depth", "slider");
		// rcMode 2 makes ShadowRC copy the archive into files/rc and pass that copy's path to
		// updateLayout.
		system.rcMode = 2;
		system.pageArchive = archive("../outside.html");
		click(controller.get(), R.id.remote_mode);
		RC rc = page(controller.get());
		final WebView web = (WebView) rc.findViewById(R.id.rcView);
		final ShadowWebView shadow = shadowOf(web);
		// The expected URL joins this folder with layout/portrait/index.html, the path taken from
		// struct.ini.
		final File folder = new File(rc.getFilesDir(), "rc");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ("file://" + folder + "/layout/portrait/index.html").equals(shadow.getLastLoadedUrl());
			}
		});
		// The ../ entry must not be written one level up, to files/outside.html.
		assertFalse(new File(rc.getFilesDir(), "outside.html").exists());
		// Robolectric does not finish page loads, so onPageFinished is called by hand. The page
		// then asks for its content height.
		shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
		assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:updateContentHeight('"));
		idle();
		assertEquals(View.VISIBLE, web.getVisibility());
		// After idle the slider's state reaches the page as a JavaScript call with id 7 at its
		// start value 50.
		assertEquals("javascript:updateSliderState('7', '50')", shadow.getLastLoadedUrl());
		// RemoteControl is the name under which the page's script reaches RC.RCEntity.
		RC.RCEntity page = (RC.RCEntity) shadow.getJavascriptInterface("RemoteControl");
		page.setSwitchCmd("6", "true");
		idle();
		assertEquals("javascript:updateSwitchState('6', 'on')", shadow.getLastLoadedUrl());
		page.setSliderCmd("slider", "7", "true");
		// The second step comes within the throttle, so function 7 moves once, from 50 to 60.
		page.setSliderCmd("slider", "7", "true");
		idle();
		assertEquals(60, system.functions.get(7).value);
		SystemClock.sleep(330);
		// Once 330 ms have passed, the slider_ex call that sets 90 directly goes through and is
		// echoed to the page.
		page.setSliderCmd("slider_ex", "7", "90");
		idle();
		assertEquals("javascript:updateSliderState('7', '90')", shadow.getLastLoadedUrl());
		controller.pause();
		// Pausing clears the page's timers through clearAllMyIntervals.
		assertEquals("javascript:clearAllMyIntervals()", shadow.getLastLoadedUrl());
	}

	// job 17 without an archive
	@Test
	public void pageModeWithoutArchiveLoadsTheEmptyPage() throws Exception {
		controller = launch(true);
		// With page mode and no archive, ShadowRC passes an empty path and RC loads its bundled
		// empty.html.
		UltrasoundSystem.get().rcMode = 2;
		click(controller.get(), R.id.remote_mode);
		final ShadowWebView shadow = shadowOf((WebView) page(controller.get()).findViewById(R.id.rcView));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "file:///android_asset/empty.html".equals(shadow.getLastLoadedUrl());
			}
		});
	}
}
