/*
 * Labelled spacer that inflates either a vertical or a horizontal layout, chosen by a direction
 * string given to the constructor. Its single text can be set afterwards through setCtrlText.
 */
package mr.ultrasound.istation.remotecontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mr.ultrasound.istation.R;

public class MySpace extends LinearLayout {
	private boolean dir;
	private Context context;
	private TextView tv;

	public static String Horizontal = "horizontal";
	public static String Vertical = "vertical";

	public MySpace(Context context, String sdir) {
		super(context);
		this.context = context;
		// Only an exact match with Vertical gives true, so Horizontal or any other string selects
		// the horizontal layout, and a null sdir throws NullPointerException.
		this.dir = sdir.equals(Vertical);
		initView();
	}


	private void initView() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both layouts must contain a view with id space for the lookup below.
		View view = inflater.inflate((this.dir)?R.layout.myvspace:R.layout.myhspace, this);
		tv = (TextView)view.findViewById(R.id.space);
	}
	
	public void setCtrlText(String s) {
		this.tv.setText(s);
	}
}
