/*
 * Lists the device's videos for trimming, lets the user search, sort or pick a file through the
 * system chooser, and then opens VideoTrimmerActivity with the file's path and duration. onCreate
 * starts a worker thread that loads and sorts the list and posts it to mHandler. The handler swaps
 * the list into the adapter on the main thread, and toolbar and menu setup also go through
 * mHandler as message codes 2 and 3. After the swap, videoList and the adapter share one list
 * object, so searches and sort buttons change it in place and then call notifyDataSetChanged.
 */
package com.pelmebex.features.trimmer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.adapter.converter.VideoTrimmerGridAdapter;
import com.pelmebex.model.GridItem;
import com.pelmebex.model.VideoItem;
import com.pelmebex.model.comparator.GridItemComparator;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.widget.SwipeLayoutManager;

import java.util.ArrayList;
import java.util.Collections;

public class VideoTrimmerGalleryActivity extends BaseActivity implements SearchView.OnQueryTextListener {
    /**
     * Request code for the chooser started in pickFromGallery; onActivityResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_VIDEO_TRIMMER = 0x01;
    private ImageView icFolderImageView;
    private ImageView icOrderImageView;
    /**
     * Set by onCreateOptionsMenu and read by initMenu, which runs later from the handler, so
     * initMenu can only work once the menu has been created.
     */
    private Menu headerMenu;
    private Toolbar mToolbar;
    /**
     * Null until initMenu runs, which is why the handler's list update checks it before reading
     * the query.
     */
    private SearchView mSearchView;
    private TextView titleTextView;
    private ImageView iconBack;
    private ListView videoListView;

    /**
     * Null until the order icon is first pressed, and set back to null when the popup content is
     * touched; every show builds a new instance.
     */
    private PopupWindow popupwindow;
    private VideoTrimmerGridAdapter videoGridAdapter;

    /**
     * Starts empty and is handed to the adapter in initData; the handler later replaces it with
     * the loaded list, and from then on this field and the adapter's list are the same object.
     */
    private ArrayList<GridItem> videoList = new ArrayList<>();

    /**
     * 异步加载文件方法
     */
    final Handler mHandler = new Handler(){
        // Runs on the looper the Handler was bound to when it was built, which is the main thread
        // because the activity is built there. Worker threads post here so that UI work stays on
        // that thread: code 1 carries the loaded list, 2 sets up the toolbar and 3 sets up the
        // search menu.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // The loader thread made a new list object; videoList and the adapter are
                // pointed at it before refreshing, and a query typed meanwhile is applied. Later
                // sorts and searches change this same list in place.
                case 1:
                    // 更新ui
                    videoList = (ArrayList<GridItem>) msg.obj;
                    videoGridAdapter.videoList = videoList;
                    if (mSearchView != null && mSearchView.getQuery().length() > 0) {
                        onQueryTextChange(mSearchView.getQuery().toString());
                    }
                    videoGridAdapter.notifyDataSetChanged();

                    // Attaches the scroll listener; this runs on every list delivery, and each
                    // call replaces the previous listener.
                    initListView();
                    break;
                case 2:
                    initToolBar();
                    break;
                // After initMenu, control falls into default, which only breaks.
                case 3:
                    initMenu();
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_trimmer_gallery_activity);
        DeviceUtil.fullScreen(this);
        // Views must be found before initData uses videoListView and titleTextView and before
        // setClickListener attaches to the icons.
        findView();
        initData();
        setClickListener();
        // Both threads only post messages, so the list and toolbar are set up after onCreate
        // returns, when the main thread handles those messages.
        startListViewThread();
        startToolBarThread();

    }

    /**
     * find view by id
     */
    private void findView() {
        titleTextView = findViewById(R.id.title_textView);
        iconBack = findViewById(R.id.ic_icon_back);
        videoListView = findViewById(R.id.video_list_view);
        icFolderImageView = findViewById(R.id.ic_folder_imageView);
        icOrderImageView = findViewById(R.id.ic_order_imageView);
    }

    private void initData() {
        // The adapter starts with the empty list; the handler later points the adapter's videoList
        // at the loaded one.
        videoGridAdapter = new VideoTrimmerGridAdapter(this, videoList);
        videoListView.setAdapter(videoGridAdapter);
        titleTextView.setText(getString(R.string.video_trimmer));
    }

    /**
     * The scan runs off the main thread, and only its result crosses to mHandler as message 1.
     */
    private void startListViewThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Passes null where a search passes the query text. The thread's own list is
                // sorted with the comparator's default key before being handed to the main thread.
                ArrayList<GridItem> list = FileUtil.getVideoList(VideoTrimmerGalleryActivity.this, null, 0);
                Collections.sort(list, new GridItemComparator());
                // obtainMessage takes a Message from the shared pool with its target already set
                // to mHandler.
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                msg.obj = list;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * The worker thread does no work itself; it posts message 2 so that initToolBar runs on the
     * main thread on a later pass of its loop.
     */
    private void startToolBarThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * This method is called when the gallery button is clicked.
     */
    private void pickFromGallery() {
        // ACTION_GET_CONTENT with the openable category offers only content that can be opened as
        // a stream; the pick comes back to onActivityResult under REQUEST_VIDEO_TRIMMER.
        Intent intent = new Intent();
        // setTypeAndNormalize lowercases the MIME type before storing it.
        intent.setTypeAndNormalize("video/*");    //getting all types of videos
        intent.setAction(Intent.ACTION_GET_CONTENT);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_video)), REQUEST_VIDEO_TRIMMER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_VIDEO_TRIMMER) {
                Uri selectedVideoUri = data.getData();
                if (selectedVideoUri != null) {
                    String selectedVideoPath = FileUtil.getAbsolutePath(this, selectedVideoUri);
                    VideoItem videoItem = FileUtil.getVideoItem(this, selectedVideoPath);
                    startTrimActivity(selectedVideoPath, videoItem.getDuration());
                } else {
                    Toast.makeText(this, R.string.toast_cannot_retrieve_selected_file, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * initial mToolbar and setSupportActionBar
     */
    private void initToolBar(){
        // The time this setup takes is measured and printed to standard output.
        long start = System.currentTimeMillis();
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // Hides the action bar's own title; the screen title is set on titleTextView in initData.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        long end = System.currentTimeMillis();
        System.out.println("mToolbar init total cost time  : " + (end - start));
    }

    private void setClickListener() {
        // The back icon closes this screen.
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        icFolderImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
            }
        });

        // The order icon toggles the sort popup: a tap while it shows dismisses it; otherwise a
        // fresh popup is built and dropped 5 pixels below the icon.
        icOrderImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    return;
                } else {
                    initmPopupWindowView();
                    // 显示窗口
                    popupwindow.showAsDropDown(v, 0, 5);
                }
            }
        });
    }

    /**
     * Inflates the sort popup and gives each of its three rows a click handler. Each handler sorts
     * videoList in place with a GridItemComparator keyed on date, file size or duration, refreshes
     * the adapter and dismisses the popup. Because the sort happens in place, the adapter sees the
     * new order without being handed a new list.
     */
    public void initmPopupWindowView() {

        // 获取自定义布局文件order_popup_item.xml的视图
        View customView = getLayoutInflater().inflate(R.layout.order_popup_item, null, false);
        // 创建PopupWindow实例,400,360分别是宽度和高度
        popupwindow = new PopupWindow(customView, 400, 360);
        // 设置动画效果
        popupwindow.setAnimationStyle(R.style.AnimationFade);

        // A touch on the popup content dismisses the popup and clears the field; returning false
        // leaves the event unconsumed for the view's own handling.
        customView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }
                return false;
            }
        });


        RelativeLayout orderByDateButton = customView.findViewById(R.id.order_by_date_button);
        RelativeLayout orderBySizeButton = customView.findViewById(R.id.order_by_size_button);
        RelativeLayout orderByDurationButton = customView.findViewById(R.id.order_by_duration_button);

        orderByDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridItemComparator gridItemComparator = new GridItemComparator();
                gridItemComparator.setCompareKey(GridItemComparator.COMPARE_KEY_DATE);
                Collections.sort(videoList, gridItemComparator);
                videoGridAdapter.notifyDataSetChanged();
                popupwindow.dismiss();
            }
        });

        orderBySizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridItemComparator gridItemComparator = new GridItemComparator();
                gridItemComparator.setCompareKey(GridItemComparator.COMPARE_KEY_FILE_SIZE);
                Collections.sort(videoList, gridItemComparator);
                videoGridAdapter.notifyDataSetChanged();
                popupwindow.dismiss();
            }
        });

        orderByDurationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridItemComparator gridItemComparator = new GridItemComparator();
                gridItemComparator.setCompareKey(GridItemComparator.COMPARE_KEY_DURATION);
                Collections.sort(videoList, gridItemComparator);
                videoGridAdapter.notifyDataSetChanged();
                popupwindow.dismiss();
            }
        });
    }

    /**
     * The extra names tie this screen to VideoTrimmerActivity, so a change to them here needs the
     * same change where they are read. duration is the value getDuration returned in
     * onActivityResult.
     */
    private void startTrimActivity(String selectedVideoPath, int duration) {
        Intent trimmerIntent = new Intent(this, VideoTrimmerActivity.class);
        trimmerIntent.putExtra("EXTRA_VIDEO_PATH", selectedVideoPath);
        trimmerIntent.putExtra("VIDEO_TOTAL_DURATION", duration);

        startActivity(trimmerIntent);
    }

    private void initListView() {
        // A drag that starts a scroll closes whichever swipe row SwipeLayoutManager has open, so
        // no row stays swiped open while the list moves.
        videoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    SwipeLayoutManager.getInstance().closeCurrentLayout();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        videoList.clear();
        videoList.addAll(FileUtil.getVideoList(this, newText, 0));
        videoGridAdapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Must run after onCreateOptionsMenu has stored headerMenu. The search item shows only when
     * the permission check passes. The view is kept expanded, focus is cleared so that it does not
     * grab input when shown, and this activity is set as its listener.
     */
    public void initMenu() {
        getMenuInflater().inflate(R.menu.select_options, headerMenu);
        MenuItem menuSearch = headerMenu.findItem(R.id.menu_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
        if (CommonUtils.checkAndRequestPermissions(this, false)) {
            headerMenu.findItem(R.id.menu_search).setVisible(true);
        } else {
            headerMenu.findItem(R.id.menu_search).setVisible(false);
        }
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setIconified(false);
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        headerMenu = menu;
        long start = System.currentTimeMillis();
        Message msg = mHandler.obtainMessage();
        msg.what = 3;
        mHandler.sendMessage(msg);
        long end = System.currentTimeMillis();
        System.out.println("onCreateOptionsMenu total waste time: " + (end - start));
        return true;
    }
}
