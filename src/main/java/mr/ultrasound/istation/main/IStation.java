/*
 * Lists the exams stored on the device. The list is reread from native code on create, after
 * deleting the checked series, and on every progress report, so a finished download appears.
 */
package mr.ultrasound.istation.main;

import android.os.Bundle;

import mr.ultrasound.istation.taskmanage.NetTaskPatInfo;
import mr.ultrasound.istation.tool.ExamListActivity;

/**
 * The exams stored on this device. Delete removes the checked series; a finished download shows.
 */
public class IStation extends ExamListActivity {
	public IStation() {
		super(2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(getStoredExams());
	}

	@Override
	public void download() {}

	@Override
	public void delete() {
		for (NetTaskPatInfo exam : checked()) {
			// deleteExam's boolean is not checked; the list is reread afterwards either way.
			deleteExam(exam.nSeriesIndex);
		}
		show(getStoredExams());
	}

	@Override
	public void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg) {
		show(getStoredExams());
	}

	@Override
	public void onNetDisconnected() {}

	@Override
	public void onPermissionChanged(int permission) {}

	private native NetTaskPatInfo[] getStoredExams();

	private native boolean deleteExam(int series_index);
}
