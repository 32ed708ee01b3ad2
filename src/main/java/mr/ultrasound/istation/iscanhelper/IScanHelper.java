/*
 * Shows remotely loaded exam modes as radio tabs, a tree of sections for the checked mode, and a
 * detail pane with thumbnails and text for a tapped leaf. AsyncRetrievedTask loads the mode list
 * through native calls, and regulateUI builds the tabs from it; choosing a tab rebuilds tree_list
 * through updateTreeNodes, and tapping a leaf runs AsyncRetrievedTask_c, which posts images to
 * mHandler and fills sectionPath. The flags isRetrieving, isRetrieving_c and isInitialized decide
 * when each task may start. Network loss, permission loss and a failed handshake all end in
 * stateChanged, which stops both tasks and drops the native data.
 */
package mr.ultrasound.istation.iscanhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.istation.R;
import mr.ultrasound.istation.main.CmdInterface;
import mr.ultrasound.istation.main.Groups;
import mr.ultrasound.istation.main.ServerMng;
import mr.ultrasound.istation.tool.MyBaseActivity;
import mr.ultrasound.istation.tool.MyThumbnailUtils;
import mr.ultrasound.istation.tool.MyToast;

public class IScanHelper extends MyBaseActivity implements CmdInterface {
    private final static String TAG = "IScanHelper";
    /**
     * Message code the section task uses to hand the collected bitmaps and text to mHandler on the
     * main thread.
     */
    private final static int Update_Img = 50;
    private LinearLayout empty_shell;
    private ProgressBar progressBar;
    private TextView tip;
    private Button refresh;
    private LinearLayout page_shell;
    private RadioGroup exam_list;

    private LinearLayout list_item_id;
    private TextView list_item_name;
    private FrameLayout tree_list_item;
    private TreeListView tree_list;

    /**
     * Set while the exam-mode task runs; startTask checks it so a second list load is not started
     * meanwhile.
     */
    private boolean isRetrieving = false;
    private AsyncRetrievedTask retrievingTask = null;
    /**
     * curId of the leaf whose section was last requested; a tap on the same leaf shows the detail
     * pane without fetching again, and changing exam mode resets it to empty.
     */
    private String last_node = "";

    private LinearLayout empty_shell_c;
    private ProgressBar progressBar_c;
    private TextView tip_c;
    private LinearLayout page_shell_c;
    /**
     * Set while the section task runs; cancelTask_c clears it at once so a replacement fetch can
     * start.
     */
    private boolean isRetrieving_c = false;
    private AsyncRetrievedTask_c retrievingTask_c = null;
    private ScrollView scroll4forth;
    private ImageView first;
    private ImageView second;
    private ImageView third;
    private TextView fourth;

    //protocol data.
    private List<ExamMode> examModeList = new ArrayList<>();

    //section dir
    private List<Section> sectionPath = new ArrayList<>();

    //states;
    private int width = -1, height = -1;
    /**
     * Static, so the computed thumbnail size is shared by every instance until stateChanged or
     * onDestroy resets it and startTask_c computes it again.
     */
    private static boolean img_frame = false;
    /**
     * Becomes true once initProtocolData succeeds; while true, startTask does nothing, and only
     * stateChanged and onDestroy set it back to false.
     */
    private boolean isInitialized = false;
    /**
     * Index of the checked exam mode; -1 means none, and displayExamModeList ignores negative
     * values.
     */
    private int defaultExamMode = -1;
    private HelperReceiver helperReceiver = null;

    //whether app has loaded remote data.
    private boolean isLoaded = false;

    /**
     * Runs on the main thread, so the section task's worker thread can set the ImageViews and text
     * through it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int id = msg.what;
            switch (id) {
                case Update_Img: {
                    UpdateData data = (UpdateData)msg.obj;
                    // Nothing is shown unless at least three images came back; they are placed in
                    // reverse order (index 2 in first, 0 in third), and any beyond the third are
                    // not shown.
                    if(data.imgs.size() >= 3) {
                        for(int i = 0; i < data.imgs.size(); i++)
                        {
                            if(i == 2) {
                                first.setImageBitmap(data.imgs.get(i));
                            } else if(i == 1) {
                                second.setImageBitmap(data.imgs.get(i));
                            } else if(i == 0) {
                                third.setImageBitmap(data.imgs.get(i));
                            }
                        }
                        String text;
                        // The comment, when present, is put straight in front of the text with no
                        // separator; e.g. comment "A" and text "B" give "AB".
                        if(!data.comment.isEmpty()) {
                            text = data.comment + data.text;
                        } else {
                            text = data.text;
                        }
                        fourth.setText(text);
                    }
                }
                default:
                    break;
            }
        }
    };

    /**
     * Carrier built on the worker thread and read by mHandler; the section task starts text and
     * comment as empty strings.
     */
    class UpdateData {
        List<Bitmap> imgs;
        String text;
        String comment;
    }

    /**
     * Views must be found before listeners and the receiver are set up, and the first load starts
     * last because its onPreExecute touches those views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iscanhelper);
        findViews();
        addListeners();
        init();
        startTask();
    }

    private void findViews() {
        empty_shell = (LinearLayout)findViewById(R.id.empty_shell);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        tip = (TextView)findViewById(R.id.tip);
        refresh = (Button)findViewById(R.id.refresh);
        page_shell = (LinearLayout)findViewById(R.id.page_shell);
        exam_list = (RadioGroup)findViewById(R.id.exam_list);
        exam_list.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Groups.height));

        tree_list = (TreeListView)findViewById(R.id.tree_list);
        tree_list_item = (FrameLayout)findViewById(R.id.tree_list_item);
        list_item_id = (LinearLayout)findViewById(R.id.list_item_id);
        list_item_name = (TextView)findViewById(R.id.list_item_name);

        //section
        empty_shell_c = (LinearLayout)findViewById(R.id.empty_shell_c);
        progressBar_c = (ProgressBar)findViewById(R.id.progressBar_c);
        tip_c = (TextView)findViewById(R.id.tip_c);
        page_shell_c = (LinearLayout)findViewById(R.id.page_shell_c);

        first = (ImageView)findViewById(R.id.first);
        second = (ImageView)findViewById(R.id.second);
        third = (ImageView)findViewById(R.id.third);
        fourth = (TextView)findViewById(R.id.fourth);
        scroll4forth = (ScrollView)findViewById(R.id.scroll4forth);
    }

    private void addListeners() {
        tree_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ((TreeAdapter)parent.getAdapter()).ExpandOrCollapse(position);
                Node node = ((TreeAdapter.ViewItem)view.getTag()).getNode();

                Log.d(TAG, "IScanHelper node.parentId:" + node.getParentId() + ", node.curId:" +
                            node.getCurId() + ", node.value:" + node.getValue());
                // Only leaves open the detail pane; a branch row just expands or collapses.
                if(node.isLeaf()) {
                    switchContent(2);
                    // A repeat tap on the leaf already shown skips the fetch and keeps the current
                    // images.
                    if(!last_node.equals(node.getCurId())) {
                        list_item_name.setText(node.getValue());
                        last_node = node.getCurId();
                        //retrieve image
                        startTask_c(node.getCurId());
                    }
                }
            }
        });
        // Tapping the detail header goes back to the tree.
        list_item_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchContent(1);
            }
        });

        // Refresh only starts a load when startTask's guards allow it, i.e. after a failure or
        // reset has left isInitialized false.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTask();
            }
        });
    }

    private void init() {
        // Registered once per activity; onDestroy unregisters it.
        if(helperReceiver == null) {
            IntentFilter filter = new IntentFilter("shakehand_finished");
            helperReceiver = new HelperReceiver();
            registerReceiver(helperReceiver, filter);
        }
    }

    /**
     * 1 shows the tree, 2 the leaf detail pane; any other value leaves both as they are.
     */
    private void switchContent(int type) {
        if(type == 1) {
            tree_list.setVisibility(View.VISIBLE);
            tree_list_item.setVisibility(View.GONE);
        } else if(type == 2) {
            tree_list_item.setVisibility(View.VISIBLE);
            tree_list.setVisibility(View.GONE);
        }
    }

    private void startTask_c(String section_key) {
        // For the same key a running fetch is left alone and a wait tip is shown; for another key
        // the old fetch is cancelled and its directory data cleared first.
        if(isRetrieving_c) {
            if(section_key == retrievingTask_c.section_key) {
                MyToast.Toast(IScanHelper.this, R.string.waiting_tip);
                return;
            } else {
                cancelTask_c();
                clearDir();
            }
        }

        // The frame size is computed only on the first fetch after img_frame was reset, using the
        // header's bottom edge.
        if(!img_frame) {
            int bottom = list_item_name.getBottom();
            DisplayMetrics dm = new DisplayMetrics();
            //屏幕宽度（像素）,得到图片前一次性得到，提高效率
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int img_space_width = (int)getResources().getDimension(R.dimen.img_space_width);
            // Two thumbnails per row and column with three gaps; e.g. widthPixels 1080 and gap 10
            // give (1080-30)/2 = 525, and heightPixels 1920 with bottom 200 give (1920-200-30)/2 =
            // 845.
            width = (dm.widthPixels - img_space_width * 3) / 2;
            height = (dm.heightPixels - bottom - img_space_width * 3) / 2;
            img_frame = true;
        }
        // cancelTask_c above has already cleared isRetrieving_c, so this also passes after
        // switching to a new key.
        if(!isRetrieving_c) {
            Log.d(TAG, "startTask_c");
            retrievingTask_c = new AsyncRetrievedTask_c();
            retrievingTask_c.setInfo(IScanHelper.this, section_key, width, height);
            retrievingTask_c.execute();
        }
    }

    /**
     * isRetrieving_c is cleared here rather than waiting for onCancelled, so startTask_c can start
     * the next fetch straight away; a finished task is left as it is.
     */
    private void cancelTask_c() {
        if(retrievingTask_c != null) {
            AsyncTask.Status status = retrievingTask_c.getStatus();
            if(status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                retrievingTask_c.cancel(true);
            }
        }
        isRetrieving_c =	false;
    }

    /**
     * Both guards keep a load from starting while one runs or after one has succeeded; the tab
     * list is cleared before the task starts.
     */
    private void startTask() {
        if(!isInitialized && !isRetrieving) {
            Log.d(TAG, "startTask");
            clear();
            retrievingTask = new AsyncRetrievedTask();
            retrievingTask.execute();
        }
    }

    /**
     * Unlike cancelTask_c, this leaves isRetrieving set; the task's onCancelled clears it.
     */
    private void cancelTask() {
        if(retrievingTask != null) {
            AsyncTask.Status status = retrievingTask.getStatus();
            if(status == AsyncTask.Status.RUNNING || status == AsyncTask.Status.PENDING) {
                retrievingTask.cancel(true);
            }
        }
    }

    /**
     * Copies the native node array into a list and hands it to tree_list, which rebuilds the tree
     * and its adapter.
     */
    private void updateTreeNodes(int index) {
        List<NodeResource> res = new ArrayList<NodeResource>();
        NodeResource[] res_nodes = getExamModeNodes(index);
        for(NodeResource res_node : res_nodes) {
            res.add(res_node);
        }
        tree_list.updateTreeNodes(res);
    }

    class AsyncRetrievedTask  extends AsyncTask<Void, Void, Void> {
        // Fetched on the worker thread; examModeList is filled from it in onPostExecute, on the
        // main thread, where stateChanged clears it.
        ExamMode[] examModes = new ExamMode[0];
        @Override
        protected void onPreExecute() {
            // The flag is set on the main thread before the worker runs, and the spinner pane
            // replaces the page.
            isRetrieving = true;
            clear();
            prepareUI();
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            // Server connection data is set up only once; on failure examModes stays empty, so
            // onPostExecute shows no_data with the refresh button.
            if(!isInitialized) {
                isInitialized = initProtocolData(ServerMng.getIp());
                if(!isInitialized) {
                    Log.d(TAG, TAG + " initProtocolData failed");
                    return null;
                } else {
                    Log.d(TAG, TAG + " initProtocolData successfully");
                }
            }
            defaultExamMode = getDefaultExamMode();
            examModes = getExamModes();

            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            Log.d(TAG, "onCancelled");
            // Drops any partly shown tabs and frees the flag so a later startTask can run.
            clear();
            isRetrieving =	false;
            super.onCancelled(result);
        }
        @Override
        protected void onPostExecute(Void result) {
            for(ExamMode examMode : examModes) {
                examModeList.add(examMode);
            }
            // regulateUI picks the no_data pane or builds the tabs from the filled list.
            regulateUI();
            isRetrieving =	false;
            super.onPostExecute(result);
        }
    }

    /**
     * Common error path: type 0 shows the no_net tip and any other type no_prmssn, with refresh.
     * It then stops both tasks, drops loaded data, frees the native provider and clears
     * isInitialized so refresh or a later handshake can reload.
     */
    private synchronized void stateChanged(int type) {
        page_shell.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        empty_shell.setVisibility(View.VISIBLE);
        tip.setText(type == 0 ? R.string.no_net : R.string.no_prmssn);
        refresh.setVisibility(View.VISIBLE);
        // Forces the thumbnail size to be computed again on the next section fetch.
        img_frame = false;
        cancelTask_c();
        clearDir();
        cancelTask();
        clear();
        freeDataProvider();
        isInitialized = false;
    }
    private void prepareUI() {
        page_shell.setVisibility(View.GONE);
        refresh.setVisibility(View.GONE);
        empty_shell.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        tip.setText(R.string.waiting);
    }
    /**
     * displayExamModeList is called in both branches, but it only acts when defaultExamMode is not
     * negative.
     */
    private void regulateUI() {
        if(examModeList == null || examModeList.size() <= 0) {
            page_shell.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            tip.setText(R.string.no_data);
            refresh.setVisibility(View.VISIBLE);
        } else {
            createExamModeCtrl();
            page_shell.setVisibility(View.VISIBLE);
            empty_shell.setVisibility(View.GONE);
        }
        displayExamModeList(defaultExamMode);
    }

    /**
     * Tabs keep a 55:29 width to height ratio; e.g. Groups.height 58 gives 58*55/29.0 = 110
     * pixels.
     */
    private void createExamModeCtrl() {
        LayoutInflater inflater = LayoutInflater.from(this);
        int sub_title_item_width = (int)(Groups.height * 55/29.0);
        for(ExamMode exam : examModeList) {
            View view = inflater.inflate(R.layout.tab2_teaching_btn, null);
            RadioButton tv = (RadioButton)view.findViewById(R.id.exam_mode);
            tv.setText(exam.name);
            // The button id is the exam index, so checkedId in the listener below is the exam
            // index itself.
            tv.setId(exam.index);
            tv.setLayoutParams(new LinearLayout.LayoutParams(sub_title_item_width, Groups.height));
            // Checked before the listener is attached, so the default selection does not trigger a
            // reload.
            if(defaultExamMode == exam.index) {
                tv.setChecked(true);
            }
            ((FrameLayout)view).removeView(tv);
            exam_list.addView(tv);
        }
        exam_list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Switching mode forgets the last leaf, stops any section fetch, returns to the
                // tree and rebuilds it for the new mode.
                if(checkedId != defaultExamMode) {
                    last_node = "";
                    cancelTask_c();
                    defaultExamMode = checkedId;
                    switchContent(1);
                    displayExamModeList(defaultExamMode);
                }
            }
        });
    }

    /**
     * Empties the section pane (regulateUI_c then shows no_data) before loading the tree of the
     * given mode.
     */
    private void displayExamModeList(int index) {
        if(index >= 0)
        {
            sectionPath.clear();
            regulateUI_c();
            updateTreeNodes(index);
        }
    }

    /**
     * Resets the selection to -1 and removes the tab buttons and the loaded list; exam_list is
     * checked for null before use.
     */
    private void clear() {
        defaultExamMode = -1;
        if(exam_list != null) {
            exam_list.removeAllViews();
        }
        examModeList.clear();
    }

    /**
     * A true handshake result starts the list load; false, or a missing extra, goes to the no_net
     * state.
     */
    class HelperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("shakehand_finished")) {
                boolean ret = intent.getBooleanExtra("shakehand_result", false);
                if(ret) {
                    startTask();
                    isLoaded = true;
                } else {
                    stateChanged(0);
                }
            }
        }

    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered first so no broadcast can start a load during teardown;
        // then both tasks are stopped, data cleared and the native provider freed, as in
        // stateChanged but without touching the views.
        super.onDestroy();
        img_frame = false;

        Log.d(TAG, "onDestroy");
        unregisterReceiver(helperReceiver);
        cancelTask_c();
        clearDir();

        cancelTask();
        clear();
        freeDataProvider();
        isInitialized = false;
    }

    /**
     * Shows the spinner in the section pane while a fetch runs.
     */
    private void prepareUI_c() {
        page_shell_c.setVisibility(View.GONE);
        empty_shell_c.setVisibility(View.VISIBLE);
        progressBar_c.setVisibility(View.VISIBLE);
        tip_c.setText(R.string.waiting);
    }

    private void regulateUI_c() {
        if(sectionPath == null || sectionPath.size() <= 0) {
            page_shell_c.setVisibility(View.GONE);
            empty_shell_c.setVisibility(View.VISIBLE);
            progressBar_c.setVisibility(View.GONE);
            tip_c.setText(R.string.no_data);
        } else {
            page_shell_c.setVisibility(View.VISIBLE);
            empty_shell_c.setVisibility(View.GONE);
            // The scroll is posted so it runs after the newly shown page is laid out, keeping the
            // text at its top.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    scroll4forth.fullScroll(View.FOCUS_UP);//保持在滚动顶部
                }
            });
        }
    }

    /**
     * Left empty; these interface callbacks do nothing on this screen.
     */
    @Override
    public void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg) {

    }

    @Override
    public void find(View v) {

    }

    @Override
    public void delete() {

    }

    @Override
    public void download() {

    }

    @Override
    public void onNetDisconnected() {
        stateChanged(0);
    }

    @Override
    public void onPermissionChanged(int permission) {
        // Bit test on the permission mask; the screen keeps its data only while the
        // REMOTE_SCANHELPER bit is set, otherwise stateChanged(1) shows no_prmssn.
        boolean ret = (PERMISSION.REMOTE_SCANHELPER.value() & permission) != 0;
        if(!ret) {
            stateChanged(1);
        }
    }

    /**
     * Fetches one leaf's section list off the main thread; setInfo must be called before execute,
     * since doInBackground reads the context, key and frame size it stores.
     */
    class AsyncRetrievedTask_c  extends AsyncTask<Void, Void, Void> {
        Context context;
        String section_key = null;
        int width = 0, height = 0;
        Section[] paths = new Section[0];
        public void setInfo(Context context, String section_key, int width, int height) {
            this.context = context;
            this.section_key = section_key;
            this.width = width;
            this.height = height;
        }
        @Override
        protected void onPreExecute() {
            // Old section data, both in sectionPath and in the native directory, is dropped before
            // the spinner is shown.
            isRetrieving_c = true;
            sectionPath.clear();
            clearDir();
            prepareUI_c();
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            Section[] paths = getSectionDirData(section_key);
            // More than five entries are rejected as a whole. Nothing is posted and sectionPath
            // stays empty, so onPostExecute shows no_data. sectionPath itself is filled only on
            // the main thread, in onPostExecute.
            if(paths != null && paths.length <= 5) {
                this.paths = paths;
                UpdateData data = new UpdateData();
                data.imgs = new ArrayList<>();
                data.text = "";
                data.comment = "";
                for(Section section : paths) {
                    // Type 0 is an image path made into a thumbnail, 1 sets the text and 2 the
                    // comment; a later entry of type 1 or 2 replaces an earlier one, and other
                    // types are skipped.
                    if(section.type == 0) {
                        Bitmap thumb = null;
                        try {
                            thumb = MyThumbnailUtils.getThumbnail(context, MyThumbnailUtils.MyThumbnail_Frame, section.path, width, height, false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Falls back to the bundled placeholder drawable when the frame thumbnail
                        // cannot be made, so each type-0 entry adds one bitmap.
                        if(thumb == null) {
                            thumb = MyThumbnailUtils.getThumbnail(context, R.drawable.thumbnail, width,
                                    height);
                        }
                        data.imgs.add(thumb);
                    } else if(section.type == 1) {
                        data.text = section.path;
                    } else if(section.type == 2) {
                        data.comment = section.path;
                    }
                }
                // Images are set through mHandler on the main thread, since the ImageViews cannot
                // be touched from this worker.
                Message msg = mHandler.obtainMessage();
                msg.what = Update_Img;
                msg.obj = data;
                mHandler.sendMessage(msg);
            }
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            Log.d(TAG, "onCancelled");
            // Drops the partial section data and frees the flag so another leaf can be fetched.
            sectionPath.clear();
            clearDir();
            isRetrieving_c =	false;
            super.onCancelled(result);
        }
        @Override
        protected void onPostExecute(Void result) {
            for(Section path : paths) {
                sectionPath.add(path);
            }
            regulateUI_c();
            isRetrieving_c =	false;
            super.onPostExecute(result);
        }
    }

    /**
     * Native calls; the load task calls initProtocolData before the getters, and freeDataProvider
     * is always followed by isInitialized = false so the next load initializes again.
     */
    private native int getDefaultExamMode();
    private native boolean initProtocolData(String ip);
    private native void freeDataProvider();

    /**
     * Clears the native section directory data; called when a section fetch starts, is replaced or
     * is cancelled.
     */
    private native void clearDir();

    private native Section[] getSectionDirData(String key);

    private native ExamMode[] getExamModes();

    private native NodeResource[] getExamModeNodes(int index);
}
