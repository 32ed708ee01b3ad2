/*
 * Robolectric tests of the scan helper page. Each test launches Groups through Harness, loads
 * UltrasoundSystem with exam modes, tree nodes and sections, switches to the teaching tab, and
 * drives the tree by item clicks. rows reads the adapter's visible values. picture writes
 * solid-colour PNGs to the cache, and shown reads a pixel back. Waits poll with waitFor, because
 * the page loads while the app's threads work.
 */
package mr.ultrasound.istation.iscanhelper;

import static mr.ultrasound.istation.Harness.click;
import static mr.ultrasound.istation.Harness.idle;
import static mr.ultrasound.istation.Harness.launch;
import static mr.ultrasound.istation.Harness.page;
import static mr.ultrasound.istation.Harness.text;
import static mr.ultrasound.istation.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import mr.ultrasound.istation.R;
import mr.ultrasound.istation.main.CmdInterface.PERMISSION;
import mr.ultrasound.istation.main.Groups;
import mr.ultrasound.standin.UltrasoundSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes bitmaps hold real pixels, so written PNGs decode to colours that shown can
 * compare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IScanHelperTest {
	/**
	 * Set by open, so tests can add sections after the page is up.
	 */
	private UltrasoundSystem system;

	/**
	 * Two exam modes, the first the default with a two-level tree, and the teaching tab open.
	 */
	private IScanHelper open(boolean connected) throws Exception {
		// Without a saved server no handshake happens, which gives the unconnected case.
		Groups groups = launch(connected).get();
		system = UltrasoundSystem.get();
		system.addExamMode(0, "Abdomen");
		system.addExamMode(1, "Heart");
		// Mode 0 is the default, so its tree is the one shown first.
		system.defaultExamMode = 0;
		// Parent "-1" puts a node at the top: "a" and "b" are roots, and "a21" sits two levels
		// down under "a2".
		system.addNode(0, "-1", "a", "Liver");
		system.addNode(0, "a", "a1", "Left lobe");
		system.addNode(0, "a", "a2", "Right lobe");
		system.addNode(0, "a2", "a21", "Segment 5");
		system.addNode(0, "-1", "b", "Kidney");
		system.addNode(1, "-1", "h", "Valves");
		click(groups, R.id.teaching_mode);
		final IScanHelper helper = page(groups);
		// The page counts as ready once either the refresh button (the tip state) or the page
		// shell appears.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return helper.findViewById(R.id.refresh).getVisibility() == View.VISIBLE
						|| helper.findViewById(R.id.page_shell).getVisibility() == View.VISIBLE;
			}
		});
		return helper;
	}

	private static List<String> rows(IScanHelper helper) {
		TreeListView tree = (TreeListView) helper.findViewById(R.id.tree_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < tree.getAdapter().getCount(); i++) {
			rows.add(((Node) tree.getAdapter().getItem(i)).getValue());
		}
		return rows;
	}

	/**
	 * Taps the rows one after another, then lets the main thread run.
	 */
	private static void tap(IScanHelper helper, String... rows) {
		TreeListView tree = (TreeListView) helper.findViewById(R.id.tree_list);
		// The list gets a 480 by 800 size first, so its rows exist as child views for the clicks.
		tree.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		tree.layout(0, 0, 480, 800);
		for (String row : rows) {
			// The index is looked up again for each row, because an earlier tap may have expanded
			// or collapsed and shifted positions.
			shadowOf(tree).performItemClick(rows(helper).indexOf(row));
		}
		idle();
	}

	private String picture(String name, int color) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// An 8 by 8 picture filled with one colour, so any pixel equals color.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	private static int shown(IScanHelper helper, int id) {
		return ((BitmapDrawable) ((ImageView) helper.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
	}

	// job 19, and no data without a connection
	@Test
	public void examModesComeAsTabsWithTheDefaultTree() throws Exception {
		IScanHelper helper = open(true);
		RadioGroup modes = (RadioGroup) helper.findViewById(R.id.exam_list);
		assertEquals(2, modes.getChildCount());
		assertEquals("Heart", ((RadioButton) modes.getChildAt(1)).getText().toString());
		// The first mode's button has id 0, so the default mode is the checked one.
		assertEquals(0, modes.getCheckedRadioButtonId());
		// Segment 5 is absent: at first only one level below the roots opens.
		assertEquals("[Liver, Left lobe, Right lobe, Kidney]", rows(helper).toString());
		helper = open(false);
		assertEquals("No data", text(helper, R.id.tip));
	}

	// jobs 20 and 21
	@Test
	public void treeOpensAndClosesAndAnotherModeShowsItsOwn() throws Exception {
		IScanHelper helper = open(true);
		// Expanding Right lobe inserts its child right after it.
		tap(helper, "Right lobe");
		assertEquals("[Liver, Left lobe, Right lobe, Segment 5, Kidney]", rows(helper).toString());
		TreeListView tree = (TreeListView) helper.findViewById(R.id.tree_list);
		View segment = tree.getAdapter().getView(3, null, tree);
		View lobe = tree.getAdapter().getView(2, null, tree);
		// Segment 5 is one level deeper than Right lobe, and padding is proportional to level,
		// hence twice.
		assertEquals(2 * lobe.getPaddingLeft(), segment.getPaddingLeft());
		// An expanded row carries the minus icon.
		assertEquals(R.drawable.minusicon_available, shadowOf(((ImageView) lobe.findViewById(R.id.tree_icon)).getDrawable()).getCreatedFromResId());
		// Collapsing Liver hides its whole subtree, including the expanded Right lobe.
		tap(helper, "Liver");
		assertEquals("[Liver, Kidney]", rows(helper).toString());
		((RadioButton) ((RadioGroup) helper.findViewById(R.id.exam_list)).getChildAt(1)).setChecked(true);
		// Switching mode replaces the tree with that mode's own nodes.
		assertEquals("[Valves]", rows(helper).toString());
	}

	// job 22, with the picture order, the placeholder and the five-entry limit
	@Test
	public void leafShowsItsSectionAndTheTitleGoesBack() throws Exception {
		final IScanHelper helper = open(true);
		system.addSection("a1", 0, picture("one.png", Color.RED));
		// This file is never written, so its slot must show the placeholder.
		system.addSection("a1", 0, new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.png").getPath());
		system.addSection("a1", 0, picture("three.png", Color.BLUE));
		system.addSection("a1", 1, "Scan the liver.");
		system.addSection("a1", 2, "Note: ");
		// Six entries, one over the limit; below, Kidney is expected to show No data.
		for (int i = 0; i < 6; i++) {
			system.addSection("b", 1, "entry " + i);
		}
		tap(helper, "Left lobe");
		final View pane = helper.findViewById(R.id.page_shell_c);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pane.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Left lobe", text(helper, R.id.list_item_name));
		// Pictures appear in reverse order of adding: the last one added comes first.
		assertEquals(Color.BLUE, shown(helper, R.id.first));
		assertEquals(Color.RED, shown(helper, R.id.third));
		// The missing file's slot holds the placeholder colour.
		assertEquals(0xFF9E9E9E, shown(helper, R.id.second));
		// The type-2 text comes before the type-1 text.
		assertEquals("Note: Scan the liver.", text(helper, R.id.fourth));
		// The title takes the page back to the tree.
		click(helper, R.id.list_item_id);
		assertEquals(View.VISIBLE, helper.findViewById(R.id.tree_list).getVisibility());
		tap(helper, "Left lobe");
		assertEquals(View.VISIBLE, pane.getVisibility());
		click(helper, R.id.list_item_id);
		tap(helper, "Kidney");
		// The load is over once the progress bar is gone.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return helper.findViewById(R.id.progressBar_c).getVisibility() == View.GONE;
			}
		});
		assertEquals("No data", text(helper, R.id.tip_c));
		// another leaf chosen while a load is still pending shows its own section
		system.addSection("a21", 1, "Segment text");
		click(helper, R.id.list_item_id);
		// Expanding Right lobe makes Segment 5 a visible row.
		tap(helper, "Right lobe");
		// Two leaves are tapped back to back, so Left lobe's load is still pending when Segment 5
		// is chosen.
		tap(helper, "Left lobe", "Segment 5");
		// The pause lets both loads finish, so a late Left lobe result would already have landed.
		Thread.sleep(500);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pane.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("Segment 5", text(helper, R.id.list_item_name));
	}

	// job 23
	@Test
	public void lostPermissionShowsTheTipAndAHandshakeLoadsAgain() throws Exception {
		IScanHelper helper = open(true);
		// Only the remote-control bit is set, which drops the scan helper permission.
		system.setPermissions(PERMISSION.REMOTE_CONTROL.value());
		// Idling delivers the permission change to the page.
		idle();
		assertEquals("No permission", text(helper, R.id.tip));
		assertEquals(View.VISIBLE, helper.findViewById(R.id.refresh).getVisibility());
		system.setPermissions(PERMISSION.REMOTE_CONTROL.value() | PERMISSION.REMOTE_SCANHELPER.value());
		// Sends the same broadcast that ServerMng.shakeHand sends after a successful handshake.
		helper.sendBroadcast(new Intent("shakehand_finished").putExtra("shakehand_result", true));
		final RadioGroup modes = (RadioGroup) helper.findViewById(R.id.exam_list);
		// The reload shows once both mode tabs are back.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return modes.getChildCount() == 2;
			}
		});
	}
}
