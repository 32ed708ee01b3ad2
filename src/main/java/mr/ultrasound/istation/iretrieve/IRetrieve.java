/*
 * Lists the connected system's exams, reloaded from native code on every resume, and on download
 * asks the core to retrieve each checked series. Progress reports arrive through updateContent and
 * become the state text on that series' row. Losing the network empties the list.
 */
package mr.ultrasound.istation.iretrieve;

import mr.ultrasound.istation.taskmanage.NetTaskPatInfo;
import mr.ultrasound.istation.taskmanage.TaskManage;
import mr.ultrasound.istation.tool.ExamListActivity;

/**
 * The connected system's exams. Download has the core fetch each checked series; its progress
 * shows on the series' row.
 */
public class IRetrieve extends ExamListActivity {
	public IRetrieve() {
		super(3);
	}

	@Override
	protected void onResume() {
		super.onResume();
		show(queryExams());
	}

	@Override
	public void download() {
		for (NetTaskPatInfo exam : checked()) {
			// The int that retrieveExam returns is not read; the outcome arrives later through
			// updateContent.
			retrieveExam(exam.nSeriesIndex);
		}
	}

	@Override
	public void delete() {}

	@Override
	public void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg) {
		setState(series_index, TaskManage.state(status, step, extra_msg));
	}

	@Override
	public void onNetDisconnected() {
		show(new NetTaskPatInfo[0]);
	}

	@Override
	public void onPermissionChanged(int permission) {}

	private native NetTaskPatInfo[] queryExams();

	private native int retrieveExam(int series_index);
}
