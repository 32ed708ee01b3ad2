/*
 * Maps the int codes 0 to 3 onto response kinds that decide which RemoteControl call a control
 * makes.
 */
package mr.ultrasound.istation.remotecontrol;

enum RespType {
    ENABLED(0),
    BUTTON(1),
    CHECKED(2),
    SCOPE(3),
	RespType_Undef(100);

	private RespType(int value) {
		this.value = value;
	}

	public int value() { return value; }

	/**
	 * Any code outside 0 to 3, for example 7, yields RespType_Undef rather than throwing.
	 */
	public static RespType valueOf(int value) {
		switch(value) {
		case 0:
			return ENABLED;
		case 1:
			return BUTTON;
		case 2:
			return CHECKED;
		case 3:
			return SCOPE;
		default:
			return RespType_Undef;
		}
	}

	private int value = 0;
}
