/*
 * Flat record of one tree entry, its own id, its parent's id and its display text, which
 * TreeListView links into Node objects by matching parentId to curId.
 */
package mr.ultrasound.istation.iscanhelper;

public class NodeResource {
	protected String parentId = null;
	protected String curId = null;
	protected String value = null;

	public NodeResource() {
		super();
		parentId = null;
		curId = null;
		value = null;
	}

	public NodeResource(String parentId, String curId, String value) {
		super();
		this.parentId = parentId;
		this.curId = curId;
		this.value = value;
	}

	public String getParentId() {
		return parentId;
	}

	public String getCurId() {
		return curId;
	}

	public String getValue() {
		return value;
	}
}
