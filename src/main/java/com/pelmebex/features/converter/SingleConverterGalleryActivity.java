/*
 * Lists the device's videos for single conversion and lets the user sort them, search them or pick
 * one from another app. onCreate builds the adapter over an empty list. A worker thread then loads
 * and sorts the videos and posts message 1, while messages 2 and 3 defer toolbar and menu setup to
 * the main-thread mHandler. Sorting and searching both change videoList in place and then notify
 * the adapter, so after message 1 the field and the adapter's videoList must be the same object. A
 * video chosen through the system picker is resolved to a path and duration and handed to
 * SingleConverterActivity.
 */
package com.pelmebex.features.converter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.pelmebex.adapter.converter.SingleVideoGalleryGridAdapter;
import com.pelmebex.model.GridItem;
import com.pelmebex.model.comparator.GridItemComparator;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.utils.RequestUtil;
import com.pelmebex.widget.SwipeLayoutManager;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Implements the query listener so initMenu can register the activity itself on the search view.
 */
public class SingleConverterGalleryActivity extends BaseActivity implements SearchView.OnQueryTextListener {
    private TextView titleTextView;
    private ImageView iconBack;
    private ListView videoListView;
    /**
     * A new popup is built each time the order icon opens it, and the reference is set to null
     * when a touch reaches its root view.
     */
    private PopupWindow popupwindow;
    /**
     * Message 1 replaces this list as a whole; otherwise it is changed in place, and the sort
     * handlers and onQueryTextChange work on whatever object it holds at that moment.
     */
    private ArrayList<GridItem> videoList = new ArrayList<>();
    private Toolbar mToolbar;
    private SingleVideoGalleryGridAdapter videoGridAdapter;
    private ImageView icFolderImageView;
    private ImageView icOrderImageView;
    /**
     * Set in onCreateOptionsMenu before message 3 is posted, so it is non-null by the time
     * initMenu reads it.
     */
    private Menu headerMenu;
    /**
     * Stays null until initMenu runs; message 1 checks for this because the video list can arrive
     * before the menu is built.
     */
    private SearchView mSearchView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_converter_gallery_activity);
        DeviceUtil.fullScreen(
                SingleConverterGalleryActivity.this);
        findView();
        initData();
        setClickListener();
        // Both threads only post to mHandler, so their UI work runs on the main thread after
        // onCreate returns, and the list may arrive before or after the menu.
        startListViewThread();
        startToolBarThread();
    }


    private void findView() {
        titleTextView = findViewById(R.id.title_textView);
        iconBack = findViewById(R.id.ic_icon_back);
        videoListView = findViewById(R.id.video_list_view);
        icFolderImageView = findViewById(R.id.ic_folder_imageView);
        icOrderImageView = findViewById(R.id.ic_order_imageView);
    }

    private void initData() {
        // The adapter starts over the still-empty videoList, and message 1 later swaps in the
        // loaded list.
        videoGridAdapter = new SingleVideoGalleryGridAdapter(this, videoList);
        videoListView.setAdapter(videoGridAdapter);
        titleTextView.setText(getString(R.string.label_single_convert));
    }

    private void startListViewThread() {
        Thread listViewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread and loads and sorts a list of its own. Message 1 hands
                // it to the field and the adapter on the main thread.
                ArrayList<GridItem> list = FileUtil.getVideoList(SingleConverterGalleryActivity.this, null, 0);
                Collections.sort(list, new GridItemComparator());
                Message message = mHandler.obtainMessage();
                message.what = 1;
                message.obj = list;
                mHandler.sendMessage(message);
            }
        });
        listViewThread.start();

    }

    private void startToolBarThread() {
        Thread toolbarThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This thread does no work of its own; message 2 makes initToolBar run on the main
                // thread, where view setup has to happen.
                Message message = mHandler.obtainMessage();
                message.what = 2;
                mHandler.sendMessage(message);
            }
        });
        toolbarThread.start();

    }


    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setTypeAndNormalize("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // OPENABLE limits the picker to items that can be opened as a stream.
        intent.addCategory("android.intent.category.OPENABLE");
        // Launching the Intent
        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_video)), RequestUtil.REQUEST_VIDEO_CONVERT_TO_AUDIO);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Cancelled picks and other request codes are ignored without any feedback.
        if (resultCode == RESULT_OK && requestCode == RequestUtil.REQUEST_VIDEO_CONVERT_TO_AUDIO) {
            Uri uri = returnedIntent.getData();
            if (uri != null) {
                // The content Uri is converted to a file path, and FileUtil's video item for that
                // path supplies the duration passed along with it.
                String videoPath = FileUtil.getAbsolutePath(this, uri);
                int duration = FileUtil.getVideoItem(this, videoPath).getDuration();
                startConvertActivity(videoPath, duration);

            } else {
                Toast.makeText(this, R.string.toast_cannot_retrieve_selected_file, Toast.LENGTH_SHORT).show();
            }

        }
    }

    private void initToolBar() {
        long startTime = System.currentTimeMillis();
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The title is shown in titleTextView instead, so the action bar's own title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        long endTime = System.currentTimeMillis();
        // Prints the elapsed milliseconds to standard output, for timing only.
        System.out.println("mToolbar init total cost time  : " + (endTime - startTime));

    }

    private void setClickListener() {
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

        icOrderImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon toggles the popup: a showing popup is dismissed, and otherwise a new
                // one is built and dropped 5 px below the icon.
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();

                } else {
                    initmPopupWindowView();
                    popupwindow.showAsDropDown(v, 0, 5);
                }
            }
        });


    }

    public void initmPopupWindowView() {
        // 获取自定义布局文件order_popup_item.xml的视图
        View customView = getLayoutInflater().inflate(R.layout.order_popup_item, null, false);
        // 创建PopupWindow实例,400,360分别是宽度和高度
        popupwindow = new PopupWindow(customView, 400, 360);
        popupwindow.setAnimationStyle(R.style.AnimationFade);
        customView.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch that reaches the root view closes the popup and drops the reference, so
                // the next icon tap builds a fresh one; returning false leaves the event
                // unconsumed.
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }

                return false;
            }


        });

        RelativeLayout orderByDateLayout = customView.findViewById(R.id.order_by_date_button);
        RelativeLayout orderBySizeLayout = customView.findViewById(R.id.order_by_size_button);
        RelativeLayout orderByDurationLayout = customView.findViewById(R.id.order_by_duration_button);
        // Each of the three options sorts videoList in place with a comparator keyed to date, size
        // or duration, refreshes the list and closes the popup; a later search reloads the list
        // without re-sorting it.
        orderByDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridItemComparator comparator = new GridItemComparator();
                comparator.setCompareKey(GridItemComparator.COMPARE_KEY_DATE);
                Collections.sort(videoList, comparator);
                videoGridAdapter.notifyDataSetChanged();
                popupwindow.dismiss();
            }
        });

        orderBySizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridItemComparator comparator = new GridItemComparator();
                comparator.setCompareKey(GridItemComparator.COMPARE_KEY_FILE_SIZE);
                Collections.sort(videoList, comparator);
                videoGridAdapter.notifyDataSetChanged();
                popupwindow.dismiss();
            }
        });

        orderByDurationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GridItemComparator comparator = new GridItemComparator();
                comparator.setCompareKey(GridItemComparator.COMPARE_KEY_DURATION);
                Collections.sort(videoList, comparator);
                videoGridAdapter.notifyDataSetChanged();
                popupwindow.dismiss();
            }
        });
    }


    private void startConvertActivity(String path, int duration) {
        Intent i = new Intent(this, SingleConverterActivity.class);
        i.putExtra("EXTRA_VIDEO_PATH", path);
        i.putExtra("VIDEO_TOTAL_DURATION", duration);
        startActivity(i);
    }


    /**
     * Created on the main thread during construction, so with no Looper argument it handles every
     * message there: 1 delivers the loaded list, 2 sets up the toolbar and 3 the menu.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The adapter was built in initData with the earlier empty list, so the loaded
                    // list has to be handed over before notifying; a query typed meanwhile is
                    // applied to it.
                    videoList = (ArrayList<GridItem>) msg.obj;
                    videoGridAdapter.videoList = videoList;
                    if (mSearchView != null && mSearchView.getQuery().length() > 0) {
                        onQueryTextChange(mSearchView.getQuery().toString());
                    }
                    videoGridAdapter.notifyDataSetChanged();
                    // The scroll listener is installed only once the loaded data is in place.
                    initListView();
                    break;
                case 2:
                    initToolBar();
                    break;
                case 3:
                    initMenu();
                    break;
                default:
                    break;
            }
        }
    };


    private void initListView() {
        videoListView.setOnScrollListener(new AbsListView.OnScrollListener() {


            //滚动状态改变时调用
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A finger-driven scroll closes whichever swipe row SwipeLayoutManager holds open,
                // while flings and idle states leave it alone.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    SwipeLayoutManager.getInstance().closeCurrentLayout();
                }
            }

            //滑动时调用
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Runs on the main thread on every keystroke: the shared list is emptied and refilled from
        // FileUtil.getVideoList for the typed text, without sorting, and a cleared query passes an
        // empty string where the initial load passed null.
        videoList.clear();
        videoList.addAll(FileUtil.getVideoList(this, newText, 0));
        videoGridAdapter.notifyDataSetChanged();
        // Returning false leaves suggestion handling to the SearchView.
        return false;
    }

    public void initMenu() {
        MenuInflater menuInflater = getMenuInflater();
        // Inflates into the menu saved by onCreateOptionsMenu rather than one passed in, which is
        // why message 3 is sent only after headerMenu is set.
        menuInflater.inflate(R.menu.select_options, headerMenu);
        MenuItem mSearch = headerMenu.findItem(R.id.menu_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearch);
        // The search item is visible only when CommonUtils reports the permission check as passed,
        // but the listener below is registered either way.
        if (CommonUtils.checkAndRequestPermissions(this, false)) {
            headerMenu.findItem(R.id.menu_search).setVisible(true);

        } else {
            headerMenu.findItem(R.id.menu_search).setVisible(false);
        }
        // Expanded but with focus cleared, so the search field is open without taking input at
        // start.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setIconified(false);
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept for initMenu, which message 3 runs after this method returns; returning
        // true lets the menu be shown.
        headerMenu = menu;
        long start = System.currentTimeMillis();
        Message message = mHandler.obtainMessage();
        message.what = 3;
        mHandler.sendMessage(message);
        long end = System.currentTimeMillis();
        System.out.println("onCreateOptionsMenu total waste time: " + (end - start));

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens on each change, so submitting does nothing more, and false
        // lets the SearchView handle the submit.
        return false;
    }


}
