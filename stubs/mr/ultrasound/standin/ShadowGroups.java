// Stand-in for Groups' native methods in the app's native core: they start and stop the core's
// link to the activity, through which the core reports a lost connection (see UltrasoundSystem).
package mr.ultrasound.standin;

import mr.ultrasound.istation.main.Groups;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;

@Implements(Groups.class)
public class ShadowGroups extends ShadowActivityGroup {
	@RealObject
	private Groups realGroups;

	@Implementation
	protected boolean initSoftwareEnv2() {
		UltrasoundSystem.get().groups = realGroups;
		return true;
	}

	@Implementation
	protected void releaseInstances2() {
		UltrasoundSystem system = UltrasoundSystem.get();
		if (system.groups == realGroups) {
			system.groups = null;
		}
	}
}
