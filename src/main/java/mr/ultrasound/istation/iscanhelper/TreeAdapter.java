/*
 * Flattens a forest of Node trees into list rows. The constructor walks each root depth-first into
 * allNodes once, so rows keep pre-order. filterRows keeps only nodes whose ancestors are expanded,
 * and every expand or collapse refilters and then notifies the view. getView recycles row views
 * through a ViewItem tag and sets the icon and the left padding from the node's level.
 */
package mr.ultrasound.istation.iscanhelper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.istation.R;

/**
 * Rows of a TreeListView: every node under the roots whose ancestors are all expanded, indented
 * by its level.
 */
public class TreeAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Filled only by the constructor, so the node set is fixed after construction; only expansion
	 * state changes which of these become rows.
	 */
	private List<Node> allNodes = new ArrayList<Node>();
	private List<Node> rows = new ArrayList<Node>();
	private int collapseIcon = -1;
	private int expandIcon = -1;

	public TreeAdapter(Context context, List<Node> roots) {
		this.context = context;
		for (Node root : roots) {
			addNode(root);
		}
		filterRows();
	}

	private void addNode(Node node) {
		allNodes.add(node);
		for (Node child : node.getChildren()) {
			addNode(child);
		}
	}

	private void filterRows() {
		rows.clear();
		for (Node node : allNodes) {
			if (!node.isParentCollapsed()) {
				rows.add(node);
			}
		}
	}

	/**
	 * collapseIcon shows on an expanded row, expandIcon on a collapsed one; leaves show neither.
	 */
	public void setCollapseAndExpandIcon(int collapseIcon, int expandIcon) {
		this.collapseIcon = collapseIcon;
		this.expandIcon = expandIcon;
	}

	/**
	 * Expands every node up to that level and collapses the rest.
	 */
	public void setExpandLevel(int level) {
		for (Node node : allNodes) {
			// A node exactly at the given level is expanded too, so its children become rows while
			// deeper ones stay hidden.
			node.setExpanded(node.getLevel() <= level);
		}
		filterRows();
		notifyDataSetChanged();
	}

	/**
	 * position indexes the visible rows, not allNodes; tapping a leaf changes nothing and triggers
	 * no refresh.
	 */
	public void ExpandOrCollapse(int position) {
		Node node = rows.get(position);
		if (!node.isLeaf()) {
			node.setExpanded(!node.isExpanded());
			filterRows();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewItem item;
		// A new view gets a ViewItem tag, and a recycled view reuses it, so findViewById runs once
		// per view.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.tree_item, parent, false);
			item = new ViewItem();
			item.icon = (ImageView) convertView.findViewById(R.id.tree_icon);
			item.text = (TextView) convertView.findViewById(R.id.tree_text);
			convertView.setTag(item);
		} else {
			item = (ViewItem) convertView.getTag();
		}
		Node node = rows.get(position);
		// Reset on every bind, so a recycled view never reports the node of its previous row.
		item.node = node;
		item.text.setText(node.getValue());
		if (node.isLeaf()) {
			item.icon.setVisibility(View.INVISIBLE);
		} else {
			item.icon.setVisibility(View.VISIBLE);
			item.icon.setImageResource(node.isExpanded() ? collapseIcon : expandIcon);
		}
		int indent = context.getResources().getDimensionPixelSize(R.dimen.tree_indent);
		// Padding grows linearly with level: if tree_indent were 20 px, a level-2 row would get 40
		// px.
		convertView.setPadding(indent * node.getLevel(), 0, 0, 0);
		return convertView;
	}

	public class ViewItem {
		private Node node;
		private ImageView icon;
		private TextView text;

		public Node getNode() {
			return node;
		}
	}
}
