/*
 * Shows the device's audio files in a list that can be searched, re-sorted and updated in place
 * after a rename. onCreate binds the adapter to an empty list, then starts two threads that only
 * post messages to mHandler, so the loading, toolbar and menu setup all finish on the main thread
 * as messages 1, 2 and 3. Message 1 swaps in the loaded list, and from then on the activity and
 * adapter share one list object that search and sorting change in place. Rename broadcasts go to
 * updateView, which redraws only a row that is on screen.
 */
package com.pelmebex.features.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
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
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.adapter.audio.AudioManagerGridAdapter;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.model.comparator.MediaAudioInfoComparator;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.widget.SwipeLayoutManager;

import java.util.ArrayList;
import java.util.Collections;

public class AudioManagerActivity extends BaseActivity implements SearchView.OnQueryTextListener {
	private ArrayList<MediaAudioInfo> audioList = new ArrayList<MediaAudioInfo>();
	private ListView audioListView;
	private AudioManagerGridAdapter audioManagerGridAdapter = null;
	private Toolbar mToolbar;
	private SearchView mSearchView;
	private Menu headerMenu;
	private ImageView iconBack;
	private ImageView icOrderImageView;
	private TextView titleTextView;
	private ImageView icFolderImageView;
	/**
	 * Rebuilt by initmPopupWindowView each time the order icon opens it, and set to null when its
	 * content is touched.
	 */
	private PopupWindow popupwindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_manager_activity);
		DeviceUtil.fullScreen(this);
		findView();
		initData();
		setClickListener();
		// Runs after initData, so when message 1 arrives the adapter it repoints is never null.
		startListViewThread();
		startToolBarThread();
		
	    // Registered as not exported, so only this app's broadcasts arrive; onDestroy unregisters
	    // it, and the two calls must stay paired.
	    IntentFilter f = new IntentFilter("com.pelmebex.audio.manager_rename_msg");
        ContextCompat.registerReceiver(this, renameReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	private void findView(){
		audioListView = findViewById(R.id.audio_list_view);
		iconBack = findViewById(R.id.ic_icon_back);
		icOrderImageView = findViewById(R.id.ic_order_imageView);
		titleTextView = findViewById(R.id.title_textView);
		icFolderImageView = findViewById(R.id.ic_folder_imageView);
	}
	
	private void initData(){
		audioManagerGridAdapter = new AudioManagerGridAdapter(this,audioList);
		audioListView.setAdapter(audioManagerGridAdapter);
		titleTextView.setText(getString(R.string.audio_files));
		icFolderImageView.setVisibility(View.GONE);
	}
	
	private void setClickListener(){
		iconBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		icOrderImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works as a toggle: a tap while the popup shows only closes it, and any other tap
				// builds a new window.
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					return;
        		} 
				initmPopupWindowView();
				popupwindow.showAsDropDown(v, 0, 5);
			}
		});
	}
	
	public void initmPopupWindowView() {

        View customView = getLayoutInflater().inflate(R.layout.order_popup_item,
                null, false);
        // A fresh 400 by 360 window is made on each opening, so listeners are never stacked on an
        // old one.
        popupwindow = new PopupWindow(customView, 400,360);
        // 设置动画效果 [R.style.AnimationFade 是自定义的一个动画效果 ]
        popupwindow.setAnimationStyle(R.style.AnimationFade);
      
        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }
                // Returning false leaves the touch unconsumed after the popup is closed.
                return false;
            }
        });
        RelativeLayout orderDateButton  = customView.findViewById(R.id.order_by_date_button);
        RelativeLayout orderSizeButton =  customView.findViewById(R.id.order_by_size_button);
        RelativeLayout orderDurationButton =  customView.findViewById(R.id.order_by_duration_button);

        orderDateButton.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // The three order buttons differ only in the key they pass. Each sorts audioList
                // in place, which after message 1 is the adapter's list, so notifyDataSetChanged
                // alone redraws the new order.
                MediaAudioInfoComparator  comparator = new MediaAudioInfoComparator();
                comparator.setCompareKey(1);
                Collections.sort(audioList,  comparator);
                audioManagerGridAdapter.notifyDataSetChanged();
                popupwindow.dismiss();
			}
		});
        
        orderSizeButton.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                MediaAudioInfoComparator  comparator = new MediaAudioInfoComparator();
                comparator.setCompareKey(2);
                Collections.sort(audioList,  comparator);
                audioManagerGridAdapter.notifyDataSetChanged();
                popupwindow.dismiss();
			}
		});
        
        orderDurationButton.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                MediaAudioInfoComparator  comparator = new MediaAudioInfoComparator();
                comparator.setCompareKey(3);
                Collections.sort(audioList,  comparator);
                audioManagerGridAdapter.notifyDataSetChanged();
                popupwindow.dismiss();
			}
		});
    }
	
	private void startListViewThread(){
	    new Thread(new Runnable() {
	        @Override
	        public void run() {
				// This loads a list of its own; the field and the adapter keep the old one until
				// message 1 repoints them.
				ArrayList<MediaAudioInfo> list = FileUtil.getAudioListByContentUrl(AudioManagerActivity.this,null,0);
				// No key is set here, so the first display uses the comparator's default order.
				Collections.sort(list, new MediaAudioInfoComparator());
				// The message comes from the handler's pool, and sending it hands the list to the
				// main thread.
				Message msg = mHandler.obtainMessage();
				msg.what = 1;
				msg.obj = list;
				mHandler.sendMessage(msg);
	      }
	    }).start();
	}
	
	private void startToolBarThread(){
	    new Thread(new Runnable() {
	        @Override
	        public void run() {
				// The thread does no work itself; initToolBar still runs on the main thread, but
				// only after the current onCreate returns.
				Message msg = mHandler.obtainMessage();
				msg.what = 2;
				mHandler.sendMessage(msg);
	      }
	    }).start();
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds it, which is the main
	 * thread during activity construction. That is why all three cases may touch views. Messages
	 * 1, 2 and 3 may arrive in any order.
	 */
	final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 1:
					// Needed because the loader thread made a new list rather than filling the
					// existing one. A query typed meanwhile is applied to it.
					audioList = (ArrayList<MediaAudioInfo>) msg.obj;
					audioManagerGridAdapter.audioList = audioList;
					// mSearchView stays null until message 3 has run initMenu.
					if (mSearchView != null && mSearchView.getQuery().length() > 0) {
						onQueryTextChange(mSearchView.getQuery().toString());
					}
					audioManagerGridAdapter.notifyDataSetChanged();
					// The scroll listener is installed only once data is present.
					initListView();
					break;
				case 2:
					initToolBar();
					break;
				case 3:
					initMenu();
					break;
			}
		}
	};
	

	

	
	private void initToolBar(){
		long startTime = System.currentTimeMillis();
		  mToolbar = findViewById(R.id.toolbar);
		  setSupportActionBar(mToolbar);
		  // The title is hidden because titleTextView, filled in initData, shows it instead.
		  getSupportActionBar().setDisplayShowTitleEnabled(false);
		  long endTime = System.currentTimeMillis();
		  System.out.println("mToolbar init total cost time  : " + (endTime - startTime));
	}
	

	private void initListView(){
		audioListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Only a finger drag closes the open swipe row; a fling or idle scroll state
                    // leaves it open.
                    if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                    SwipeLayoutManager.getInstance().closeCurrentLayout();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
	}
	

	
    @Override
    protected void onDestroy() {
        unregisterReceiver(renameReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver renameReceiver = new BroadcastReceiver() {  
        @Override  
        public void onReceive(Context context, Intent intent) {  
               String newFilePath = intent.getStringExtra("newFilePath");
               // If the extra is missing, the index falls back to 0, so row 0 is the one updated.
               int itemIndex = intent.getIntExtra("itemIndex", 0);
               updateView(itemIndex,newFilePath);
        }  
    };
	
	@Override
	public boolean onQueryTextSubmit(String s) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		ApiUtils.sendAccessLog("16_0_0_0_11", this);
		// Clears and refills the same list object instead of replacing it, so the adapter's
		// reference stays valid. Each keystroke logs an access and runs a full content query on
		// the main thread.
		audioList.clear();
		audioList.addAll(FileUtil.getAudioListByContentUrl(this,newText,0));
		audioManagerGridAdapter.notifyDataSetChanged();
		return false;
	}
	
	public void initMenu(){
		// Depends on headerMenu, which onCreateOptionsMenu stores before it posts message 3.
		getMenuInflater().inflate(R.menu.select_options, headerMenu);
		  mSearchView = (SearchView) MenuItemCompat.getActionView(headerMenu.findItem(R.id.menu_search));
		  boolean hasStoragePermission=CommonUtils.checkAndRequestPermissions(AudioManagerActivity.this,false);
		  if (hasStoragePermission) {
			  // The search item is shown only when the permission check returns true.
			  headerMenu.findItem(R.id.menu_search).setVisible(true);
		  }else{
			  headerMenu.findItem(R.id.menu_search).setVisible(false);
		  }
		  mSearchView.setIconifiedByDefault(false);
		  mSearchView.setIconified(false);
		  // The view is expanded but starts without input focus. The listener is attached last, so
		  // the setup calls above do not trigger onQueryTextChange.
		  mSearchView.clearFocus();
		  mSearchView.setOnQueryTextListener(this);
	}

	
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Stores the menu and defers filling it to message 3. Returning true shows it.
    	headerMenu = menu;
    	long startTime = System.currentTimeMillis();
    	Message msg = mHandler.obtainMessage();
		msg.what = 3;
		mHandler.sendMessage(msg);
		long endTime = System.currentTimeMillis();
      System.out.println("onCreateOptionsMenu total waste time: " + (endTime - startTime));
      return true;
    }
    
    private void updateView(int itemIndex,String newFilePath) {
        // Only visible rows have child views. For example, with the first visible position at 10
        // and itemIndex 12, child 2 is the row to update.
        int firstVisiblePosition = audioListView.getFirstVisiblePosition();
        int lastVisiblePosition = audioListView.getLastVisiblePosition();

        // Rows that are off screen have no child view, so they are skipped here.
        if (itemIndex >= firstVisiblePosition && itemIndex <= lastVisiblePosition) {
            // 得到要更新的item的view
            View view = audioListView.getChildAt(itemIndex  - firstVisiblePosition);
            // 调用adapter更新界面
            audioManagerGridAdapter.updateView(view,itemIndex,newFilePath);
        }
    }
}
