/*
 * Checks that TreeListView turns flat NodeResource records, given as parent id, own id and value,
 * into a tree whose adapter at first lists only roots and their direct children, and grows when a
 * row is expanded.
 */
package mr.ultrasound.istation.iscanhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// job 25
@RunWith(RobolectricTestRunner.class)
public class TreeListViewTest {
	@Test
	public void flatRecordsBecomeATreeWithTheTopLevelOpen() {
		// The application context from Robolectric is enough to build the view without an
		// activity.
		TreeListView tree = new TreeListView(RuntimeEnvironment.getApplication());
		// children and grandchildren may come before their parents; a parent id that names no
		// record makes a root
		tree.updateTreeNodes(Arrays.asList(
				new NodeResource("P", "X1", "Head"),
				new NodeResource("X1", "Y1", "Duct"),
				new NodeResource("P", "X2", "Tail"),
				new NodeResource("X2", "Y2", "Vein"),
				new NodeResource("0", "P", "Pancreas"),
				new NodeResource("x", "b", "Kidney")));
		// Four visible rows: Pancreas at 0, its children Head and Tail at 1 and 2, then the other
		// root Kidney at 3. Duct and Vein stay hidden.
		TreeAdapter adapter = (TreeAdapter) tree.getAdapter();
		assertEquals(4, adapter.getCount());
		Node pancreas = (Node) adapter.getItem(0);
		Node head = (Node) adapter.getItem(1);
		Node tail = (Node) adapter.getItem(2);
		assertEquals("Pancreas", pancreas.getValue());
		assertSame(pancreas, head.getParent());
		assertSame(pancreas, tail.getParent());
		assertEquals("Kidney", ((Node) adapter.getItem(3)).getValue());
		assertEquals("Duct", head.getChildren().get(0).getValue());
		assertEquals("Vein", tail.getChildren().get(0).getValue());
		// Levels count down from the root, so a grandchild is 2. It starts hidden because Head is
		// collapsed.
		assertEquals(2, head.getChildren().get(0).getLevel());
		assertTrue(head.getChildren().get(0).isParentCollapsed());
		// Expanding Head, row 1, inserts its one child Duct, so the count goes from 4 to 5. Tail
		// stays collapsed.
		adapter.ExpandOrCollapse(1);
		assertEquals(5, adapter.getCount());
	}
}
