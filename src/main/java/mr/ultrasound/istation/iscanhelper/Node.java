package mr.ultrasound.istation.iscanhelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A tree node for TreeListView. Parent and child links are set by TreeListView.createNodeRoots,
 * not by the constructor.
 */
public class Node {
	private boolean isExpanded = false; //whether subitems are expanded in listview
	private Node parent = null;
	private List<Node> children = new ArrayList<Node>();
	private String value = null;
	private String parentId = null;
	private String curId = null;

	public Node(String parentId, String curId, String value) {
		super();
		this.value = value;
		this.parentId = parentId;
		this.curId = curId;
	}

	public Node getParent() {
		return parent;
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	/**
	 * Returns the live list, so changes made by callers alter the tree.
	 */
	public List<Node> getChildren() {
		return children;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public boolean isExpanded() {
		return isExpanded;
	}

	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void addChild(Node node) {
		// Node does not override equals, so only the same instance counts as a duplicate.
		if (!children.contains(node)) {
			children.add(node);
		}
	}

	public void clearChildren() {
		children.clear();
	}

	/**
	 * whether the given node is an ancestor of this node
	 */
	public boolean isParent(Node node) {
		// Walks up the ancestor chain, so it is true for a grandparent as well as the direct
		// parent.
		if (parent == null) {
			return false;
		}
		if (parent.equals(node)) {
			return true;
		}
		return parent.isParent(node);
	}

	/**
	 * get level of node in tree structure
	 * @return layer number of node
	 */
	public int getLevel() {
		// A root is level 0 and each step down adds 1. For example, root > a > b puts b at level
		// 2.
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	/**
	 * check whether any ancestor node is collapsed in listview
	 */
	public boolean isParentCollapsed() {
		// True if any ancestor is collapsed, not just the direct parent. A root is never hidden.
		if (parent == null) {
			return false;
		}
		if (!parent.isExpanded()) {
			return true;
		}
		return parent.isParentCollapsed();
	}
	
	/**
	 * get whether current node is leaf
	 */
	public boolean isLeaf() {
		// Any node with no children counts as a leaf, including a root on its own.
		return children.size() < 1;
	}
	
	public String getCurId() {
		return curId;
	}

	public String getParentId() {
		return parentId;
	}
}
