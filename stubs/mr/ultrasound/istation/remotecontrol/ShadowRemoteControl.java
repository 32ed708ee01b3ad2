// Stand-in for RemoteControl's native methods in the app's native core: registration and the
// panel's or page's commands, carried out by UltrasoundSystem.
package mr.ultrasound.istation.remotecontrol;

import mr.ultrasound.istation.main.CmdInterface;
import mr.ultrasound.standin.UltrasoundSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteControl.class)
public class ShadowRemoteControl {
	/**
	 * The system's remote-control mode, or 0 when it does not let this client in.
	 */
	@Implementation
	protected static int register() {
		UltrasoundSystem system = UltrasoundSystem.get();
		return system.permits(CmdInterface.PERMISSION.REMOTE_CONTROL) ? system.rcMode : 0;
	}

	@Implementation
	protected static int unRegister() {
		return 0;
	}

	@Implementation
	protected static int setButtonCmd(int funcid) {
		return UltrasoundSystem.get().command(funcid, "button", 0);
	}

	@Implementation
	protected static int setSliderCmd(int funcid, boolean binc) {
		return UltrasoundSystem.get().command(funcid, "slider", binc ? 1 : -1);
	}

	@Implementation
	protected static int setSliderCmdEx(int funcid, int value) {
		return UltrasoundSystem.get().command(funcid, "slider_ex", value);
	}

	@Implementation
	protected static int setSwitchCmd(int funcid, boolean bflag) {
		return UltrasoundSystem.get().command(funcid, "switch", bflag ? 1 : 0);
	}
}
