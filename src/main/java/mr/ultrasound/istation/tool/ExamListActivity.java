package mr.ultrasound.istation.tool;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.istation.R;
import mr.ultrasound.istation.main.CmdInterface;
import mr.ultrasound.istation.main.Groups;
import mr.ultrasound.istation.taskmanage.NetTaskPatInfo;

/**
 * Base of the info pages that list exams, a row a series, several rows checkable at once. While a
 * row is checked the page's action button (Groups.WHICH_ICON) is on; find narrows the rows to the
 * patient names or IDs that hold a text.
 */
public abstract class ExamListActivity extends MyBaseActivity implements CmdInterface {
	private final int icon;
	private NetTaskPatInfo[] exams = new NetTaskPatInfo[0];
	private final List<NetTaskPatInfo> rows = new ArrayList<NetTaskPatInfo>();
	private final SparseArray<String> states = new SparseArray<String>();
	private String key = "";
	private ArrayAdapter<String> adapter;
	private ListView list;

	protected ExamListActivity(int icon) {
		this.icon = icon;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.examlist);
		list = (ListView) findViewById(R.id.exam_list);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				updateIcon();
			}
		});
	}

	/**
	 * Lists the exams that hold the find text, none checked.
	 */
	protected void show(NetTaskPatInfo[] exams) {
		this.exams = exams;
		rows.clear();
		for (NetTaskPatInfo exam : exams) {
			if (exam.strPatientName.contains(key) || exam.strPatientID.contains(key)) {
				rows.add(exam);
			}
		}
		list.clearChoices();
		refresh();
		updateIcon();
	}

	protected void setState(int series_index, String state) {
		states.put(series_index, state);
		refresh();
	}

	private void refresh() {
		adapter.clear();
		for (NetTaskPatInfo exam : rows) {
			adapter.add(exam.strPatientName + " " + exam.strPatientID + " " + states.get(exam.nSeriesIndex, ""));
		}
	}

	protected List<NetTaskPatInfo> checked() {
		List<NetTaskPatInfo> checked = new ArrayList<NetTaskPatInfo>();
		for (int i = 0; i < rows.size(); i++) {
			if (list.isItemChecked(i)) {
				checked.add(rows.get(i));
			}
		}
		return checked;
	}

	private void updateIcon() {
		sendBroadcast(new Intent(Groups.UPDATE_ICON).putExtra(Groups.WHICH_ICON, icon)
				.putExtra(Groups.WHICH_ICON_ENABLED, list.getCheckedItemCount() > 0));
	}

	/**
	 * A popup at the button with the find text; Groups reloads the page when it closes.
	 */
	@Override
	public void find(View v) {
		View view = getLayoutInflater().inflate(R.layout.find, null);
		final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		final EditText text = (EditText) view.findViewById(R.id.find_key);
		text.setText(key);
		popup.setOnDismissListener((PopupWindow.OnDismissListener) getParent());
		view.findViewById(R.id.find_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				key = text.getText().toString().trim();
				show(exams);
				popup.dismiss();
			}
		});
		popup.showAsDropDown(v);
	}
}
