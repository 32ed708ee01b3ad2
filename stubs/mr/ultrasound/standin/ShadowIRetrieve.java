// Stand-in for IRetrieve's native methods in the app's native core: the system's exams and their
// download, answered by UltrasoundSystem.
package mr.ultrasound.standin;

import mr.ultrasound.istation.iretrieve.IRetrieve;
import mr.ultrasound.istation.taskmanage.NetTaskPatInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(IRetrieve.class)
public class ShadowIRetrieve extends ShadowActivity {
	@Implementation
	protected NetTaskPatInfo[] queryExams() {
		return UltrasoundSystem.get().query();
	}

	@Implementation
	protected int retrieveExam(int series_index) {
		return UltrasoundSystem.get().retrieve(series_index);
	}
}
