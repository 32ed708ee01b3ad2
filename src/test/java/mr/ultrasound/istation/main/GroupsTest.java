package mr.ultrasound.istation.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import mr.ultrasound.istation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
	@Test
	public void startShowsLocalAndEmbedsTheSavedPage() {
		Groups groups = Robolectric.buildActivity(Groups.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Local", ((TextView) groups.findViewById(R.id.tab1_local_remote)).getText().toString());
		assertEquals(IStation.class, groups.getLocalActivityManager().getCurrentActivity().getClass());
	}
}
