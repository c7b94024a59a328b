/*
 * Lists the device's audio files and lets the user re-sort or search them. onCreate binds an empty
 * list to the adapter, then starts a background thread that queries and sorts the audio files and
 * posts the result to mHandler. On the main thread, mHandler swaps that result into both audioList
 * and the adapter. Toolbar and header-menu setup are also routed through mHandler, so they run on
 * later main-thread turns rather than inline. The order popup sorts audioList in place and the
 * search listener refills it, each followed by notifyDataSetChanged, because the adapter shares
 * that same list object.
 */
package com.pelmebex.features.music;

import android.content.Intent;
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
import androidx.core.view.MenuItemCompat;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.adapter.player.MusicPlayerGridAdapter;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.model.comparator.MediaAudioInfoComparator;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.widget.SwipeLayoutManager;

import java.util.ArrayList;
import java.util.Collections;

public class MusicPlayerGalleryActivity extends BaseActivity implements
        SearchView.OnQueryTextListener {
    private ImageView iconBack, icOrderImageView, icFolderImageView;
    private TextView titleTextView;
    private SearchView mSearchView;

    private MusicPlayerGridAdapter musicPlayerGridAdapter;
    /**
     * Starts as an empty list shared with the adapter. The INIT_LISTVIEW message replaces it with
     * the loaded list, and sorting and search then change that object's contents in place.
     */
    private ArrayList<MediaAudioInfo> audioList = new ArrayList<MediaAudioInfo>();
    private ListView audioListView;
    /**
     * Null until the order icon is first tapped. initmPopupWindowView builds a fresh window on
     * every open, and a touch on its content sets this back to null.
     */
    private PopupWindow popupwindow;

    private static final int REQUEST_AUDIO_CUT = 17;

    /**
     * Message codes for mHandler; each one selects the main-thread setup step that handleMessage
     * runs.
     */
    private static final int INIT_LISTVIEW = 1;
    private static final int INIT_TOOLBAR = 2;
    private static final int INIT_HEADER_MENU = 3;

    private Toolbar mToolbar;
    /**
     * Menu passed to onCreateOptionsMenu, kept so that initMenu, which runs later from mHandler,
     * can inflate into it.
     */
    private Menu headerMenu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player_gallery);
        DeviceUtil.fullScreen(this);

        // findView must come first, since initData and setClickListener use the views it binds.
        // The adapter is set before the loader thread starts, so the handler always has an adapter
        // to update.
        this.findView();
        this.initData();
        this.setClickListener();
        this.startListViewThread();
        this.startToolBarThread();
    }

    private void findView() {
        iconBack = findViewById(R.id.ic_icon_back);
        icOrderImageView = findViewById(R.id.ic_order_imageView);
        audioListView = findViewById(R.id.audio_list_view);
        icFolderImageView = findViewById(R.id.ic_folder_imageView);
        titleTextView = findViewById(R.id.title_textView);
    }

    private void initData() {
        musicPlayerGridAdapter = new MusicPlayerGridAdapter(this, audioList);
        audioListView.setAdapter(musicPlayerGridAdapter);

        icFolderImageView.setVisibility(View.GONE);
        titleTextView.setText(getString(R.string.music_player));
    }

    private void setClickListener() {
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiUtils.sendAccessLog("16_0_0_0_3",
                        MusicPlayerGalleryActivity.this);
                finish();
            }
        });
        icOrderImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiUtils.sendAccessLog("16_0_0_0_1",
                        MusicPlayerGalleryActivity.this);
                // The order icon toggles: a tap while the popup shows closes it; otherwise a new
                // popup is built and dropped below the icon, 5 px lower.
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
        // Inflated without a parent, so the window size comes from the fixed 400 by 360 pixel
        // PopupWindow arguments.
        View customView = getLayoutInflater().inflate(
                R.layout.order_popup_item, null, false);
        // 创建PopupWindow实例
        popupwindow = new PopupWindow(customView, 400, 360);
        popupwindow.setAnimationStyle(R.style.AnimationFade);
        customView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch reaching the content view itself dismisses the popup and drops the
                // reference; returning false leaves the event unconsumed.
                if (popupwindow != null && popupwindow.isShowing()) {
                    popupwindow.dismiss();
                    popupwindow = null;
                }
                return false;
            }
        });
        RelativeLayout dateButton = customView
                .findViewById(R.id.order_by_date_button);

        RelativeLayout sizeButton = customView
                .findViewById(R.id.order_by_size_button);

        RelativeLayout durationButton = customView
                .findViewById(R.id.order_by_duration_button);

        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button sorts with its own comparator key: date uses 1, size 2 and duration
                // 3. The sort works in place on the list the adapter also holds, so
                // notifyDataSetChanged is enough to redraw.
                MediaAudioInfoComparator mediaAudioInfoComparator = new MediaAudioInfoComparator();
                mediaAudioInfoComparator.setCompareKey(1);
                Collections.sort(audioList, mediaAudioInfoComparator);
                musicPlayerGridAdapter.notifyDataSetChanged();
                popupwindow.dismiss();
            }
        });

        sizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaAudioInfoComparator mediaAudioInfoComparator = new MediaAudioInfoComparator();
                mediaAudioInfoComparator.setCompareKey(2);
                Collections.sort(audioList, mediaAudioInfoComparator);
                musicPlayerGridAdapter.notifyDataSetChanged();
                popupwindow.dismiss();
            }
        });

        durationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaAudioInfoComparator mediaAudioInfoComparator = new MediaAudioInfoComparator();
                mediaAudioInfoComparator.setCompareKey(3);
                Collections.sort(audioList, mediaAudioInfoComparator);
                musicPlayerGridAdapter.notifyDataSetChanged();
                popupwindow.dismiss();
            }
        });
    }
    /**
     * The query passes a null filter and 0, and the sort uses a comparator with no compare key
     * set, so the first display stays in that order until the user picks one.
     */
    private void startListViewThread() {
        new Thread(new Runnable() {
            public void run() {
                // Runs off the main thread. It loads a list object of its own rather than filling
                // the old one, so the handler must hand that object to the field and the adapter.
                ArrayList<MediaAudioInfo> list = FileUtil.getAudioListByContentUrl(MusicPlayerGalleryActivity.this, null, 0);
                Collections.sort(list, new MediaAudioInfoComparator());

                Message msg = mHandler.obtainMessage();
                msg.what = INIT_LISTVIEW;
                msg.obj = list;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * The thread only posts INIT_TOOLBAR, so initToolBar itself runs on the main thread once the
     * message is handled after onCreate.
     */
    private void startToolBarThread() {
        new Thread(new Runnable() {
            public void run() {
                Message msg = mHandler.obtainMessage();
                msg.what = INIT_TOOLBAR;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private void initToolBar() {
        // Times and prints how long binding the toolbar as the action bar takes; the action bar's
        // own title is switched off.
        long startTime = System.currentTimeMillis();

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        long endTime = System.currentTimeMillis();
        System.out.println("mToolbar init total cost time  : " + (endTime - startTime));
    }

    private void initListView() {
        // Installed only once the loaded list arrives. Only a touch-driven scroll closes the open
        // swipe row through the shared SwipeLayoutManager; flings, idle and onScroll do nothing.
        audioListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        SwipeLayoutManager.getInstance().closeCurrentLayout();
                        break;
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }


    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Returning false leaves submission to the SearchView's default handling; filtering
        // already happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Each keystroke logs an event and re-runs the audio query with the typed text as filter,
        // replacing the list contents in place. The result keeps the order the query returns, not
        // the last chosen sort.
        ApiUtils.sendAccessLog("16_0_0_0_11", this);
        audioList.clear();
        audioList.addAll(FileUtil.getAudioListByContentUrl(MusicPlayerGalleryActivity.this, newText, 0));
        musicPlayerGridAdapter.notifyDataSetChanged();
        return false;
    }

    public void initMenu(){
        // Must run after onCreateOptionsMenu has stored headerMenu, which the handler round trip
        // ensures. The search item is visible only when checkAndRequestPermissions(this, false)
        // returns true.
        getMenuInflater().inflate(R.menu.select_options, headerMenu);
        mSearchView = (SearchView) MenuItemCompat.getActionView(headerMenu
                .findItem(R.id.menu_search));

        boolean isPermitted = CommonUtils.checkAndRequestPermissions(this,false);
        if(isPermitted)
            headerMenu.findItem(R.id.menu_search).setVisible(true);
        else
            headerMenu.findItem(R.id.menu_search).setVisible(false);

        // The field is expanded rather than iconified, yet its focus is cleared so it is not
        // focused on open.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setIconified(false);
        mSearchView.clearFocus();
        mSearchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Setup is posted to mHandler instead of done inline, so the time printed below covers
        // only posting the message, and initMenu runs on a later main-thread turn.
        headerMenu = menu;

        long startTime = System.currentTimeMillis();

        Message msg = mHandler.obtainMessage();
        msg.what = INIT_HEADER_MENU;
        mHandler.sendMessage(msg);

        long endTime = System.currentTimeMillis();
        System.out.println("onCreateOptionsMenu total waste time: " + (endTime - startTime));
        return true;
    }


    /**
     * Opens the system chooser for openable audio content; the choice comes back tagged with
     * REQUEST_AUDIO_CUT (17). setTypeAndNormalize lowercases the MIME type.
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setTypeAndNormalize("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent,
                getString(R.string.label_select_audio)), REQUEST_AUDIO_CUT);
    }

    /**
     * Created while the activity is built, normally on the main thread, so every case runs there
     * and may touch views; the loader and toolbar threads reach the UI only through it.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case INIT_LISTVIEW:
                    // The adapter still points at the first, empty list, so it is given the loaded
                    // one here, with a query typed meanwhile applied.
                    audioList = (ArrayList<MediaAudioInfo>) msg.obj;
                    musicPlayerGridAdapter.audioList = audioList;
                    // For example, if the user typed "rock" before the load finished, the freshly
                    // loaded list is at once cleared and refilled with the query result for
                    // "rock".
                    if (mSearchView != null && mSearchView.getQuery().length() > 0) {
                        onQueryTextChange(mSearchView.getQuery().toString());
                    }
                    musicPlayerGridAdapter.notifyDataSetChanged();
                    initListView();
                    break;
                case INIT_TOOLBAR:
                    initToolBar();
                    break;
                case INIT_HEADER_MENU:
                    initMenu();
                    break;
                default:
                    break;
            }
        }
    };

}
