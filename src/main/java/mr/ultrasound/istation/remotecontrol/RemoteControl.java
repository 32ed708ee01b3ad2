/*
 * Declares static native entry points that register or unregister and send button, slider and
 * switch commands keyed by an int function id.
 */
package mr.ultrasound.istation.remotecontrol;

public class RemoteControl {
    public native static int register();
    public native static int unRegister();
	public native static int setButtonCmd(int funcid);
	public native static int setSliderCmd(int funcid, boolean binc);
	public native static int setSliderCmdEx(int funcid, int value);
	public native static int setSwitchCmd(int funcid, boolean bflag);
}
