/*
 * Lists the videos belonging to one app, named by the "target_app" extra, with search and
 * re-sorting. onCreate attaches the adapter to an empty list, then a worker thread loads and sorts
 * the real list and posts it as message 1. The main-thread handler swaps that list into the field
 * and the adapter. Toolbar setup (message 2) and menu setup (message 3) are posted to the same
 * handler as well. After the swap, search and sorting change that one list in place, and the
 * adapter is then redrawn.
 */
package com.pelmebex.features.home;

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

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.adapter.converter.VideoGridByAppAdapter;
import com.pelmebex.model.GridItem;
import com.pelmebex.model.comparator.GridItemComparator;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.widget.SwipeLayoutManager;

import java.util.ArrayList;
import java.util.Collections;

public class VideoGalleryByAppActivity extends BaseActivity
    implements SearchView.OnQueryTextListener {

  private ListView videoListView;
  private VideoGridByAppAdapter videoGridAdapter;
  private Toolbar mToolbar;
  private SearchView mSearchView;
  private ImageView iconBack;
  private ImageView icOrderImageView;
  private PopupWindow popupwindow;
  private Menu headerMenu;

  private String targetApp;

  /**
   * After message 1, this field and videoGridAdapter.videoList must point to the same object,
   * since searches and sorts mutate it in place.
   */
  private ArrayList<GridItem> videoList = new ArrayList<>();

  /**
   * 更新UI消息
   */
  final Handler mHandler = new Handler() {
    // The handler was built with the no-argument constructor during construction, so this runs on
    // the main looper whichever thread posted.
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      switch (msg.what) {
        case 1:
          // The background load made a new list. The adapter must be pointed at it before
          // notifying, or it keeps showing the old, empty one; a query typed meanwhile is applied.
          videoList = (ArrayList<GridItem>) msg.obj;
          videoGridAdapter.videoList = VideoGalleryByAppActivity.this.videoList;
          if (mSearchView != null && mSearchView.getQuery().length() > 0) {
              onQueryTextChange(mSearchView.getQuery().toString());
          }
          videoGridAdapter.notifyDataSetChanged();
          initListView();
          break;
        // Message 2 comes from startToolBarThread and message 3 from onCreateOptionsMenu; both
        // only move setup onto a later main-loop pass.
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

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.video_gallery_by_app_activity);

    iconBack = findViewById(R.id.ic_icon_back);
    videoListView = findViewById(R.id.video_list_view);
    icOrderImageView = findViewById(R.id.ic_order_imageView);

    videoGridAdapter = new VideoGridByAppAdapter(this, videoList);
    videoListView.setAdapter(videoGridAdapter);

    // The constant-first comparisons below make a missing (null) extra compare false instead of
    // throwing.
    targetApp = this.getIntent().getStringExtra("target_app");
    TextView appNameTextView = findViewById(R.id.target_app_name_textView);
    if("/IMO/".equalsIgnoreCase(targetApp)) {
      appNameTextView.setText("Imo");
    } else {
      appNameTextView.setText(targetApp);
    }

    setClickListener();

    // Started after the adapter is set, so the message 1 handler finds videoGridAdapter non-null.
    startListViewThread();

    startToolBarThread();
  }

  /**
   * "Others" selects the unknown-app query; any other name selects the per-app query. Both get
   * null where onQueryTextChange passes the search text, and the result is sorted with a default
   * GridItemComparator before posting.
   */
  private void startListViewThread() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        // The list is the thread's own until message 1 hands it over.
        ArrayList<GridItem> list;
        if("Others".equalsIgnoreCase(targetApp)) {
          list = FileUtil.getVideoListUnknownApp(VideoGalleryByAppActivity.this, null);
        } else {
          list = FileUtil.getVideoListByApp(VideoGalleryByAppActivity.this, targetApp, null);
        }
        Collections.sort(list, new GridItemComparator());

        /* send Message to mainThread */
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        msg.obj = list;
        mHandler.sendMessage(msg);
      }
    }).start();
  }

  /**
   * The worker only posts message 2, so initToolBar runs on the main thread after onCreate
   * returns.
   */
  private void startToolBarThread() {
    new Thread(new Runnable() {
      @Override
      public void run() {

        /* send Message to mainThread */
        Message msg = mHandler.obtainMessage();
        msg.what = 2;
        mHandler.sendMessage(msg);
      }
    }).start();
  }

  /**
   * 初始化工具栏
   */
  private void initToolBar() {
    long start = System.currentTimeMillis();
    mToolbar = findViewById(R.id.toolbar);
    // getSupportActionBar returns the toolbar installed here, so the call below must follow this
    // one.
    setSupportActionBar(mToolbar);

    // 不显示程序的标题
    getSupportActionBar().setDisplayShowTitleEnabled(false);

    long end = System.currentTimeMillis();

    System.out.println("mToolbar init total cost time  : " + (end-start));
  }


  private void setClickListener() {
    iconBack.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    // Acts as a toggle: a tap while the popup shows closes it. Otherwise a new popup is built and
    // dropped 5 pixels below the icon.
    icOrderImageView.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (popupwindow != null && popupwindow.isShowing()) {
          popupwindow.dismiss();
          return;
        } else {
          initmPopupWindowView();
          popupwindow.showAsDropDown(v, 0, 5);
        }
      }
    });
  }

  /**
   * Replaces popupwindow with a fresh popup each time. Each sort button sorts videoList in place
   * by its own key, redraws, and dismisses; a later search refills the list in the order FileUtil
   * returns.
   */
  public void initmPopupWindowView() {

    // 获取自定义布局文件order_popup_item.xml的视图
    View customView = getLayoutInflater().inflate(R.layout.order_popup_item, null, false);
    // 创建PopupWindow实例,400,360分别是宽度和高度
    popupwindow = new PopupWindow(customView, 400, 360);
    // 设置动画效果
    popupwindow.setAnimationStyle(R.style.AnimationFade);
    // 自定义view添加触摸事件
    customView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        // A touch on the popup's root closes it and clears the field, so the next icon tap builds
        // a new popup. Returning false leaves the event unconsumed.
        if (popupwindow != null && popupwindow.isShowing()) {
          popupwindow.dismiss();
          popupwindow = null;
        }
        return false;
      }
    });

    RelativeLayout date_lay = customView.findViewById(R.id.order_by_date_button);
    RelativeLayout size_lay = customView.findViewById(R.id.order_by_size_button);
    RelativeLayout duration_lay = customView.findViewById(R.id.order_by_duration_button);


    date_lay.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        GridItemComparator gridItemComparator = new GridItemComparator();
        gridItemComparator.setCompareKey(GridItemComparator.COMPARE_KEY_DATE);
        Collections.sort(videoList, gridItemComparator);

        videoGridAdapter.notifyDataSetChanged();
        popupwindow.dismiss();
      }
    });
    size_lay.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        GridItemComparator gridItemComparator = new GridItemComparator();
        gridItemComparator.setCompareKey(GridItemComparator.COMPARE_KEY_FILE_SIZE);
        Collections.sort(videoList, gridItemComparator);

        videoGridAdapter.notifyDataSetChanged();
        popupwindow.dismiss();
      }
    });
    duration_lay.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        GridItemComparator gridItemComparator = new GridItemComparator();
        gridItemComparator.setCompareKey(GridItemComparator.COMPARE_KEY_DURATION);
        Collections.sort(videoList, gridItemComparator);

        videoGridAdapter.notifyDataSetChanged();
        popupwindow.dismiss();
      }
    });
  }

  private void initListView() {
    // Attached when message 1 arrives. A finger drag closes any swiped-open row through the shared
    // SwipeLayoutManager; flings after release are not checked.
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
  public boolean onQueryTextSubmit(String query) {
    return false;
  }

  @Override
  protected void onDestroy() {
    // A sort popup still showing goes with the screen.
    if (popupwindow != null) {
      popupwindow.dismiss();
    }
    super.onDestroy();
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Runs on the main thread for every query change. It clears the shared list in place and
    // refills it from FileUtil with newText as the filter, using the same Others-or-app choice as
    // startListViewThread.
    videoList.clear();
    if("Others".equalsIgnoreCase(targetApp)) {
      videoList.addAll(FileUtil.getVideoListUnknownApp(VideoGalleryByAppActivity.this, newText));
    } else {
      videoList.addAll(FileUtil.getVideoListByApp(VideoGalleryByAppActivity.this, targetApp, newText));
    }

    videoGridAdapter.notifyDataSetChanged();
    return false;
  }



  /**
   * Runs from message 3, after onCreateOptionsMenu has stored headerMenu. The search item is
   * visible only when checkAndRequestPermissions returns true. The search view is expanded, left
   * unfocused, and reports each change to onQueryTextChange.
   */
  public void initMenu(){

    getMenuInflater().inflate(R.menu.select_options, headerMenu);
    MenuItem menuSearch = headerMenu.findItem(R.id.menu_search);

    mSearchView = (SearchView) MenuItemCompat.getActionView(menuSearch);

    if(CommonUtils.checkAndRequestPermissions(this, false)) {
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
    // Kept because inflation happens later in initMenu, after this method returns; returning true
    // lets the menu be shown.
    headerMenu = menu;

    long start = System.currentTimeMillis();

    /* send Message to mainThread */
    Message msg = mHandler.obtainMessage();
    msg.what = 3;
    mHandler.sendMessage(msg);

    long end = System.currentTimeMillis();

    System.out.println("onCreateOptionsMenu total waste time: " + (end-start));

    return true;
  }
}
