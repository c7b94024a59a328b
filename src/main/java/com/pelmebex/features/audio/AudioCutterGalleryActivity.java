/*
 * Lists the device's audio files for cutting, lets the user search and reorder them or pick a file
 * through the system chooser, and opens AudioCutterActivity with the chosen MediaAudioInfo.
 * onCreate builds the views and an adapter on an empty list, then starts two background threads.
 * Those threads only hand work back to mHandler, so the loaded list, the toolbar and the search
 * menu are all set up on the main thread. Once message 1 has arrived, audioList is also the
 * adapter's list, so the in-place search and sort below change what is shown.
 */
package com.pelmebex.features.audio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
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
import com.pelmebex.adapter.audio.AudioCutterGridAdapter;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.model.comparator.MediaAudioInfoComparator;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FileUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Also serves as the search box's query listener, registered in initMenu.
 */
public class AudioCutterGalleryActivity extends BaseActivity implements SearchView.OnQueryTextListener{
	/**
	 * 显示所有音频的 listview
	 */
	private ListView audioListView;
	
	/**
	 * 所有音频的集合
	 */
	private ArrayList<MediaAudioInfo> audioList = new ArrayList<>();
	
	private ImageView iconBack;
	private ImageView icFolderImageView;
	private ImageView icOrderImageView;
	
	private TextView titleTextView;
	private SearchView mSearchView;
	
	/**
	 * 列表的适配器
	 */
	private AudioCutterGridAdapter audioGridAdapter;
	/**
	 * Built anew by initmPopupWindowView each time the order icon opens it; a touch on its content
	 * dismisses it and sets this field back to null.
	 */
	private PopupWindow popupwindow;
	
	/**
	 * Stored by onCreateOptionsMenu and read by initMenu, which therefore has to run after that
	 * callback; message 3 arranges this.
	 */
	private Menu headerMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_cutter_gallery);
		DeviceUtil.fullScreen(this);
		findView();
		setClickListener();
		initData();
		startListViewThread();
		startToolBarThread();
	}

	private Toolbar mToolbar;

	/**
	 * Created on the main thread, so every case below runs there even when a worker thread sent
	 * the message. Case 1 carries the loaded list, case 2 sets up the toolbar and case 3 the
	 * search menu; other codes are ignored.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// The loading thread made a new list, so the field and the adapter still hold the
				// old empty one until they are reassigned here. Without this the list would stay
				// blank. A query typed meanwhile is applied to it.
				audioList = (ArrayList<MediaAudioInfo>) msg.obj;
				audioGridAdapter.audioList = audioList;
				if (mSearchView != null && mSearchView.getQuery().length() > 0) {
					onQueryTextChange(mSearchView.getQuery().toString());
				}
				audioGridAdapter.notifyDataSetChanged();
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
		};
	};

	/**
	 * 初始化View
	 */
	private void findView() {
		titleTextView = findViewById(R.id.title_textView);
		iconBack = findViewById(R.id.ic_icon_back);
		icFolderImageView = findViewById(R.id.ic_folder_imageView);
		icOrderImageView = findViewById(R.id.ic_order_imageView);
		audioListView = findViewById(R.id.audio_list_view);	
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The adapter starts with the empty field list; rows appear only when message 1 swaps in
		// the loaded one.
		audioGridAdapter = new AudioCutterGridAdapter(AudioCutterGalleryActivity.this, audioList);
		audioListView.setAdapter(audioGridAdapter);
		titleTextView.setText(this.getString(R.string.audio_cutter));
	}

	/**
	 * 为控件添加绑定事件
	 */
	private void setClickListener() {
		audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads from the adapter's own list, so the position matches the row shown even
				// after a search or sort has changed it.
				MediaAudioInfo info = audioGridAdapter.audioList.get(position);
				Intent i = new Intent(AudioCutterGalleryActivity.this, AudioCutterActivity.class);
				i.putExtra("mediaAudioInfo", info);
				startActivity(i);
			}
		});

		iconBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApiUtils.sendAccessLog("16_0_0_0_3", AudioCutterGalleryActivity.this);
				finish();
			}
		});

		icFolderImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApiUtils.sendAccessLog("16_0_0_0_2", AudioCutterGalleryActivity.this);
				pickFromGallery();
			}
		});

		icOrderImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApiUtils.sendAccessLog("16_0_0_0_1", AudioCutterGalleryActivity.this);
				// The icon toggles: a tap while the popup is showing closes it, otherwise a fresh
				// popup is built and shown 5 pixels below the icon.
				if(popupwindow != null && popupwindow.isShowing()){
					popupwindow.dismiss();
				}else {
					initmPopupWindowView();
					popupwindow.showAsDropDown(v, 0, 5);
				}
			}
		});
	}

	public void initmPopupWindowView() {
		View customView = getLayoutInflater().inflate(R.layout.order_popup_item, null, false);
		popupwindow = new PopupWindow(customView, 400, 360);
		popupwindow.setAnimationStyle(R.style.AnimationFade);
		customView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (popupwindow != null && popupwindow.isShowing()) {
					popupwindow.dismiss();
					popupwindow = null;
				}
				return false;
			}
		});

		// 设置按钮的点击事件
		RelativeLayout orderByDateLayout = customView.findViewById(R.id.order_by_date_button);
		RelativeLayout orderBySizeLayout = customView.findViewById(R.id.order_by_size_button);
		RelativeLayout orderByDurationLayout = customView.findViewById(R.id.order_by_duration_button);

		orderByDateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The three buttons differ only in the compare key given to the comparator. Each
				// sorts audioList in place, which is the adapter's list once loading is done, then
				// redraws and closes the popup. A search typed later refills the list in the order
				// the query returns, without re-sorting.
				MediaAudioInfoComparator comparator = new MediaAudioInfoComparator();
				comparator.setCompareKey(1);
				Collections.sort(audioList, comparator);
				audioGridAdapter.notifyDataSetChanged();
				popupwindow.dismiss();
			}
		});

		orderBySizeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaAudioInfoComparator comparator = new MediaAudioInfoComparator();
				comparator.setCompareKey(2);
				Collections.sort(audioList, comparator);
				audioGridAdapter.notifyDataSetChanged();
				popupwindow.dismiss();
			}
		});

		orderByDurationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaAudioInfoComparator comparator = new MediaAudioInfoComparator();
				comparator.setCompareKey(3);
				Collections.sort(audioList, comparator);
				audioGridAdapter.notifyDataSetChanged();
				popupwindow.dismiss();
			}
		});

	}

	/**
	 * 开启加载音频列表的线程
	 */
	private void startListViewThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread on a list of its own. The field and the adapter get it
				// once message 1 is handled. No compare key is set here, so the comparator's
				// default order applies.
				ArrayList<MediaAudioInfo> list = FileUtil.getAudioListByContentUrl(AudioCutterGalleryActivity.this, null, 0);
                Collections.sort(list, new MediaAudioInfoComparator());
				Message m = mHandler.obtainMessage();
				m.what = 1;
				m.obj = list;
				mHandler.sendMessage(m);
			}
		}).start();
	}


	/**
	 * The worker thread does no work of its own; it only posts message 2, so initToolBar still
	 * runs on the main thread, after onCreate has returned.
	 */
	private void startToolBarThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message m = mHandler.obtainMessage();
				m.what = 2;
				mHandler.sendMessage(m);
			}
		}).start();
	}

	/**
	 * Installs the layout's toolbar as the action bar with its title hidden, and prints how many
	 * milliseconds that took.
	 */
	private void initToolBar() {
		long startTime = System.currentTimeMillis();
		mToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		long endTime = System.currentTimeMillis();
		System.out.println("mToolbar init total cost time  : "+(endTime - startTime));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		ApiUtils.sendAccessLog("16_0_0_0_11", this);
		audioList.clear();
		audioList.addAll(FileUtil.getAudioListByContentUrl(this,newText, 0));
		audioGridAdapter.notifyDataSetChanged();
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	public void initMenu() {
		// Inflates the search menu into the menu saved by onCreateOptionsMenu; it is reached
		// through message 3 so that menu exists by then.
		getMenuInflater().inflate(R.menu.select_options, headerMenu);
		MenuItem item = headerMenu.findItem(R.id.menu_search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(item);
		// The search item is visible only when the permission check returns true; the search view
		// is configured either way.
		if(CommonUtils.checkAndRequestPermissions(this,false)){
			headerMenu.findItem(R.id.menu_search).setVisible(true);
		}else{
			headerMenu.findItem(R.id.menu_search).setVisible(false);
		}
		// Keeps the search view expanded rather than shown as an icon, but takes focus away from
		// it.
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setIconified(false);
		mSearchView.clearFocus();
		mSearchView.setOnQueryTextListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only records the menu and posts message 3; the menu is filled when that message is
		// handled, and the elapsed time is printed.
		this.headerMenu = menu;
		long startTime = System.currentTimeMillis();
		Message m = mHandler.obtainMessage();
		m.what = 3;
		mHandler.sendMessage(m);
		long endTime = System.currentTimeMillis();
		System.out.println("onCreateOptionsMenu total waste time: " + (endTime - startTime));
		return true;
	}

	/**
	 * Request code matched in onActivityResult to recognise the chooser's result.
	 */
	private static final int AUDIO_ADDED_REQUEST_CODE = 5;

	private void pickFromGallery() {
		Intent intent = new Intent();
		intent.setTypeAndNormalize("audio/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_audio)),
				AUDIO_ADDED_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, including a cancelled chooser, is ignored.
		if(resultCode == RESULT_OK && requestCode == AUDIO_ADDED_REQUEST_CODE) {
			Uri uri = data.getData();
			if (uri != null) {
				// The chosen content Uri is turned into a file path and then into a
				// MediaAudioInfo, which goes to the cutter under the same extra key as a list tap.
				String audioAbsolutePath = FileUtil.getAbsolutePath(this, uri);
				MediaAudioInfo audio = FileUtil.getMediaAudioInfo(this, audioAbsolutePath);
				Intent i = new Intent(AudioCutterGalleryActivity.this, AudioCutterActivity.class);
				i.putExtra("mediaAudioInfo", audio);
				startActivity(i);
			}else {
				Toast.makeText(this, R.string.toast_cannot_retrieve_selected_file, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
