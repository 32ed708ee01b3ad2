// Stand-in for IStation's native methods in the app's native core: the series stored on the
// device, kept by UltrasoundSystem.
package mr.ultrasound.standin;

import mr.ultrasound.istation.main.IStation;
import mr.ultrasound.istation.taskmanage.NetTaskPatInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(IStation.class)
public class ShadowIStation extends ShadowActivity {
	@Implementation
	protected NetTaskPatInfo[] getStoredExams() {
		return UltrasoundSystem.get().stored.toArray(new NetTaskPatInfo[0]);
	}

	@Implementation
	protected boolean deleteExam(int series_index) {
		return UltrasoundSystem.get().delete(series_index);
	}
}
