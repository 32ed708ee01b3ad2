/*
 * Shows download tasks as text rows. addTaskList collects a task or replaces the one with the same
 * series index; addTaskListFinish rebuilds the adapter from the tasks. updateContent stores a
 * state string per series in a SparseArray and rebuilds the rows. Each row reads patient name, ID
 * and the latest state. The static state formatter is shared with the retrieve page.
 */
package mr.ultrasound.istation.taskmanage;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.istation.R;
import mr.ultrasound.istation.main.CmdInterface;
import mr.ultrasound.istation.tool.MyBaseActivity;

/**
 * The download tasks, one row each, with the status and step of its series.
 */
public class TaskManage extends MyBaseActivity implements CmdInterface {
	private List<NetTaskPatInfo> tasks = new ArrayList<NetTaskPatInfo>();
	private SparseArray<String> states = new SparseArray<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taskmanage);
		// onCreate must run before addTaskListFinish or updateContent, since both fill this
		// adapter.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.task_list)).setAdapter(adapter);
	}

	/**
	 * A task for a series already listed takes over its row.
	 */
	public void addTaskList(NetTaskPatInfo task) {
		// Re-adding a series drops its old state, so its row shows no status until the next
		// report.
		states.remove(task.nSeriesIndex);
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).nSeriesIndex == task.nSeriesIndex) {
				tasks.set(i, task);
				return;
			}
		}
		tasks.add(task);
	}

	public void addTaskListFinish() {
		adapter.clear();
		for (NetTaskPatInfo task : tasks) {
			String state = states.get(task.nSeriesIndex, "");
			adapter.add(task.strPatientName + " " + task.strPatientID + " " + state);
		}
	}

	@Override
	public void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg) {
		states.put(series_index, state(status, step, extra_msg));
		addTaskListFinish();
	}

	/**
	 * The status, with the step while downloading and the message of a failure.
	 */
	public static String state(RetrieveStatus status, int step, String extra_msg) {
		// For example, Retrieving at step 40 gives "Retrieving 40%".
		if (status == RetrieveStatus.Retrieving) {
			return status + " " + step + "%";
		}
		// A failure with a null message is plain "Failed"; trim drops the trailing space when the
		// message is empty.
		if (status == RetrieveStatus.Failed && extra_msg != null) {
			return (status + " " + extra_msg).trim();
		}
		return status.toString();
	}

	@Override
	public void download() {}

	@Override
	public void find(View v) {}

	@Override
	public void delete() {}

	@Override
	public void onNetDisconnected() {}

	@Override
	public void onPermissionChanged(int permission) {}
}
