/*
 * Compound widget with a title, a middle text and left and right buttons, inflated from one
 * layout. Callers set the title through setCtrlText and the middle text through setCtrlTextEx, and
 * setEnabled switches the buttons and the middle text colour together.
 */
package mr.ultrasound.istation.remotecontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import mr.ultrasound.istation.R;

public class LRValueCtrl extends LinearLayout implements View.OnClickListener {

	private Context context;
	private TextView middle_tv;

	private Button left_btn;
	private Button right_btn;

	private TextView title;
	private boolean enabled = true;

	public LRValueCtrl(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children to this LinearLayout, so the
		// findViewById calls below look up the buttons and texts inside it.
		View view = inflater.inflate(R.layout.lrvaluectrl, this);

		left_btn = (Button) view.findViewById(R.id.left_btn);
		left_btn.setOnClickListener(this);

		right_btn = (Button) view.findViewById(R.id.right_btn);
		right_btn.setOnClickListener(this);

		middle_tv = (TextView) view.findViewById(R.id.middle_tv);
		title = (TextView) view.findViewById(R.id.title);
	}

	@Override
	public void onClick(View v) {
		if (!enabled) return;
	}

	public void setCtrlText(String text) {
		title.setText(text);
	}

	public void setCtrlTextEx(String text) {
		middle_tv.setText(text);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The flag is also read by onClick, so it must be stored before the view state changes.
		this.enabled = enabled;
		left_btn.setEnabled(this.enabled);
		right_btn.setEnabled(this.enabled);
		// Only the middle text is recoloured, using the enabled or disabled colour resource; the
		// title keeps its colour.
		int clrid = enabled ? R.color.ctrl_enabled_color : R.color.ctrl_unenabled_color;
		int clr = context.getResources().getColor(clrid);
		middle_tv.setTextColor(clr);
	}
}
