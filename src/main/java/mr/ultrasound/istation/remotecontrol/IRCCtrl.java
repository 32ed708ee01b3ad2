/*
 * Contract for a remote-control element: it holds a response type and function id, reacts to
 * value, checked and enabled changes, and supplies its sign text.
 */
package mr.ultrasound.istation.remotecontrol;

interface IRCCtrl {
	void setRespType(RespType type);
	RespType getRespType();
	void setFuncid(int funcid);
	int getFuncid();
	void onValueChanged(int value);
	void onCheckedChanged(boolean ison);
	void onEnabledChanged(boolean bEnabled);
	String getSignText();
}
