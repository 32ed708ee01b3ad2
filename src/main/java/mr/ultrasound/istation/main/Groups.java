/*
 * Builds the app's main screen: an ActivityGroup that embeds one child activity at a time under a
 * two-row tab bar. The top row picks a mode and the second row picks a sub-page; setContent maps
 * these choices to a child id and intent, starts the child through the LocalActivityManager and
 * puts its decor view into the content area. Broadcasts reach GroupsReceiver and are mostly turned
 * into messages for mHandler, so child updates run on the main thread. Step changes wait in a
 * queue that a 500 ms timer drains. Tab choices are saved on pause and restored on resume, and
 * server handshakes run on a worker thread that reports back through a NEW_CONNECTION message.
 */
package mr.ultrasound.istation.main;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import mr.ultrasound.istation.R;
import mr.ultrasound.istation.iretrieve.IRetrieve;
import mr.ultrasound.istation.iretrieve.ServerList;
import mr.ultrasound.istation.iscanhelper.IScanHelper;
import mr.ultrasound.istation.player.LibChecker;
import mr.ultrasound.istation.remotecontrol.RC;
import mr.ultrasound.istation.setting.About;
import mr.ultrasound.istation.setting.Setting;
import mr.ultrasound.istation.taskmanage.NetTaskPatInfo;
import mr.ultrasound.istation.taskmanage.TaskManage;
import mr.ultrasound.istation.tool.MyToast;

/**
 * Implements OnDismissListener so that closing the popup rebuilds the embedded page.
 */
public class Groups extends ActivityGroup implements PopupWindow.OnDismissListener{
	private PopupWindow popupWindow = null;
	private GroupsReceiver mainReceiver = null;
	
	private RadioGroup tab1_list;
	private RadioButton info_mode;
	private RadioButton remote_mode;
	private RadioButton teaching_mode;
	private RadioButton setting_mode;
	private LinearLayout tab1_title;
	private TextView tab1_local_remote;
	
	private LinearLayout tab2_info_mode;
	private RadioGroup tab2_info_list;
	private RadioButton tab2_info_local;
	private RadioButton tab2_info_remote;
	private RadioButton tab2_info_downloading;
	private Button tab2_info_find;
	private Button tab2_info_delete;
	private Button tab2_info_download;
	/**
	 * These three hold the view id of the checked radio button in each group, while tab1_item and
	 * its siblings below hold a 1-based page index.
	 */
	private int tab1_list_which_item = -1;
	private int tab2_info_list_which_item = -1;
	private int tab2_setting_list_which_item = -1;
	private FrameLayout tab2_container;
	private LinearLayout tab2_remote_mode;
	private RadioButton tab2_remote_rc;
	private LinearLayout tab2_setting_mode;
	private RadioGroup tab2_setting_list;
	private RadioButton tab2_setting_config;
	private RadioButton tab2_setting_version;
	private LinearLayout content;
	private Button signal;
	
	private LinearLayout signal_container;
	
	/**
	 * 1-based page indexes, which are saved and restored. tab1_item: 1 info, 2 remote, 3 teaching,
	 * 4 setting; tab2_info_item: 1 local, 2 remote, 3 downloading; tab2_setting_item: 1 config, 2
	 * version. A new value must also be handled in tab1SwitchTo, setContent and the restore
	 * methods.
	 */
	private int tab1_item = 1;
	private int tab2_info_item = 1;
	private int tab2_setting_item = 1;
	
	public static final String Service_Running = "Service_Running";
	
	/**
	 * Keys for the child activities in the LocalActivityManager. Starting a child again under the
	 * same key reaches the running instance, and updateContent(String, ...) looks children up by
	 * these keys.
	 */
	private static String ID_ISTATION = "mr.ultrasound.istation.main.iStation";
	private static String ID_IRETRIEVE = "mr.ultrasound.istation.iretrieve.iRetrieve";
	private static String ID_IDOWNLOAD = "mr.ultrasound.istation.taskmanage.iDownload";
	private static String ID_IRC = "mr.ultrasound.istation.remotecontrol.iRC";
	private static String ID_ISCANHELPER = "mr.ultrasound.istation.iscanhelper.iScanHelper";
	private static String ID_ISETTING = "mr.ultrasound.istation.setting.iSetting";
	private static String ID_IABOUT = "mr.ultrasound.istation.setting.iAbout";
	
	public static final String TAG = "MedTouch";
	private static final String Name = "mr.ultrasound.istation.main.Groups";
	public static final String UPDATE_ICON = "mr.ultrasound.istation.main.Groups.updateIcon";
	public static final String TAB1_ITEM = "tab1_list_which_item";
	public static final String TAB2_INFO_ITEM = "tab2_info_which_item";
	public static final String TAB2_SETTING_ITEM = "tab2_setting_which_item";
	public static final String WHICH_ICON = "which_icon";//update ui
	public static final String WHICH_ICON_ENABLED = "which_icon_enabled";
	
	/**
	 * The system's connectivity-change broadcast action. GroupsReceiver reacts to it by reloading
	 * the saved server info.
	 */
	public static final String connectivity_changed = "android.net.conn.CONNECTIVITY_CHANGE";
	
	public static final String BACK_PRESSED = "back_pressed";
	//messages
	private static final int Groups_Msg_Begin = 10;//Groups message start
	private static final int EXAM_STEP_CHANGED = 11;//Exam's step changed
	private static final int NEW_CONNECTION = 12;
	private static final int NET_DISCONNECTED = 13;
	private static final int PERMISSION_CHANGED = 14;
	private static final int EXAM_START_DOWNLOAD_MSG = 15;
	private static final int EXAM_START_DOWNLOAD_FINISHED = 16;
	private static final int UPDATE_EXAMCHANGE_TO_UI = 17;
	
	
	/**
	 * Assigned in initUpdateIntf. GroupsReceiver calls it for UPDATE_ICON broadcasts to enable or
	 * disable the find, delete and download buttons.
	 */
	UpdateInterface updateIntf = null;
	
	/**
	 * Both adding and polling happen inside mHandler, so the queue is only touched on the main
	 * thread and needs no locking.
	 */
	private Queue<StepChangeInfo> StepChangeQueue = new LinkedList<StepChangeInfo>();
	Timer timer = new Timer();
	
	/**
	 * A non-null progressDlg marks a handshake in progress, and asyncShakeHand ignores new
	 * requests until the NEW_CONNECTION handler clears it. syncObj is the lock the handshake
	 * thread waits on while an old connection closes.
	 */
	private ProgressDialog progressDlg = null;
	private String syncObj = null;
	
	private final Handler mHandler = 
			new Handler(){  
            
            @Override  
            public void handleMessage(Message msg) {                 
                     
                switch(msg.what)  
                {  
                // Turns the raw step into a status code before it is queued: -3 gives 4, -2 gives
                // 3, -1 gives 1, 0 to 99 gives 2, and 100 gives 0. Any other step leaves -1, and
                // that entry is queued only if IsValidValue accepts it. For example, a step of 42
                // for series 7 queues (7, status 2, 42).
                case EXAM_STEP_CHANGED:
                	{
                		int series_index = msg.arg1;
                		int cur_step = msg.arg2;
                		int success = -1;
                		if (cur_step == -3){
                			success = 4;
                		}
                		else if (cur_step == -2){
                			success = 3;
                		}
                		else if (cur_step == -1){
                			success = 1;
                		}
                		else if (cur_step >=0 && cur_step < 100){
                			success = 2;
                		}
                		else if (100 == cur_step){
                			success = 0;
                		}
                		
                		if (CmdInterface.RetrieveStatus.IsValidValue(success)){
                			CmdInterface.RetrieveStatus status = CmdInterface.RetrieveStatus.valueOf(success);
                			StepChangeQueue.add(new StepChangeInfo(series_index, status, cur_step, (String)msg.obj));
                		}
                	}
                	break;
                case UPDATE_EXAMCHANGE_TO_UI:
                	{
                		// Handles at most 50 queue entries per tick, and skipped duplicates count
                		// toward that 50. An entry is taken from the queue only while the count
                		// is below 50; whatever remains waits for the next tick, 500 ms later, so
                		// one tick cannot block the main thread for long.
                		int i=0;
                		StepChangeInfo change_info = StepChangeQueue.poll();
                		while(change_info != null && i<50){
                			i++;
                			StepChangeInfo next_change = StepChangeQueue.peek();
                			// Compares series, status and step but not the extra message. In a run
                			// of equal entries only the last is delivered: for a queue A, A, B the
                			// first A is skipped, then A and B are delivered.
                			if (next_change != null
                					&& change_info.nSeriesIndex == next_change.nSeriesIndex
                					&& change_info.eStatus == next_change.eStatus
                					&& change_info.nCurStep == next_change.nCurStep)
                			{
                				Log.d("Groups.cpp", "change_info equals next_change. No " + String.valueOf(i));
                				change_info = i<50 ? StepChangeQueue.poll() : null;
                				continue;
                			}
                			// Only Success entries reach the local-info child. Every entry goes to
                			// the retrieve and download children, and updateContent skips any
                			// child that is not running.
                			if (change_info.eStatus == CmdInterface.RetrieveStatus.Success){
                				updateContent(ID_ISTATION, change_info.nSeriesIndex, change_info.eStatus, change_info.nCurStep, change_info.strExtraMsg);
                			}
                			updateContent(ID_IRETRIEVE, change_info.nSeriesIndex, change_info.eStatus, change_info.nCurStep, change_info.strExtraMsg);
                			updateContent(ID_IDOWNLOAD, change_info.nSeriesIndex, change_info.eStatus, change_info.nCurStep, change_info.strExtraMsg);
                			change_info = i<50 ? StepChangeQueue.poll() : null;
                		}
                	}
                	break;
                case EXAM_START_DOWNLOAD_MSG:
                	{
                		// The TaskManage child is started under ID_IDOWNLOAD in every onResume. A
                		// task that arrives before that child exists is dropped.
                		NetTaskPatInfo task = (NetTaskPatInfo) msg.obj;
                		LocalActivityManager manager = groups.getLocalActivityManager();
                		Activity activity = manager.getActivity(ID_IDOWNLOAD);
                		if (activity != null){
                			((TaskManage) activity).addTaskList(task);
                		}
                	}
                	break;
                case EXAM_START_DOWNLOAD_FINISHED:
                	{
                		NetTaskPatInfo task = (NetTaskPatInfo) msg.obj;
                		LocalActivityManager manager = groups.getLocalActivityManager();
                		Activity activity = manager.getActivity(ID_IDOWNLOAD);
                		if (activity != null){
                			((TaskManage) activity).addTaskListFinish();
                		}
                	}
                	break;
                // arg1 is the handshake error code, where 0 means success. arg2 is 1 from the
                // worker thread and 0 from the already-connected path, and a non-zero value forces
                // the page to be recreated. On failure the label falls back to local, the stored
                // server is cleared and the error's text is toasted.
                case NEW_CONNECTION:
            		{
            			int error_code = msg.arg1;
            			if (error_code == 0){
            				tab1_local_remote.setText(ServerMng.getName());
            			}
            			else{
            				tab1_local_remote.setText(R.string.local);
            				ServerMng.setServer(Groups.this, "", "");
                			MyToast.Toast(Groups.this, getResIdByErrorCode(error_code));
            			}
            			// Clearing progressDlg is what lets asyncShakeHand accept the next
            			// connection request.
            			if (progressDlg != null){
                			progressDlg.dismiss();
                			progressDlg = null;
            			}
            			setContent(msg.arg2 != 0);
        				Log.d("Groups.cpp", "handle new connection");
            		}
            		break;
            	// type 0 resets to local and tells the children about the disconnect.
            	// PERMISSION_CHANGED uses type 1 and passes the new permission value in arg1.
            	case NET_DISCONNECTED:
            		updateUI(0, -1);
            		
            		break;
            	case PERMISSION_CHANGED:
            		updateUI(1, msg.arg1);
            		
            		break;
                default:  
                        super.handleMessage(msg);  
                    break;
                }  
                     
                   
            }  
        };
        
        /**
         * Runs on the Timer's own thread, so it only posts a message. The queue work then happens
         * on the main thread in mHandler.
         */
        TimerTask timer_task = new TimerTask(){

			@Override
			public void run() {
				Message msg = mHandler.obtainMessage(UPDATE_EXAMCHANGE_TO_UI);
				mHandler.sendMessage(msg);
			}
        };
	
	/**
	 * Set in onCreate only when the library check passes. The handlers and listeners reach the
	 * child activities through it.
	 */
	public static ActivityGroup groups;
	
	
	/**
	 * Times of back presses in whole seconds, kept static, and used by onBackPressed to detect a
	 * second press.
	 */
	static long last_sec = 0;
    static long cur_sec = 0;
    
    @Override  
    protected void onCreate(Bundle savedInstanceState) 
    {  	
    	super.onCreate(savedInstanceState);
    	// Layout, listeners, the receiver and the drain timer are set up only when this check
    	// returns true.
    	if(LibChecker.checkVitamioLibs(this, getClass().getName(), R.string.initializing, !MCoreService.hasStarted())){
	        groups = this;
	        setContentView(R.layout.groups);
	        
	        init();
	        addListeners();
	        setupReceiver();
	        
	        // The first queue drain comes after 3000 ms, then one every 500 ms until onDestroy
	        // cancels the timer.
	        timer.schedule(timer_task, 3000, 500);
    	}	
    }
    
    private void init(){  
    	tab1_title = (LinearLayout) findViewById(R.id.tab1_title);
    	tab1_list = (RadioGroup) findViewById(R.id.tab1_list);
		info_mode = (RadioButton) findViewById(R.id.info_mode);
		remote_mode = (RadioButton) findViewById(R.id.remote_mode);
		teaching_mode = (RadioButton) findViewById(R.id.teaching_mode);
		setting_mode = (RadioButton) findViewById(R.id.setting_mode);
		tab1_local_remote = (TextView) findViewById(R.id.tab1_local_remote);
		// Starts with whichever button the layout checks; resumeContent later replaces this with
		// the saved page.
		tab1_list_which_item = tab1_list.getCheckedRadioButtonId();  //local, or else
		
		tab2_container = (FrameLayout) findViewById(R.id.tab2_container);
		tab2_info_mode = (LinearLayout) findViewById(R.id.tab2_info_mode);
			tab2_info_list = (RadioGroup) findViewById(R.id.tab2_info_list);
			tab2_info_local = (RadioButton) findViewById(R.id.tab2_info_local);
			tab2_info_remote = (RadioButton) findViewById(R.id.tab2_info_remote);
			tab2_info_downloading = (RadioButton) findViewById(R.id.tab2_info_downloading);
			tab2_info_find = (Button) findViewById(R.id.tab2_info_find);
			tab2_info_delete = (Button) findViewById(R.id.tab2_info_delete);
			tab2_info_download = (Button) findViewById(R.id.tab2_info_download);
			tab2_info_list_which_item = tab2_info_list.getCheckedRadioButtonId();  //local, or else
		tab2_remote_mode = (LinearLayout) findViewById(R.id.tab2_remote_mode);
			tab2_remote_rc = (RadioButton) findViewById(R.id.tab2_remote_rc);
		tab2_setting_mode = (LinearLayout) findViewById(R.id.tab2_setting_mode);
			tab2_setting_list = (RadioGroup) findViewById(R.id.tab2_setting_list);
			tab2_setting_config = (RadioButton) findViewById(R.id.tab2_setting_config);
			tab2_setting_version = (RadioButton) findViewById(R.id.tab2_setting_version);
			tab2_setting_list_which_item = tab2_setting_list.getCheckedRadioButtonId();  //local, or else
		
		content = (LinearLayout) findViewById(R.id.content);
		
		signal_container = (LinearLayout) findViewById(R.id.signal_container);
		signal = (Button) findViewById(R.id.signal);
		
		initTabsArea();
		initSubTabsArea();
		initUpdateIntf();
    }
    
    private void initTabsArea()
    {
    	// The four top tabs split the screen width and their height is 5/9 of that width. For a
    	// 1080 px wide screen each tab is 270 by 150 px.
    	int screenWidth = getWindowManager().getDefaultDisplay().getWidth();    
        //得到屏幕的高度   
        getWindowManager().getDefaultDisplay().getHeight();
        int title_item_width = (int) (screenWidth / 4.0);
        int title_item_height = (int) (title_item_width * 5 / 9.0);
        // Stored in the static height for initSubTabsArea, so this method must run first.
        height = title_item_height;
        tab1_title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, title_item_height));
        info_mode.setLayoutParams(new LinearLayout.LayoutParams(title_item_width, title_item_height));
        remote_mode.setLayoutParams(new LinearLayout.LayoutParams(title_item_width, title_item_height));
        teaching_mode.setLayoutParams(new LinearLayout.LayoutParams(title_item_width, title_item_height));
        setting_mode.setLayoutParams(new LinearLayout.LayoutParams(title_item_width, title_item_height));
        
        //signal
        int sub_title_item_width = (int)(title_item_height * 22 / 51.0);
        int tab2_icon_margin_left = (int) getResources().getDimension(R.dimen.tab2_icon_margin_left)/4;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sub_title_item_width, title_item_height);
        lp.setMargins(tab2_icon_margin_left, 0, 0, 0);
        signal.setLayoutParams(lp);
        
        signal_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, title_item_height));
    }
    
    public static int height = 0;
    private void initSubTabsArea(){
    	int sub_title_item_height = height;
    	tab2_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, sub_title_item_height));
    	// Sub-tabs are 45/29 of the row height wide, so 150 px tall gives 232 px. All the views
    	// given lp0 share one LayoutParams object.
    	int sub_title_item_width = (int) (sub_title_item_height * 45 / 29.0);
    	LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(sub_title_item_width, sub_title_item_height);
    	tab2_info_local.setLayoutParams(lp0);
    	tab2_info_remote.setLayoutParams(lp0);
    	tab2_info_downloading.setLayoutParams(lp0);
    	
    	// Action buttons are 18/29 of the row height wide, so 150 px gives 93 px, with a third of
    	// the right-margin dimension between them. They also share one LayoutParams object.
    	sub_title_item_width = (int) (sub_title_item_height * 18 / 29.0);
    	int tab2_icon_margin_right = (int) getResources().getDimension(R.dimen.tab2_icon_margin_right)/3;
    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sub_title_item_width, sub_title_item_height);
    	lp.setMargins(0, 0, tab2_icon_margin_right, 0);
    	tab2_info_find.setLayoutParams(lp);
    	tab2_info_delete.setLayoutParams(lp);
    	tab2_info_download.setLayoutParams(lp);
    	
    	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, sub_title_item_height);
    	lp1.setMargins(10, 0, 0, 0);
    	tab2_remote_rc.setLayoutParams(lp1);
    	
    	tab2_setting_config.setLayoutParams(lp0);
    }
    
    /**
     * Each tab change updates the stored index first and then rebuilds the page without forcing a
     * refresh, because setContent reads those indexes.
     */
    private void addListeners(){
    	tab1_list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){  
    	      
            @Override  
            public void onCheckedChanged(RadioGroup group, int checkedId) {  
                tab1SwitchTo(checkedId);
            	setContent(false);
            }  
                  
        });
    	
    	// Opens the server list as a separate activity. Its choice comes back as a ServerList
    	// broadcast that GroupsReceiver handles.
    	View.OnClickListener signal_action = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popupWindow = null;
				Intent i = new Intent(Groups.this,
						ServerList.class);
				startActivity(i);
			}};
			tab1_local_remote.setOnClickListener(signal_action);
			signal.setOnClickListener(signal_action);
    	tab2_info_list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){  
    	      
            @Override  
            public void onCheckedChanged(RadioGroup group, int checkedId) {  
            	tab2InfoSwitchTo(checkedId);
            	setContent(false);
            }               
           
        });  
    	
    	tab2_setting_list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){  
    	      
            @Override  
            public void onCheckedChanged(RadioGroup group, int checkedId) {  
            	tab2SettingSwitchTo(checkedId);
            	setContent(false);
            }               
           
        }); 
    	
    	// The find, delete and download buttons act on whichever child is currently shown, if it
    	// implements CmdInterface. Only find is handed the clicked view.
    	tab2_info_find.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LocalActivityManager manager = groups.getLocalActivityManager();
				Activity activity = manager.getCurrentActivity();
				if (activity != null 
						&& activity instanceof CmdInterface){
					((CmdInterface) activity).find(v);
				}
			}
			
		});
    	tab2_info_delete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LocalActivityManager manager = groups.getLocalActivityManager();
				Activity activity = manager.getCurrentActivity();
				if (activity != null 
						&& activity instanceof CmdInterface){
					((CmdInterface) activity).delete();
				}
			}
			
		});
    	tab2_info_download.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LocalActivityManager manager = groups.getLocalActivityManager();
				Activity activity = manager.getCurrentActivity();
				if (activity != null 
						&& activity instanceof CmdInterface){
					((CmdInterface) activity).download();
				}
			}
			
		});
    }
    
    /**
     * Starts ServerList as an embedded child under the key "ServerList" and returns its decor view
     * made visible and focusable, or null when no window comes back.
     */
    private View getServerListView(){
    	Intent i = new Intent(this, ServerList.class);  
    	Window w = groups.getLocalActivityManager().startActivity("ServerList",i);  
    	View decorView = w != null ? w.getDecorView() : null;  
	    if (decorView != null) 
	    {     
	    	decorView.setVisibility(View.VISIBLE);  
	    	decorView.setFocusableInTouchMode(true);
	    	((ViewGroup) decorView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS );
	    }  
		return decorView;  
    }
    
    /**
     * Stores the page index and shows the matching second-row group. Teaching has no sub-tabs, so
     * the whole second row is hidden. An id that matches no case leaves the index unchanged but is
     * still recorded as the checked id.
     */
    private void tab1SwitchTo(int mode)
    {
    	switch (mode){
    	case R.id.info_mode:
    		tab1_item = 1;
    		tab2_remote_mode.setVisibility(View.GONE);
    		tab2_setting_mode.setVisibility(View.GONE);
    		tab2_info_mode.setVisibility(View.VISIBLE);
    		tab2_container.setVisibility(View.VISIBLE);
    		break;
    	case R.id.remote_mode:
    		tab1_item = 2;
    		tab2_info_mode.setVisibility(View.GONE);
    		tab2_setting_mode.setVisibility(View.GONE);
    		tab2_remote_mode.setVisibility(View.VISIBLE);
    		tab2_container.setVisibility(View.VISIBLE);
    		break;
    	case R.id.teaching_mode:
    		tab1_item = 3;
    		tab2_container.setVisibility(View.GONE);
    		break;
    	case R.id.setting_mode:
    		tab1_item = 4;
    		tab2_info_mode.setVisibility(View.GONE);
    		tab2_remote_mode.setVisibility(View.GONE);
    		tab2_setting_mode.setVisibility(View.VISIBLE);
    		tab2_container.setVisibility(View.VISIBLE);
    		break;
    	}
    	tab1_list_which_item = mode;
    }
    
    /**
     * Local shows find and delete, remote shows find and download, and downloading hides all three
     * buttons.
     */
    private void tab2InfoSwitchTo(int mode)
    {
    	switch (mode){
    	case R.id.tab2_info_local:
    		tab2_info_item = 1;
    		tab2_info_download.setVisibility(View.GONE);
    		tab2_info_delete.setVisibility(View.VISIBLE);
    		tab2_info_find.setVisibility(View.VISIBLE);
    		break;
    	case R.id.tab2_info_remote:
    		tab2_info_item = 2;
    		tab2_info_delete.setVisibility(View.GONE);
    		tab2_info_download.setVisibility(View.VISIBLE);
    		tab2_info_find.setVisibility(View.VISIBLE);
    		break;
    	case R.id.tab2_info_downloading:
    		tab2_info_item = 3;
    		tab2_info_delete.setVisibility(View.GONE);
    		tab2_info_download.setVisibility(View.GONE);
    		tab2_info_find.setVisibility(View.GONE);
    		break;
    	}
    	tab2_info_list_which_item = mode;
    }
    
    private void tab2SettingSwitchTo(int mode)
    {
    	switch (mode){
    	case R.id.tab2_setting_config:
    		tab2_setting_item = 1;
    		break;
    	case R.id.tab2_setting_version:
    		tab2_setting_item = 2;
    		break;
    	}
    	tab2_setting_list_which_item = mode;
    }
    
    /**
     * Find starts enabled and delete and download start disabled. Later UPDATE_ICON broadcasts
     * change these states.
     */
    private void initUpdateIntf(){
    	updateIntf = new UpdateInterface(){

			@Override
			public void updateFindStatus(boolean enabled) {
				tab2_info_find.setEnabled(enabled);
			}

			@Override
			public void updateDeleteStatus(boolean enabled) {
				tab2_info_delete.setEnabled(enabled);
			}

			@Override
			public void updateDownloadStatus(boolean enabled) {
				tab2_info_download.setEnabled(enabled);
			}
    		
    	};
    	
    	tab2_info_find.setEnabled(true);
    	tab2_info_delete.setEnabled(false);
		tab2_info_download.setEnabled(false);
    }
    
    /**
     * TaskManage is started first so that download messages have a child to reach even when
     * another page is shown. Restoring the indexes comes next and can start a handshake.
     * resumeContent then checks the saved buttons, which runs the group listeners and rebuilds the
     * page when the checked button changes.
     */
    @Override
    protected void onResume() {
		super.onResume();
		
		Intent intent = new Intent(this, TaskManage.class);
        groups.getLocalActivityManager().startActivity(ID_IDOWNLOAD, intent);
        
		restorePageInfo();
		
		initSoftwareEnv2();
		resumeContent();
		
		updateCtrlText();
	}
    
    private void updateCtrlText(){
    	tab2_info_local.setText(R.string.tab2_info_local);
    	tab2_info_remote.setText(R.string.tab2_info_remote);
    	tab2_info_downloading.setText(R.string.tab2_info_downloading);
    	
    	tab2_remote_rc.setText(R.string.tab2_remote_rc);
    	
    	tab2_setting_config.setText(R.string.tab2_setting_config);
    	tab2_setting_version.setText(R.string.tab2_setting_version);
    }
    
    /**
     * A native method, called on every resume before the tabs are restored. It is paired with
     * releaseInstances2 in onPause.
     */
    private native boolean initSoftwareEnv2();
    
    /**
     * Registers one receiver for every action that GroupsReceiver dispatches on. From Android 13
     * (API 33) the receiver is registered as not exported, so other apps' broadcasts do not reach
     * it.
     */
    private void setupReceiver(){
    	IntentFilter filter = new IntentFilter("mr.ultrasound.istation.iretrieve.ServerList");
    	filter.addAction("mr.ultrasound.istation.iretrieve.RetrieveService");
    	filter.addAction(UPDATE_ICON);
    	filter.addAction("NetOrPermission");
    	filter.addAction("StepChanged");
    	filter.addAction("TaskChanged");
    	filter.addAction("TaskFinished");
    	filter.addAction(BACK_PRESSED);
    	filter.addAction(connectivity_changed);
    	mainReceiver = new GroupsReceiver();
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
    		registerReceiver(mainReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	}
    	else{
    		registerReceiver(mainReceiver, filter);
    	}
    }
    
    /**
     * The null check and reset make a second call do nothing.
     */
    private void uninstallReceiver(){
    	if (mainReceiver != null){
    		unregisterReceiver(mainReceiver);
    		mainReceiver = null;
    	}
    }
    
    /**
     * Saves the tab indexes before the native release, so they are in place for the restore in
     * onResume.
     */
    @Override
	protected void onPause() {
		super.onPause();
		
		savePageInfo();
		
		releaseInstances2();
	}
    
    @Override
	protected void onDestroy() {
		uninstallReceiver();
		// The drain timer's thread would otherwise keep posting to this activity after it is gone.
		timer.cancel();
		
		super.onDestroy();
	}
    
    private native void releaseInstances2();
    
    /**
     * Writes the 1-based indexes, not view ids, and commit writes synchronously before onPause
     * returns. restoreTab1ListItem and restoreTab2ListItem map the indexes back to buttons.
     */
    private void savePageInfo(){
		SharedPreferences settings = getSharedPreferences(Name, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(TAB1_ITEM, tab1_item);
		editor.putInt(TAB2_INFO_ITEM, tab2_info_item);
		editor.putInt(TAB2_SETTING_ITEM, tab2_setting_item);
		
		editor.commit();
	}
    
    /**
     * Missing keys default to page 1. If the saved server is not valid, every index goes back to 1
     * and the local page is shown at once. Otherwise a handshake starts without closing an
     * existing connection first.
     */
    private void restorePageInfo(){
    	SharedPreferences settings = getSharedPreferences(Name, 0);
		tab1_item = settings.getInt(TAB1_ITEM, 1);
		tab2_info_item = settings.getInt(TAB2_INFO_ITEM, 1);
		tab2_setting_item = settings.getInt(TAB2_SETTING_ITEM, 1);
		
		//restore the saved server, fall back to local if it is not valid
		boolean isServerValid = ServerMng.restoreServerInfo(getApplicationContext());
		if (!isServerValid){
			tab1_item = 1;
			tab2_info_item = 1;
			tab2_setting_item = 1;
			tab1_local_remote.setText(R.string.local);
			setContent(false);
		}
		else{
			asyncShakeHand(false, ServerMng.getIp(), ServerMng.getName());
		}
    }
    
    /**
     * Does nothing while a handshake is already in progress. If the target ip is already
     * connected, a success message with arg2 0 is posted at once, so no worker thread is started
     * and the page is not force-refreshed.
     */
    private void asyncShakeHand(final boolean disconnect_before, final String ip, final String name){
    	if (progressDlg == null){
    		if (ip.equals(ServerMng.getIp()) && ServerMng.isConnected()){
    			//same ip and connected already
    			Message msg = mHandler.obtainMessage(NEW_CONNECTION);
				msg.arg1 = 0;
				msg.arg2 = 0;
    			mHandler.sendMessage(msg);
    		}
    		else{
    			Log.i("asyncShakeHand", "asyncShakeHand 0");
    			// The dialog is indeterminate and cannot be cancelled, so the user waits until
    			// NEW_CONNECTION dismisses it.
    			progressDlg = ProgressDialog.show(this, 
    				"Connecting...","Please wait...",true,false);
    			new Thread()
    			{
    				@Override
    				public void run()
    				{
    					// A new String object, not a literal, gives a private lock. It is created
    					// before sayGoodbye so that notifyNetDisconnected can find it. The thread
    					// then waits up to 2.2 s for that notification, or for the timeout, before
    					// shaking hands with the new server.
    					if (disconnect_before){
    						//wait until the old connection reports the disconnection, at most 2.2s
    						syncObj = new String();
    						ServerMng.sayGoodbye();
    						try {
    							synchronized (syncObj) {
    								syncObj.wait(2200);
    							}
							} catch (Exception e) {
								e.printStackTrace();
							}
							syncObj = null;
    					}
    					// The error code and arg2 = 1 go back to the main thread, where the dialog
    					// is dismissed and the page is recreated.
    					int error_code = ServerMng.shakeHand(Groups.this,
    	        				ip, name);
    					Message msg = mHandler.obtainMessage(NEW_CONNECTION);
    					msg.arg1 = error_code;
    					msg.arg2 = 1;
    					mHandler.sendMessage(msg);
    				}
    			}.start();
    		}
    	}
    }
    
    /**
     * The top row must be restored first, because the second-row restore depends on which mode it
     * chose.
     */
    private void resumeContent(){
    	restoreTab1ListItem(tab1_item);
    	restoreTab2ListItem(tab1_item, tab2_info_item, tab2_setting_item);
    }
    
    
    /**
     * An index outside 1 to 4 checks no button. tab1SwitchTo then runs with the checked id left
     * from before.
     */
    private void restoreTab1ListItem(final int which_item){
		switch (which_item){
    	case 1:
    		info_mode.setChecked(true);
    		tab1_list_which_item = info_mode.getId();
    		break;
    	case 2:
    		remote_mode.setChecked(true);
    		tab1_list_which_item = remote_mode.getId();
    		break;
    	case 3:
    		teaching_mode.setChecked(true);
    		tab1_list_which_item = teaching_mode.getId();
    		break;
    	case 4:
    		setting_mode.setChecked(true);
    		tab1_list_which_item = setting_mode.getId();
    		break;
    	}
		tab1SwitchTo(tab1_list_which_item);
    }
    
    /**
     * Only the info and setting modes have a remembered sub-page. Remote and teaching have nothing
     * to restore here.
     */
    private void restoreTab2ListItem(final int tab1_item, final int tab2_i_item, final int tab2_s_item){
    	if (tab1_item == 1){
    		switch (tab2_i_item){
			case 1:
				tab2_info_local.setChecked(true);
				tab2_info_list_which_item = tab2_info_local.getId();
				break;
			case 2:
				tab2_info_remote.setChecked(true);
				tab2_info_list_which_item = tab2_info_remote.getId();
				break;
			case 3:
				tab2_info_downloading.setChecked(true);
				tab2_info_list_which_item = tab2_info_downloading.getId();
				break;
			}
    		tab2InfoSwitchTo(tab2_info_list_which_item);
    	}
    	else if (tab1_item == 4){
    		switch (tab2_s_item){
			case 1:
				tab2_setting_config.setChecked(true);
				tab2_setting_list_which_item = tab2_setting_config.getId();
				break;
			case 2:
				tab2_setting_version.setChecked(true);
				tab2_setting_list_which_item = tab2_setting_version.getId();
				break;
			}
    		tab2SettingSwitchTo(tab2_setting_list_which_item);
    	}
    }
    
    /**
     * Hides the soft keyboard, then picks the child from the two index levels. For example,
     * tab1_item 1 with tab2_info_item 2 selects ID_IRETRIEVE with IRetrieve.
     */
    private void setContent(boolean force_to_refresh)
    {
    	//hide inputmethod
    	InputMethodManager imm = (InputMethodManager) Groups.this.getSystemService(
				INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
		
		String id = "";
    	Intent intent = null;
    	switch (tab1_item){
    	case 1://info
    		if (tab2_info_item == 1)
    		{
    			id = ID_ISTATION;
    			intent = new Intent(this, IStation.class);
    		}
    		else if (tab2_info_item == 2)
    		{
    			id = ID_IRETRIEVE;
    			intent = new Intent(this, IRetrieve.class);
    			if (force_to_refresh){
    				// FLAG_ACTIVITY_CLEAR_TOP makes the LocalActivityManager destroy the running
    				// child with this id and create a new one. Only the retrieve, remote-control
    				// and teaching pages are recreated this way when force_to_refresh is set.
    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			}
    		}
    		else if (tab2_info_item == 3)
    		{
    			id = ID_IDOWNLOAD;
    			intent = new Intent(this, TaskManage.class);
    		}
    		break;
    	case 2://remote control
    		id = ID_IRC;
    		intent = new Intent(this, RC.class);
			if (force_to_refresh){
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
    		break;
    	case 3://teaching
    		id = ID_ISCANHELPER;
    		intent = new Intent(this, IScanHelper.class);
			if (force_to_refresh){
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
    		break;
    	case 4://setting
    		if (tab2_setting_item == 1)
    		{
    			id = ID_ISETTING;
    			intent = new Intent(this, Setting.class);
    		}
    		else if (tab2_setting_item == 2)
    		{
    			id = ID_IABOUT;
    			intent = new Intent(this, About.class);
    		}
    		break;
    	}
    	
    	assembleContent(id, intent);
    }
    
    /**
     * Starting an id that is already running gives back that child's existing window. Its decor
     * view is made focusable and replaces whatever the content area held.
     */
    private void assembleContent(String id, Intent intent){
    	Window w = groups.getLocalActivityManager().startActivity(id, intent);  
    	View decorView = w != null ? w.getDecorView() : null;  
	    if (decorView != null) 
	    {     
	    	decorView.setVisibility(View.VISIBLE);  
	    	decorView.setFocusableInTouchMode(true);
	    	((ViewGroup) decorView).setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS );
	    	((Groups)groups).setContent(decorView);
	    }  
    }
    
    /**
     * Removing all views first keeps exactly one child page in the content area.
     */
    private void setContent(View v){
    	content.removeAllViews();  
    	content.addView(v, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }
    
	
    
    /**
     * The first press toasts and records the second; a press within 2 whole seconds sends the task
     * to the background instead of finishing it. With a first press at t=100, a press at 102 moves
     * the task back (102 - 100 is not > 2), while one at 103 toasts again. A BACK_PRESSED
     * broadcast from a child also lands here.
     */
    @Override
	public void onBackPressed() {
    	cur_sec = System.currentTimeMillis() / 1000;
	    
	    if(cur_sec - last_sec > 2) 
	    {
	    	last_sec = cur_sec;
	        MyToast.Toast(this, R.string.one_more);
	    }
	    else 
	    {
	        moveTaskToBack(true);
	    }
	}

	/**
	 * Rebuilds the current page without forcing a refresh once the popup closes.
	 */
	@Override
	public void onDismiss() {
		setContent(false);
	}
	
	/**
	 * Maps a handshake error code to the string resource that is toasted; any code not listed gets
	 * the unknown-error text.
	 */
	private int getResIdByErrorCode(int error_code){
		switch(error_code){
		case 0:
			return R.string.ctrlconn_success;
		case -1:
			return R.string.ctrlconn_isshakehand;
		case 256:
        	return R.string.ctrlconn_ip_empty;
		case 257:
        	return R.string.ctrlconn_create_socket_failed;
        case 258:
        	return R.string.ctrlconn_connect_to_server_failed;
        case 259:
        	return R.string.ctrlconn_response_timeout;
        case 4:
        	return R.string.ctrlconn_request_failed;
        case 1:
        	return R.string.ctrlconn_connect_exceeded;
        case 3:
        	return R.string.ctrlconn_permission_denied;
        case 5:
        	return R.string.ctrlconn_receive_pkg_err;
        case 260:
        	return R.string.ctrlconn_version_nomatched;
        case 261:
        	return R.string.ctrlconn_local_server_failed;
        case 2:
        	return R.string.ctrlconn_sameip;
        case 6:
        	return R.string.ctrlconn_connect_back_failed;
		default:
			return R.string.ctrlconn_unknown;
		}
	}
    
    /**
     * Registered without a Handler, so onReceive runs on the main thread. Most actions are
     * forwarded to mHandler or straight to a child activity.
     */
    class GroupsReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A server-list result first closes any popup. Choosing local shows the local label
			// and forces a page refresh. Choosing a non-default server closes the old connection
			// and then shakes hands with the new one. The default case changes nothing here.
			if (intent.getAction().equals("mr.ultrasound.istation.iretrieve.ServerList")){
				if (popupWindow != null){
					popupWindow.dismiss();
					popupWindow = null;
				}
				boolean local = intent.getBooleanExtra("local", false);
				if (local){
					tab1_local_remote.setText(R.string.local);
					setContent(true);
				}
				else{
					boolean b_default = intent.getBooleanExtra("default", false);
					if (!b_default)
					{
						String ip = intent.getStringExtra("ip");
						String name = intent.getStringExtra("name");
						
						asyncShakeHand(true, ip, name);
					}
				}
			}
			else if (intent.getAction().equals(connectivity_changed)){
				// Only reloads the saved server info; the validity result is ignored.
				ServerMng.restoreServerInfo(context);
			}
			else if (intent.getAction().equals("mr.ultrasound.istation.iretrieve.RetrieveService")){
				// Retrieve-service progress goes straight to the currently shown child, not
				// through the step queue, so only the visible page sees it.
				int series_index = intent.getIntExtra("task_id", -1);
				CmdInterface.RetrieveStatus status = CmdInterface.RetrieveStatus.valueOf(intent.getIntExtra("status", 100));
				int step = intent.getIntExtra("progress", 0);
				String extra_msg = intent.getStringExtra("failed");
				updateContent(series_index, status, step, extra_msg);
			}
			else if (intent.getAction().equals(UPDATE_ICON)){
				// Index 1 is find, 2 is delete and 3 is download; any other index is ignored.
				int index = intent.getIntExtra(WHICH_ICON, -1);
				boolean enabled = intent.getBooleanExtra(WHICH_ICON_ENABLED, false);
				switch(index){
				case 1:
					updateIntf.updateFindStatus(enabled);
					break;
				case 2:
					updateIntf.updateDeleteStatus(enabled);
					break;
				case 3:
					updateIntf.updateDownloadStatus(enabled);
					break;
				}
			}
			else if (intent.getAction().equals("NetOrPermission")){
				// Type 0 is a network disconnect and type 1 a permission change; other values do
				// nothing.
				int type = intent.getIntExtra("NetOrPermission_type", -1);
				if (type == 0){
					notifyNetDisconnected();
				}
				else if (type == 1){
					int permission = intent.getIntExtra("NetOrPermission_prmsn", 0);
					notifyPermissionChanged(permission);
				}
			}
			else if (intent.getAction().equals("StepChanged")){
				// Step changes go through the handler into the queue, so the timer can merge
				// bursts of identical updates.
				int series_index = intent.getIntExtra("StepChanged_index", -1);
				int cur_step = intent.getIntExtra("StepChanged_step", -1);
				String extra_msg = intent.getStringExtra("StepChanged_error");
				notifyCurStep(series_index, cur_step, extra_msg);
			}
			else if (intent.getAction().equals("TaskChanged")){
				NetTaskPatInfo task = intent.getParcelableExtra("TaskChanged_obj");
				notifyTaskChanged(task);
			}
			else if (intent.getAction().equals("TaskFinished")){
				notifyTaskChangedFinish();
			}
			else if (intent.getAction().equals(BACK_PRESSED)){
				onBackPressed();
			}
		}
	}
    
    /**
     * On a disconnect (type 0) the label and stored server are reset to local first. Then each
     * listed child that is running and implements CmdInterface is told about the disconnect or the
     * new permission. The local-info, setting and about pages are not in the list.
     */
    private void updateUI(int type, int permission){
    	if (type == 0){
    		tab1_local_remote.setText(R.string.local);
			ServerMng.setServer(this, "", "");
    	}
    	//notify all the activities except IStation of the disconnection or permission change
    	String[] activities = {ID_IRETRIEVE, ID_IDOWNLOAD
    			,ID_IRC, ID_ISCANHELPER};

		LocalActivityManager manager = groups.getLocalActivityManager();
		for (String activity_id : activities){
			Activity activity = manager.getActivity(activity_id);
			if (activity != null
					&& activity instanceof CmdInterface){
				if (type == 0){
					((CmdInterface) activity).onNetDisconnected();
				}
				else if (type == 1){
					((CmdInterface) activity).onPermissionChanged(permission);
				}
			}
		}
    }
    
    /**
     * Reaches a child by its key, whether or not it is the page on screen, and skips it if it is
     * not running or lacks CmdInterface.
     */
    private void updateContent(String id, int series_index, CmdInterface.RetrieveStatus status, int step, String extra_msg){
    	LocalActivityManager manager = groups.getLocalActivityManager();
		Activity activity = manager.getActivity(id);
		if (activity != null
				&& activity instanceof CmdInterface){
			((CmdInterface) activity).updateContent(series_index, status, step, extra_msg);
		}
    }
    /**
     * Reaches only the child currently on screen.
     */
    private void updateContent(int series_index, CmdInterface.RetrieveStatus status, int step, String extra_msg){
    	LocalActivityManager manager = groups.getLocalActivityManager();
		Activity activity = manager.getCurrentActivity();
		if (activity != null 
				&& activity instanceof CmdInterface){
			((CmdInterface) activity).updateContent(series_index, status, step, extra_msg);
		}
    }
    /**
     * Posts the step with an empty extra message.
     */
    private void notifyCurStep(int series_index, int cur_step){
    	notifyCurStep(series_index, cur_step, "");
    }
    private void notifyCurStep(int series_index, int cur_step, String extra_msg){
    	Message msg = mHandler.obtainMessage(EXAM_STEP_CHANGED, series_index, cur_step);
		msg.obj = extra_msg;
		mHandler.sendMessage(msg);
    }
    /**
     * Builds the task record from loose fields and posts it like the overload below, to be added
     * to the TaskManage child.
     */
    private void notifyTaskChanged(int n_series_index, String str_pat_id, String str_pat_name, int n_task_content){
    	NetTaskPatInfo task_info = new NetTaskPatInfo();
		task_info.nSeriesIndex = n_series_index;
		task_info.strPatientID = str_pat_id;
		task_info.strPatientName = str_pat_name;
		task_info.nTaskContent = n_task_content;
		
		Message msg = mHandler.obtainMessage(EXAM_START_DOWNLOAD_MSG, task_info);
		mHandler.sendMessage(msg);
    }
    private void notifyTaskChanged(NetTaskPatInfo task_info){
    	Message msg = mHandler.obtainMessage(EXAM_START_DOWNLOAD_MSG, task_info);
		mHandler.sendMessage(msg);
    }
    private void notifyTaskChangedFinish(){
    	Message msg = mHandler.obtainMessage(EXAM_START_DOWNLOAD_FINISHED);
		mHandler.sendMessage(msg);
    }
    /**
     * Besides posting the UI update, this wakes the handshake thread waiting in asyncShakeHand.
     * The field is read once into lock, so the object checked for null is the same one
     * synchronized on, even if the thread clears syncObj in between.
     */
    private void notifyNetDisconnected(){
    	Message msg = mHandler.obtainMessage(NET_DISCONNECTED);
		mHandler.sendMessage(msg);
		String lock = syncObj;
		if(lock != null){
			synchronized (lock) {
				lock.notify();
			}
		}
    }
    /**
     * The new permission value travels in arg1 to the PERMISSION_CHANGED case, which passes it on
     * to updateUI.
     */
    private void notifyPermissionChanged(int permission){
    	Message msg = mHandler.obtainMessage(PERMISSION_CHANGED);
		msg.arg1 = permission;
		mHandler.sendMessage(msg);
    }
}
