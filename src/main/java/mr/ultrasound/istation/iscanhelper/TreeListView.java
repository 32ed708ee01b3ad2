package mr.ultrasound.istation.iscanhelper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mr.ultrasound.istation.R;

public class TreeListView extends ListView {
	// ============================================================ construct

	public TreeListView(Context context) {
		super(context);
	}

	public TreeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ============================================================ external method

	/**
	 * update data
	 * @param res - node resources to build the tree from
	 */
	public void updateTreeNodes(List<NodeResource> res) {
		// A new adapter is built on each call, so the expand state from the previous tree is lost.
		List<Node> root = createNodeRoots(res);
		TreeAdapter adapter = new TreeAdapter(getContext(), root);
		adapter.setCollapseAndExpandIcon(R.drawable.minusicon_available, R.drawable.plugicon_available);
		adapter.setExpandLevel(0);// set level which will expand by default. e.g. zero level expand by default
		this.setAdapter(adapter);
	}

	/**
	 * Returns only the roots. Every other node is reached through getChildren of its ancestors.
	 */
	private List<Node> createNodeRoots(List<NodeResource> res) {
		List<String> curIds = new ArrayList<String>();
		List<Node> nodeList = new ArrayList<Node>();
		List<Node> roots = new ArrayList<Node>();
		Map<String, String> nodeMap = new HashMap<String, String>();
		for(NodeResource nr : res) {
			Node n = new Node(nr.getParentId(), nr.getCurId(), nr.getValue());
			curIds.add(n.getCurId());
			nodeList.add(n);
			// Used only as a key set of known ids. Duplicate curIds collapse into one key.
			nodeMap.put(n.getCurId(), null);
		}

		Set<String> set = nodeMap.keySet();
		for(Node node : nodeList) {
			// A node is a root when its parentId matches no curId in the input, whatever that
			// parentId is.
			if(!set.contains(node.getParentId())) {
				roots.add(node);
			}
		}
		
		// each node links every relation it has, to its children and to its parent
		for(Node n : nodeList) {
			for(Node m : nodeList) {
				if(m.getParentId().equals(n.getCurId())) {
					// Checked so a node is never attached to a second parent.
					if(m.getParent() == null) {
						n.addChild(m);
						m.setParent(n);
					}
				} else if(m.getCurId().equals(n.getParentId()) && n.getParent() == null) {
					m.addChild(n);
					n.setParent(m);
				}
			}
		}

		return roots;
	}
}
