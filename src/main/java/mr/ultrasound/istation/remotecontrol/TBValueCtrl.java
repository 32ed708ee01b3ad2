/*
 * A compound control with increment and decrement buttons, a title and a progress bar, which sends
 * remote-control step commands for its function id. A short press sends one step, and holding a
 * button sends a further step each second: a per-press Timer posts messages to the Handler, which
 * calls response on the handler's thread. response checks the enabled flag and the function id,
 * then picks the RemoteControl call by response type. Values and enablement pushed in through
 * IRCCtrl update the progress bar and the button drawables without sending anything.
 */
package mr.ultrasound.istation.remotecontrol;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import mr.ultrasound.istation.R;

public class TBValueCtrl extends LinearLayout implements View.OnClickListener, IRCCtrl {
	/**
	 * The default SCOPE makes each step a slider command whose flag is the direction.
	 */
	private RespType type = RespType.SCOPE;
	private int funcid = -1;
	private Button top_btn;
	private Button bottom_btn;
	private ImageView bg_img;
	private TextView title;
	private ProgressBar value;
	private boolean enabled = true;
	private String signText;
	
	public TBValueCtrl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public TBValueCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TBValueCtrl(Context context) {
		super(context);
		initView();
	}
	/**
	 * Made at each press and cancelled at its release, so a control holds no timer thread while it
	 * is not pressed.
	 */
	private Timer top_timer;
	private MyTimerTask top_task;
	private Timer bottom_timer;
	private MyTimerTask bottom_task;
	private void initView() {
		// Inflating with this as root attaches the layout's children to this LinearLayout, so the
		// ids below must exist in that layout.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.tbvaluectrl, this);
		top_btn = (Button)root.findViewById(R.id.top_btn);
		top_btn.setOnClickListener(this);
		bottom_btn = (Button)root.findViewById(R.id.bottom_btn);
		bottom_btn.setOnClickListener(this);
		bg_img = (ImageView)root.findViewById(R.id.bg_img);
		title = (TextView)root.findViewById(R.id.title);
		value = (ProgressBar)root.findViewById(R.id.value);
		
		// These listeners return true for every event, so they consume the touches and do the
		// stepping themselves.
		top_btn.setOnTouchListener(new MyOnTouchListener(true));
		bottom_btn.setOnTouchListener(new MyOnTouchListener(false));
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so timer
	 * ticks are handled there rather than on the Timer thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 106 marks a repeat tick, and arg2 carries its direction as 1 for increment and
			// 0 for decrement.
			if (msg.what==106) {
				response(msg.arg2 > 0);
				Log.d("ddd", "timer remotecontrol");
			}
			super.handleMessage(msg);
		}
	};
	
	private class MyTimerTask extends TimerTask {
		boolean b_inc = false;
		public void setInc(boolean flag) {
			b_inc = flag;
		}
		@Override
		public void run() {
			// This runs on the Timer's own thread and only posts a message, leaving the command to
			// the handler.
			Message msg = handler.obtainMessage();
			msg.what = 106;
			msg.arg2 = b_inc?1:0;
			handler.sendMessage(msg); 
		}
	}
	
	private class MyOnTouchListener implements View.OnTouchListener {
		MyOnTouchListener(boolean inc) {
			b_inc = inc;
		}
		boolean b_inc = false;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				// Clearing b_up keeps the single-step check at the end from firing on a press.
				b_up=false;
				start = System.currentTimeMillis();
				if(b_inc) {
					top_btn.setBackgroundResource(R.drawable.numberbutton_plus_press);
					// A cancelled Timer rejects new tasks and a TimerTask can be scheduled only
					// once, so both are made anew for each press.
					top_timer = new Timer();
					top_task = new MyTimerTask();
					top_task.setInc(b_inc);
					// The first repeat comes 1000 ms after the press and then one follows every
					// 1000 ms, so holding for 3.5 s sends repeats at 1, 2 and 3 s.
					top_timer.schedule(top_task, 1000, 1000);
				}
				else {
					bottom_btn.setBackgroundResource(R.drawable.numberbutton_reduction_press);
					bottom_timer = new Timer();
					bottom_task = new MyTimerTask();
					bottom_task.setInc(b_inc);
					bottom_timer.schedule(bottom_task, 1000, 1000);
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// A cancelled gesture stops the repeat like a release but is no press.
				b_up = event.getAction() == MotionEvent.ACTION_UP;
				end = System.currentTimeMillis();
				if(b_inc) {
					top_btn.setBackgroundResource(R.drawable.numberbutton_plus_available);
					// cancel stops further ticks and ends the timer thread, and purge drops the
					// cancelled task from the queue.
					top_timer.cancel();
					top_timer.purge();
				}
				else {
					bottom_btn.setBackgroundResource(R.drawable.numberbutton_reduction_available);
					bottom_timer.cancel();
					bottom_timer.purge();
				}
			}
			// a press released before the first repeat counts as a single step
			if(b_up && (end - start<1000))
				response(b_inc);
			return true;
		}
	};
	
	/**
	 * These fields are shared by both listeners, so a press on one button overwrites the times of
	 * the other.
	 */
	boolean b_up = false;
	long start = 0;
	long end = 0;
	
	public void setOriginalText(String str) {
		title.setText(str);
	}

	public void setValue(int value) {
		// ProgressBar clamps the value to the range between 0 and its max.
		this.value.setProgress(value);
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
		setValue(value);
	}

	@Override
	public void onCheckedChanged(boolean isChecked) {
		// 目前不用此函数
	}

	@Override
	public void setRespType(RespType type) {
		this.type = type;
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
	
	public void setEnabledEx(boolean flag) {
		// This flag gates response, so disabling also mutes repeat ticks from a button still held.
		enabled = flag;
		top_btn.setEnabled(enabled);
		bottom_btn.setEnabled(enabled);
		bg_img.setEnabled(flag);
		title.setEnabled(enabled);
		value.setEnabled(flag);
		int color = flag ? getContext().getResources().getColor(R.color.ctrl_text_color) : Color.GRAY;
		if(flag) {
			top_btn.setBackgroundResource(R.drawable.numberbutton_plus_available);
			bottom_btn.setBackgroundResource(R.drawable.numberbutton_reduction_available);
		}
		else {
			top_btn.setBackgroundResource(R.drawable.numberbutton_plus_invalid);
			bottom_btn.setBackgroundResource(R.drawable.numberbutton_reduction_invalid);
		}
		top_btn.invalidate();
		bottom_btn.invalidate();
		title.setTextColor(color);
	}
	
	@Override
	public void onClick(View v) {
	    // Any view other than the top button counts as a decrement.
	    boolean inc = (v == top_btn);
	    response(inc);
	}
	
	private void response(boolean inc) {
	    Log.d("response", "response " + inc);
	    // funcid starts at -1, so nothing is sent until a positive id is set.
	    if (enabled && funcid>0) {
            switch(getRespType()) {
            case BUTTON:
                RemoteControl.setButtonCmd(funcid);
                break;
                
            case CHECKED:
                // For CHECKED, the direction is sent as the switch state, with the top button
                // meaning on.
                RemoteControl.setSwitchCmd(funcid, inc);
                break;
                
            case SCOPE:
                RemoteControl.setSliderCmd(funcid, inc);
                break;
                
            default:
                break;
            }
        }
	}
}
