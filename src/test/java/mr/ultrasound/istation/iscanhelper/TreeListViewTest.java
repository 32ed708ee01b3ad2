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
		TreeListView tree = new TreeListView(RuntimeEnvironment.getApplication());
		// a child may come before its parent; a parent id that names no record makes a root
		tree.updateTreeNodes(Arrays.asList(
				new NodeResource("a", "a1", "Left lobe"),
				new NodeResource("-1", "a", "Liver"),
				new NodeResource("a1", "a11", "Segment 2"),
				new NodeResource("x", "b", "Kidney")));
		TreeAdapter adapter = (TreeAdapter) tree.getAdapter();
		assertEquals(3, adapter.getCount());
		Node liver = (Node) adapter.getItem(0);
		Node lobe = (Node) adapter.getItem(1);
		assertEquals("Liver", liver.getValue());
		assertSame(liver, lobe.getParent());
		assertEquals("Kidney", ((Node) adapter.getItem(2)).getValue());
		assertEquals("Segment 2", lobe.getChildren().get(0).getValue());
		assertEquals(2, lobe.getChildren().get(0).getLevel());
		assertTrue(lobe.getChildren().get(0).isParentCollapsed());
		adapter.ExpandOrCollapse(1);
		assertEquals(4, adapter.getCount());
	}
}
