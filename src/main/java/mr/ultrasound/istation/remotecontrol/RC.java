/*
 * Runs a remote-control screen for a connected station and shows it in one of two forms, picked by
 * the value RemoteControl.register() returns: a grid of ten native controls (CTRL_TYPE) or a
 * WebView page unpacked from a zip (WEBVIEW_TYPE). AsyncReg registers off the UI thread, and the
 * layout and each control state come back through the update methods, which only post messages to
 * mHandler; the handler then sends each message to the web or control responder according to
 * CUR_VERSION. Commands go out from the page through RCEntity. A lost network, lost permission or
 * failed handshake all go through stateChanged, which tears the view down and shows the retry
 * shell. The static CUR_VERSION, the isReg flag and the cached content_height are shared by all of
 * these paths.
 */
package mr.ultrasound.istation.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import mr.ultrasound.istation.R;
import mr.ultrasound.istation.main.CmdInterface;
import mr.ultrasound.istation.main.ServerMng;
import com.nikhaldimann.inieditor.IniEditor;
import mr.ultrasound.istation.tool.MyBaseActivity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RC extends MyBaseActivity implements CmdInterface
{
	/**
	 * Layout kind from register: 0 means none, 1 the control grid, 2 the web page; every branch on
	 * the view reads it, and only unRegister and a failed register reset it to 0.
	 */
	private static int CUR_VERSION = 0;
	private static final int CTRL_TYPE = 1;
	private static final int WEBVIEW_TYPE = 2;
	/**
	 * Time of the last slider command accepted by RCEntity.setSliderCmd; isFastClick compares
	 * against it.
	 */
	private static long lastClickTime = 0;
    private static final int MIN_CLICK_DELAY_TIME = 330;
    /**
     * Computed once by initContentHeight and then reused while it is nonzero.
     */
    private static int content_height = 0;	// 单位是dp
    
	/**
	 * In an Update_UI message, arg1 is the funcid, arg2 a RespType value and obj the Boolean or
	 * Integer payload. In an Update_LAYOUT message, obj is a Boolean in control mode; in web mode,
	 * arg1 is nonzero on success and obj is the page zip path.
	 */
	private static int Update_UI = 15;
	private static int Update_LAYOUT = 16;
	private LinearLayout empty_shell;
	private ProgressBar progressBar;
	private TextView tip;
	private Button refresh;
	private Vibrator vibrator = null;	
	private AsyncReg regTask = null;
	private boolean isReg = false;
	private WebView rcView = null;
	
	private GridLayout rc_panel;
	private SimpleBtn rc_izoom;
	private SimpleBtn rc_color;
	private TBValueCtrl rc_depth;
	private TBValueCtrl rc_gain;
	private SimpleBtn rc_itouch;
	private SimpleBtn rc_dl;
	private SimpleBtn rc_save1;
	private SimpleBtn rc_ml;
	private SimpleBtn rc_save2;
	private SimpleBtn rc_freeze;
	
	/**
	 * The order is fixed in findViews; respUIMsgInCtrl and initFuncid both scan it front to back
	 * and stop at the first match.
	 */
	private IRCCtrl[] rcCtrls = new IRCCtrl[10];
	private RCReceiver rcReceiver = null;

	private Handler mHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			// Messages that arrive while CUR_VERSION is 0 are dropped.
			if(CUR_VERSION == WEBVIEW_TYPE)
				respUIMsgInWebView(msg);
			else if(CUR_VERSION == CTRL_TYPE)
				respUIMsgInCtrl(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.rc); 
		// Views must exist before init wires listeners and before startTask, whose onPreExecute
		// touches them.
		findViews();
		init(); 
		startTask();
	}

	private void findViews()
	{
		empty_shell = (LinearLayout)findViewById(R.id.empty_shell);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		tip = (TextView)findViewById(R.id.tip);
		refresh = (Button)findViewById(R.id.refresh);
		rcView = (WebView)findViewById(R.id.rcView);
		rc_panel = (GridLayout)findViewById(R.id.rc_panel);
		rc_izoom = (SimpleBtn)findViewById(R.id.rc_izoom);
			rc_izoom.setOriginalText(getStringFromRes(R.string.rc_izoom));
			rc_izoom.setSignText("iZoom");
		rc_color = (SimpleBtn)findViewById(R.id.rc_color);
			rc_color.setOriginalText(getStringFromRes(R.string.rc_color));
			rc_color.setSignText("Color");
		rc_depth = (TBValueCtrl)findViewById(R.id.rc_depth);
			rc_depth.setOriginalText(getStringFromRes(R.string.rc_depth));
			rc_depth.setSignText("Depth");
		rc_gain = (TBValueCtrl)findViewById(R.id.rc_gain);
			rc_gain.setOriginalText(getStringFromRes(R.string.rc_gain));
			rc_gain.setSignText("Gain");
		rc_itouch = (SimpleBtn)findViewById(R.id.rc_itouch);
			rc_itouch.setOriginalText(getStringFromRes(R.string.rc_itouch));
			rc_itouch.setSignText("iTouch");
		rc_dl = (SimpleBtn)findViewById(R.id.rc_dl);
			rc_dl.setOriginalText(getStringFromRes(R.string.rc_dl));
			rc_dl.setSignText("Dual Live");
		rc_save1 = (SimpleBtn)findViewById(R.id.rc_save1);
			rc_save1.setOriginalText(getStringFromRes(R.string.rc_save1));
			rc_save1.setSignText("Save Image");
		rc_ml = (SimpleBtn)findViewById(R.id.rc_ml);
			rc_ml.setOriginalText(getStringFromRes(R.string.rc_ml));
			rc_ml.setSignText("Middle Line");
		rc_save2 = (SimpleBtn)findViewById(R.id.rc_save2);
			rc_save2.setOriginalText(getStringFromRes(R.string.rc_save2));
			rc_save2.setSignText("Save Cine");
		rc_freeze = (SimpleBtn)findViewById(R.id.rc_freeze);
			rc_freeze.setOriginalText(getStringFromRes(R.string.rc_freeze));
			rc_freeze.setSignText("Freeze");
			
		// initFuncid matches each control's sign text against the layout "name" attribute with
		// contains, so the name "Live" gives its funcid to rc_dl.
		rcCtrls[0] = rc_izoom;
		rcCtrls[1] = rc_color;
		rcCtrls[2] = rc_depth;
		rcCtrls[3] = rc_gain;
		rcCtrls[4] = rc_itouch;
		rcCtrls[5] = rc_dl;
		rcCtrls[6] = rc_save1;
		rcCtrls[7] = rc_ml;
		rcCtrls[8] = rc_save2;
		rcCtrls[9] = rc_freeze;
	}

	private String getStringFromRes(int res_id) 
	{
		Resources res = getResources();
		return res.getString(res_id);
	}
	
	private void init()
	{
		vibrator = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		// Registered once; onDestroy unregisters it.
		if(rcReceiver == null)
		{
			IntentFilter filter = new IntentFilter("shakehand_finished");
			rcReceiver = new RCReceiver();
			this.registerReceiver(rcReceiver, filter);
		}
		
		refresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				startTask();				
			}			
		});		
		
		rcView.getSettings().setJavaScriptEnabled(true);
		// Exposes RCEntity to page scripts as the global object RemoteControl.
		rcView.addJavascriptInterface(new RCEntity(), "RemoteControl");
		rcView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		rcView.setWebViewClient(new RCWebViewClient());
		rcView.setWebChromeClient(new RCChromeClient());
		// Nothing is cached, so every load reads the newly extracted files.
		rcView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		rcView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		rcView.setHorizontalScrollBarEnabled(false);
		rcView.setVerticalScrollBarEnabled(false);
		rcView.getSettings().setDisplayZoomControls(false);
		rcView.getSettings().setSupportZoom(false);
		rcView.getSettings().setUseWideViewPort(true);
		rcView.getSettings().setLoadWithOverviewMode(true);
		rcView.setBackgroundColor(0);
		rcView.setAlpha(1f);
		// The appended marker lets a page detect this host through navigator.userAgent.
		String USER_AGENT_STRING = rcView.getSettings().getUserAgentString() + " Mindray_MedTouch";
		rcView.getSettings().setUserAgentString(USER_AGENT_STRING);
	}

	private void initContentHeight()
	{
		// Example: a shell 1200 px high at density 2.0 gives 1200/2+0.5 = 600.5, which truncates
		// to 600; that is at least 550, so the height becomes 580. A 700 px shell gives 350, then
		// 335.
		if(content_height == 0)
		{
			//记录页面空间可用高度
			content_height = empty_shell.getHeight();
			//像素单位转换为逻辑尺寸
			DisplayMetrics dm = new DisplayMetrics();  
	        getWindowManager().getDefaultDisplay().getMetrics(dm);  
	        content_height = (int) (content_height / dm.density + 0.5f);
	        //高度为0时默认为300
	        if(content_height == 0)
	        	content_height = 300;
	        //按高度减去补偿值
	        if(content_height >= 550)
	        	content_height -= 20;
	        else if(content_height >= 300)
	        	content_height -= 15;
		}
		// The page receives the height as a quoted string.
		String cmd = "javascript:updateContentHeight('" + content_height + "')";
		rcView.loadUrl(cmd);
	}
	
	private static boolean isFastClick() 
	{
        // Returns true when fewer than 330 ms have passed since lastClickTime; the caller updates
        // the timestamp. Example: last 1000, now 1200, a gap of 200, so true.
        boolean flag = true;
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME)
        {
            flag = false;
        }
        return flag;
    }

	private void startTask()
	{
		// isReg stays true from onPreExecute until the layout is handled or registration fails, so
		// a refresh click or a handshake broadcast in that window starts nothing.
		if(isReg == false)
		{
			regTask = new AsyncReg();
			regTask.execute();
		}
	}
	
	private void cancelTask()
	{
		if(regTask != null)
		{
			AsyncTask.Status status = regTask.getStatus();
			// A finished task is left alone; isReg is cleared in every case.
			if(status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING)
				regTask.cancel(true);
		}
		isReg = false;
	}
	
	@Override 
	protected void onStart() 
	{
		super.onStart();
		// The native refresh gets true only while no registration is pending; onStop always passes
		// false.
		if(!isReg)
			refresh(true);
	};
	
	@Override 
	protected void onPause() 
	{
		// Asks the page to stop its own timers; control mode has nothing to stop.
		if(CUR_VERSION == WEBVIEW_TYPE)
		{
			String cmd = "javascript:clearAllMyIntervals()";
			rcView.loadUrl(cmd);
		}
		super.onPause();
	}
	
	@Override 
	protected void onStop() 
	{
		refresh(false);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() 
	{
		// The receiver is removed first, so a late handshake broadcast cannot restart registration
		// during teardown.
		this.unregisterReceiver(rcReceiver);
		cancelTask();			
		unRegister();
		super.onDestroy();
	}
		
	private boolean register()
	{
		boolean ret = false;
		// Runs on the AsyncTask thread. A true result means only that registration began; the
		// layout arrives later as an Update_LAYOUT message.
		if(ServerMng.isConnected())
		{
			CUR_VERSION = RemoteControl.register();
			if(CUR_VERSION > 0)
			{
				initRCRef();
				ret = true;
			}
			else
				CUR_VERSION = 0;
		}
		return ret;
	}
	
	private void unRegister()
	{
		RemoteControl.unRegister();
		relRCRef();
		CUR_VERSION = 0;
	}

	class AsyncReg extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute() 
		{
			// Set before the background work starts, so repeated startTask calls are ignored.
			isReg = true;
			refresh(false);
			// prepareUI hides whichever view the previous CUR_VERSION showed.
			prepareUI();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) 
		{
			boolean ret = false;
			try 
			{
				ret = register();
			} 
			catch (Exception e) {}
			return ret;
		}

		@Override
		protected void onCancelled(Boolean result) 
		{
			if(CUR_VERSION == WEBVIEW_TYPE)
				initRcView(false, null);
			else if(CUR_VERSION == CTRL_TYPE)
				initFuncid(false);
			// A cancelled registration shows the no-network tip.
			regulateUI(false, false);
			isReg = false;
			super.onCancelled(result);
		}

		@Override
		protected void onPostExecute(Boolean result) 
		{
			// On failure the no-permission tip is shown. On success isReg stays set until
			// initLayout clears it.
			if(result == false)
			{
				if(CUR_VERSION == WEBVIEW_TYPE)
					initRcView(false, null);
				else if(CUR_VERSION == CTRL_TYPE)
					initFuncid(false);
				regulateUI(false, true);
				isReg = false;
			}
			super.onPostExecute(result);
		}
	}

	void updateLayout(boolean ret)
	{
		Message msg = mHandler.obtainMessage(Update_LAYOUT);
		msg.obj = Boolean.valueOf(ret);
		mHandler.sendMessage(msg);
	}

	void updateLayout(int ret, String page_content)
	{
		Message msg = mHandler.obtainMessage(Update_LAYOUT);
		msg.arg1 = ret;
		msg.obj = page_content;
		mHandler.sendMessage(msg);
	}
	
	void updateEnableState(int funcid, boolean b_enabled)
	{
		// All three state updates carry the funcid in arg1 and the response kind in arg2.
		Message msg = mHandler.obtainMessage(Update_UI, funcid, RespType.ENABLED.value());
		msg.obj = Boolean.valueOf(b_enabled);
		mHandler.sendMessage(msg);
	}
	
	void updateSwitchState(int funcid, boolean b_on)
	{
		Message msg = mHandler.obtainMessage(Update_UI, funcid, RespType.CHECKED.value());
		msg.obj = Boolean.valueOf(b_on);
		mHandler.sendMessage(msg);
	}
	
	void updateSliderState(int funcid, int percent)
	{
		Message msg = mHandler.obtainMessage(Update_UI, funcid, RespType.SCOPE.value());
		msg.obj = Integer.valueOf(percent);
		mHandler.sendMessage(msg);
	}

	private void respUIMsgInWebView(Message msg)
	{
		if(msg.what == Update_UI)
		{
			String cmd = "";
			switch(RespType.valueOf(msg.arg2))
			{
				case ENABLED:
					// Example: funcid 12 enabled gives javascript:updateEnableState('12', 'true').
					cmd = "javascript:updateEnableState('"+ msg.arg1 +"', " + ((Boolean)msg.obj ? "'true'" : "'false'") + ")";
					break;
				case CHECKED:
					cmd = "javascript:updateSwitchState('"+ msg.arg1 +"', " + ((Boolean)msg.obj ? "'on'" : "'off'") + ")";
					break;
				case SCOPE:
					// The slider percent goes to the page as a quoted string.
					cmd = "javascript:updateSliderState('"+ msg.arg1 +"', '" + msg.obj + "')";
					break;
			}
			rcView.loadUrl(cmd);
		}
		else if(msg.what == Update_LAYOUT)
		{
			initLayout(msg.arg1 != 0, (String)msg.obj);
		}
	}
	
	private void respUIMsgInCtrl(Message msg)
	{
		if(msg.what == Update_UI)
		{
			// A funcid that matches no control is ignored. After initFuncid(false) every funcid is
			// -1.
			for(IRCCtrl rcCtrl : rcCtrls)
			{
				if(rcCtrl.getFuncid() == msg.arg1)
				{
					switch(RespType.valueOf(msg.arg2))
					{
						case ENABLED:
							rcCtrl.onEnabledChanged((Boolean)msg.obj);
							break;
						case CHECKED:
							rcCtrl.onCheckedChanged((Boolean)msg.obj);
							break;
						case SCOPE:
							rcCtrl.onValueChanged((Integer)msg.obj);
							break;
					}
					break;
				}
			}
		}
		else if(msg.what == Update_LAYOUT)
		{
			initLayout((Boolean)msg.obj);
		}
	}
	
	private void initLayout(boolean ret)
	{
		initFuncid(ret);
		refresh(ret);
		// On failure regulateUI gets false for no_prmssn, so the no-network tip is shown.
		regulateUI(ret, ret);
		isReg = false;
	}
	
	private void initLayout(boolean ret, String page_content)
	{
		// On success the view is not shown here; onPageFinished shows it once the page has loaded.
		initRcView(ret, page_content);
		if(ret == false)
		{
			refresh(ret);
			regulateUI(ret, ret);
		}
		isReg = false;
	}
	
    private void prepareUI()
    {
    	if(CUR_VERSION == WEBVIEW_TYPE)
    		rcView.setVisibility(View.GONE);
    	else if(CUR_VERSION == CTRL_TYPE)
    		rc_panel.setVisibility(View.GONE);
		refresh.setVisibility(View.GONE);
		empty_shell.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		tip.setText(R.string.waiting);
    }
    
    private void regulateUI(boolean ret, boolean no_prmssn)
    {
    	if(ret)
    	{
			empty_shell.setVisibility(View.GONE);
	    	if(CUR_VERSION == WEBVIEW_TYPE)
	    		rcView.setVisibility(View.VISIBLE);
	    	else if(CUR_VERSION == CTRL_TYPE)
	    		rc_panel.setVisibility(View.VISIBLE);
    	}
    	else
    	{
        	if(CUR_VERSION == WEBVIEW_TYPE)
        		rcView.setVisibility(View.GONE);
        	else if(CUR_VERSION == CTRL_TYPE)
        		rc_panel.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
			empty_shell.setVisibility(View.VISIBLE);
			tip.setText(no_prmssn ? R.string.no_prmssn : R.string.no_net);
			refresh.setVisibility(View.VISIBLE);
    	}
    }

    private void initFuncid(boolean ret)
    {
    	// The file at the native-supplied path must hold a root whose child elements each carry
    	// name, type and id attributes, with id an integer. Any exception stops the parse, and
    	// controls not yet reached keep their old funcid and response type.
    	if(ret)
    	{
    		String layoutfile_path = "file://" + getLayoutFilePath();
    		DocumentBuilderFactory domFac = DocumentBuilderFactory.newInstance();
    		try 
    		{
    			DocumentBuilder domBuilder = domFac.newDocumentBuilder();
    			Document doc = domBuilder.parse(layoutfile_path);
    			Element root = doc.getDocumentElement();    			
    			NodeList ctrls = root.getChildNodes();    			
    			for(int i=0; i<ctrls.getLength(); i++)
    			{
    				Node ctrl = ctrls.item(i);    				
    				if(ctrl.getNodeType() == Node.ELEMENT_NODE)
    				{
    					String name = ctrl.getAttributes().getNamedItem("name").getNodeValue();
    					String type = ctrl.getAttributes().getNamedItem("type").getNodeValue();
    					String id = ctrl.getAttributes().getNamedItem("id").getNodeValue();
    					
    					for(IRCCtrl rcCtrl : rcCtrls)
    					{
    						if(rcCtrl.getSignText().contains(name))
    						{
    							rcCtrl.setFuncid(Integer.parseInt(id));
    							// A type other than these three leaves the control's response type
    							// unchanged.
    							if(type.equals("button"))
    								rcCtrl.setRespType(RespType.BUTTON);
    							else if(type.equals("switch"))
    								rcCtrl.setRespType(RespType.CHECKED);
    							else if(type.equals("slider"))
    								rcCtrl.setRespType(RespType.SCOPE);
    							break;
    						}
    					}
    				}
    			}
			} 
    		catch (Exception e) 
			{
				e.printStackTrace();
			}
    	}
    	else
    	{
			for(IRCCtrl rcCtrl : rcCtrls)
				rcCtrl.setFuncid(-1);
    	}
    	
    	// The layout file is deleted after both success and failure.
    	File layoutFile = new File(getLayoutFilePath());
    	if(layoutFile.exists())
    		layoutFile.delete();
    }
    
	private void initRcView(boolean ret, String page_content)
	{
		// Success with no content loads the bundled empty page; failure with no content has
		// nothing to remove.
		if(ret && (page_content == null || page_content.isEmpty()))
		{
			rcView.loadUrl("file:///android_asset/empty.html");
		}
		else if(!ret && (page_content == null || page_content.isEmpty()))
		{
			// nothing to clean up
		}
		else
		{
			// Example: "/data/x/rc.zip" gives path "/data/x" and name "rc.zip".
			int last_splash = page_content.lastIndexOf('/');
			String path = page_content.substring(0, last_splash);
			String name = page_content.substring(last_splash+1);
			if(!ret)
			{
				// On failure the extracted layout tree and the zip are both removed.
				File layout = new File(path + "/layout");
				delete(layout);
				File zip = new File(path + "/" + name);
				if(zip.exists())
					zip.delete();
			}
			else
			{
				String page = "file://" + path;
				boolean extractFile;
				try
				{   
					extractFile = extractZipFile(path + "/", page_content);
					Thread.sleep(50);
					IniEditor ini_editor = new IniEditor(true);
					ini_editor.load(path +"/layout/struct.ini");
					String portrait = ini_editor.get("INFO", "PORTRAIT_DIR");
					String layout_file_name = ini_editor.get("INFO", "LAYOUT_NAME");
					page += "/layout/" + portrait + "/" + layout_file_name;
				}
				catch(Exception e) 
				{
					// An extraction or ini error shows the no-permission tip.
					extractFile = false;
					refresh(false);
					regulateUI(false, true);
				}
				if(extractFile && ret)
					rcView.loadUrl(page);
			}
		}
	}
	
    private void delete(File file)
    {
    	// Children are removed first, because a directory must be empty before File.delete can
    	// remove it.
    	if(file.isFile())
    	{
    		file.delete();
    	}
    	else if(file.isDirectory())
    	{
    		File[] childFiles = file.listFiles();
    		if(childFiles == null || childFiles.length == 0)
    		{
    			file.delete();
    			return;
    		}
    		for(File child : childFiles)
    			delete(child);
    		file.delete();
    	}
    }
    
	private boolean extractZipFile(String basicPath, String originalZipFile)
	{
		// Returns false if a directory cannot be created, which also stops processing, or if any
		// exception occurs. Entries are handled in archive order, so a file whose parent directory
		// does not exist yet fails to open and ends the whole extraction as false.
		boolean ret = true;
		// Closing the archive also closes the entry streams still open after an error.
		try(ZipFile zipFile = new ZipFile(new File(originalZipFile)))
		{
			Enumeration<?> zipEnum = zipFile.entries();
			while(zipEnum.hasMoreElements()) 
			{
				ZipEntry zipEntry = (ZipEntry) zipEnum.nextElement();
				String name = zipEntry.getName();
				// skip entries that would land outside basicPath
				File target = new File(basicPath + name);
				if(!target.getCanonicalPath().startsWith(new File(basicPath).getCanonicalPath() + File.separator))
					continue;
				if(!zipEntry.isDirectory())
				{ 
					InputStream is = zipFile.getInputStream(zipEntry);
					FileOutputStream fos = new FileOutputStream(basicPath + name); 						
					byte[] buffer = new byte[4096];
					while(true)
					{
						// read returns -1 at end of stream; stopping on any count up to 0 ends the
						// copy.
						int count = is.read(buffer);
						if(count <= 0)
							break;
						fos.write(buffer, 0, count);
					}
					fos.close();
					is.close();
				}
				else 
				{
					File dir = new File(basicPath + name);
					if(!dir.exists())
					{
						if(!dir.mkdirs())
						{
							ret = false;
							break;
						}
					}
				}					
			}
		}
		catch(Exception e)
		{
			ret = false;
		}
		return ret;
	}
	
	/**
	 * These interface operations do nothing on this screen.
	 */
	@Override
	public void download() {}

	@Override
	public void find(View v) {}

	@Override
	public void delete() {}
	
	@Override
	public void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg) {}

	@Override
	public void onNetDisconnected() 
	{
		stateChanged(0);
	}

	@Override
	public void onPermissionChanged(int permission) 
	{
		// Only a permission mask without the REMOTE_CONTROL bit causes a change; a mask that still
		// has the bit is ignored.
		boolean right = (PERMISSION.REMOTE_CONTROL.value()&permission)!=0;
		if(!right)
			stateChanged(1);
	}

	// type 0: network disconnected, otherwise: no permission
	private void stateChanged(int type)
	{
		// CUR_VERSION is kept here so the cleanup below takes the right branch; the next
		// registration overwrites it.
		refresh(false);
		relRCRef();
		if(CUR_VERSION == WEBVIEW_TYPE)
			initRcView(false, null);
		else if(CUR_VERSION == CTRL_TYPE)
			initFuncid(false);
		regulateUI(false, type != 0);
		isReg = false;
	}
	
	class RCReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent.getAction().equals("shakehand_finished"))
			{
				// A successful handshake restarts registration, unless one is already pending; a
				// failed one is handled like a lost network.
				boolean ret = intent.getBooleanExtra("shakehand_result", false);
				if(ret)
					startTask();
				else
					stateChanged(0);
			}
		}
	}
	
	public class RCEntity
	{
		@JavascriptInterface
		public void setButtonCmd(final String funcid)
		{
			// Bridge calls arrive on a WebView thread, so each command is posted to mHandler's
			// thread. A funcid that is not a number is dropped silently.
			mHandler.post(new Runnable()
			{
				public void run() 
				{
					try
					{
						int n_funcid = Integer.parseInt(funcid);
						RemoteControl.setButtonCmd(n_funcid);
					}
					catch(Exception e) {}
				}
			});
		}
		
		@JavascriptInterface
		public void setSwitchCmd(final String funcid, final String on)
		{
			mHandler.post(new Runnable()
			{
				public void run() 
				{
					try
					{
						int n_funcid = Integer.parseInt(funcid);
						// Only the exact string "true" turns the switch on.
						RemoteControl.setSwitchCmd(n_funcid, on.equals("true"));
					}
					catch(Exception e) {}
				}
			});	
		}
		
		@JavascriptInterface
		public void setSliderCmd(final String type, final String funcid, final String param)
		{
			mHandler.post(new Runnable()
			{
				public void run() 
				{
					try
					{
					    // Commands within 330 ms of the last accepted one are dropped. For
					    // "slider" the param is a boolean string, for "slider_ex" an integer; any
					    // other type still updates the timestamp.
					    if(isFastClick() == true)
					    	return;
					    lastClickTime = System.currentTimeMillis();
						int n_funcid = Integer.parseInt(funcid);
						if(type.equals("slider"))
							RemoteControl.setSliderCmd(n_funcid, param.equals("true"));
						else if(type.equals("slider_ex"))
							RemoteControl.setSliderCmdEx(n_funcid, Integer.parseInt(param));
					}
					catch(Exception e) {}
				}
			});	
		}
    }

	public class RCChromeClient extends WebChromeClient 
	{
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) 
		{
			// Page console output goes to logcat under the tag RC.
			Log.d("RC", "js " + consoleMessage.message() + " at " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
			return super.onConsoleMessage(consoleMessage);
		}		
	}
	
	public class RCWebViewClient extends WebViewClient 
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			// Runs for every loaded page, including the empty one: it sets the height, shows the
			// view and then calls the native refresh with true.
			initContentHeight();
			regulateUI(true, true);
			refresh(true);
			super.onPageFinished(view, url);
		}
	}
	
	
    /**
     * Native methods; getLayoutFilePath supplies the XML path that initFuncid parses and then
     * deletes.
     */
    private native boolean initRCRef();
    private native boolean relRCRef();
    private native String getLayoutFilePath();
    private native void refresh(boolean ready);
    
	}
