/*
 * A button that sends a remote-control command for its function id when clicked, and can act as an
 * on/off toggle whose label shows its state. The response type set by setRespType or setCanChecked
 * picks which RemoteControl call a click makes, while the checkable flag also drives the on/off
 * suffix taken from string resources. State pushed in through the IRCCtrl callbacks updates
 * enablement and the checked label without sending any command.
 */
package mr.ultrasound.istation.remotecontrol;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import mr.ultrasound.istation.R;

public class SimpleBtn extends Button implements View.OnClickListener, IRCCtrl {
	private RespType type = RespType.BUTTON;
	private int funcid = -1;
	private String originalText = null;
	private String on = null;
	private String off = null;
	private boolean can_checked = false;
	private boolean isChecked = false;
	private String signText;
	
	public SimpleBtn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public SimpleBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public SimpleBtn(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		setOnClickListener(this);
		// The leading space keeps the suffix apart from the label, so a label "Freeze" reads
		// "Freeze On" or "Freeze Off".
		on = " "+getContext().getResources().getString(R.string.rc_on);
		off = " "+getContext().getResources().getString(R.string.rc_off);
		updateCtrlText();
	}
	
	public void setOriginalText(String str) {
		originalText = str;
		updateCtrlText();
	}
 
	public void setEnabledEx(boolean flag) {
		setEnabled(flag);
		setTextColor(flag ? getContext().getResources().getColor(R.color.ctrl_text_color) : Color.GRAY);
	}

	/**
	 * The type becomes CHECKED whatever the flag is, while setRespType derives can_checked from
	 * the type instead.
	 */
	public void setCanChecked(boolean flag) {
		can_checked = flag;
		type = RespType.CHECKED;
	}

	public void setCheckedEx(boolean flag) {
		isChecked = flag;
		updateCtrlText();
	}
	
	public void updateCtrlText() {
		if (can_checked)
			setText(originalText + (isChecked ? on : off));
		else
			setText(originalText);
	}

	@Override
	public void setFuncid(int funcid) {
		this.funcid = funcid;	
	}

	@Override
	public int getFuncid() {
		return this.funcid;
	}

	@Override
	public void onEnabledChanged(boolean enabled) {
		setEnabledEx(enabled);
	}

	@Override
	public void onValueChanged(int value) {
		;
	}

	@Override
	public void onCheckedChanged(boolean isChecked) {
		setCheckedEx(isChecked);
	}

	@Override
	public void setRespType(RespType type) {
		this.type = type;
		// Keeps can_checked tied to the type, so only CHECKED toggles the label on click.
		this.can_checked = (type == RespType.CHECKED);
	}

	@Override
	public RespType getRespType() {
		return type;
	}

	public void setSignText(String text) {
		signText = text;
	}

	@Override
	public String getSignText() {
		return signText;
	}
	
	@Override
	public void onClick(View v) {
		// funcid starts at -1, so clicks send nothing until setFuncid gives a positive id.
		if (isEnabled() && funcid>0) {
			if (can_checked) {
				// The toggle happens before the switch so the CHECKED command carries the new
				// state, e.g. off becomes on and setSwitchCmd gets true.
				isChecked = !isChecked;
				updateCtrlText();
			}
			switch(getRespType()) {
			case BUTTON:
				RemoteControl.setButtonCmd(funcid);
				break;
				
			case CHECKED:
				RemoteControl.setSwitchCmd(funcid, isChecked);
				break;
				
			case SCOPE:
				// The current checked flag is passed as the slider direction.
				RemoteControl.setSliderCmd(funcid, isChecked);
				break;
				
			default:
				break;
			}
		}
	}
}
