/*
 * Builds each remote-control widget directly in a plain Activity, outside RC, and checks the
 * texts, check state and enabled state that RC's updates drive.
 */
package mr.ultrasound.istation.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import mr.ultrasound.istation.R;
import android.graphics.Color;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// job 24
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	@Test
	public void controlsInflateAndShowTheirTextsAndEnabledState() {
		// A bare Activity is enough, because the widgets' child views exist right after
		// construction.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SimpleBtn button = new SimpleBtn(activity);
		button.setOriginalText("Freeze");
		assertEquals("Freeze", button.getText().toString());
		button.setRespType(RespType.CHECKED);
		// With the CHECKED type, a checked state appends On to the original text.
		button.onCheckedChanged(true);
		assertEquals("Freeze On", button.getText().toString());
		button.onEnabledChanged(false);
		assertFalse(button.isEnabled());
		// Disabling also turns the text Color.GRAY.
		assertEquals(Color.GRAY, button.getCurrentTextColor());

		TBValueCtrl stepper = new TBValueCtrl(activity);
		stepper.setOriginalText("Depth");
		assertEquals("Depth", ((TextView) stepper.findViewById(R.id.title)).getText().toString());
		assertEquals("+", ((Button) stepper.findViewById(R.id.top_btn)).getText().toString());
		stepper.onEnabledChanged(false);
		// On the stepper, onEnabledChanged reaches its inner buttons as well.
		assertFalse(stepper.findViewById(R.id.bottom_btn).isEnabled());

		LRValueCtrl sides = new LRValueCtrl(activity);
		sides.setCtrlText("Gain");
		// setCtrlTextEx fills the middle text view, apart from the text given by setCtrlText.
		sides.setCtrlTextEx("7");
		assertEquals("7", ((TextView) sides.findViewById(R.id.middle_tv)).getText().toString());
		sides.setEnabled(false);
		assertFalse(sides.findViewById(R.id.left_btn).isEnabled());

		MySpace space = new MySpace(activity, MySpace.Vertical);
		space.setCtrlText("gap");
		assertEquals("gap", ((TextView) space.findViewById(R.id.space)).getText().toString());
		// The space's text view stays enabled after its text is set.
		assertTrue(space.findViewById(R.id.space).isEnabled());
	}
}
