/*
 * Shows ringtones in a grid that refreshes on a pull and loads further pages when scrolled, and
 * plays and downloads a ringtone picked in the grid. Page fetches run on plain worker threads that
 * write ringtoneList, currentPageRingtoneList and currentPage, then send mHandler message 1 (first
 * page reloaded) or 2 (next page fetched), and the adapter is updated on the handler's thread.
 * Item clicks arrive as a broadcast carrying a Ringtone; the receiver starts playback and points
 * the download icon at that ringtone. The receiver is registered in onCreateView and unregistered
 * in onDestroyView, while contentView and its setup are kept for the life of the fragment.
 */
package com.pelmebex.features.ringtone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelmebex.R;
import com.pelmebex.adapter.ringtone.RingtoneGalleryGridAdapter;
import com.pelmebex.database.DownloadTaskDAOImpl;
import com.pelmebex.features.music.SmartPlayer;
import com.pelmebex.model.DownloadItem;
import com.pelmebex.model.Ringtone;
import com.pelmebex.service.RingtoneService;
import com.pelmebex.thread.DownloadAsyncTask;
import com.pelmebex.utils.ApiUtils;
import com.mylhyl.crlayout.SwipeRefreshAdapterView;
import com.mylhyl.crlayout.SwipeRefreshGridView;
import com.mylhyl.crlayout.internal.LoadConfig;

import java.util.ArrayList;

public class RingtoneFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        SwipeRefreshAdapterView.OnListLoadListener {

    private ArrayList<Ringtone> ringtoneList = new ArrayList<>();
    private SwipeRefreshGridView swipeRefreshGridView;

    private RingtoneGalleryGridAdapter ringtoneGalleryGridAdapter;
    /**
     * Number of the last page requested; a reload resets it to 1 and each load-more raises it by
     * one before fetching.
     */
    private int currentPage = 1;

    private View contentView = null;
    /**
     * Ringtone from the latest click broadcast, read later by downloadRingtone when the download
     * icon is tapped.
     */
    private Ringtone playingRingtone;

    private ProgressBar ringtoneLoadingProgressBar;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(ringtoneListViewReceiver);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the grid and progress bar are changed on that thread rather than on the fetch threads.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The reload thread assigns a new list object to ringtoneList, so the
                    // adapter's reference must be replaced, not just notified. Later pages are
                    // appended to this same object in case 2, and load-more is on again.
                    ringtoneGalleryGridAdapter.ringtoneList = ringtoneList;
                    swipeRefreshGridView.setLoadCompleted(false);
                    ringtoneGalleryGridAdapter.notifyDataSetChanged();
                    ringtoneLoadingProgressBar.setVisibility(View.GONE);
                    break;
                case 2:
                    // A null or empty page marks loading as complete, which stops further
                    // load-more calls until the next reload turns it back on in case 1.
                    if (currentPageRingtoneList == null || currentPageRingtoneList.size() <= 0) {
                        swipeRefreshGridView.setLoadCompleted(true);
                    } else {
                        ringtoneList.addAll(currentPageRingtoneList);
                        ringtoneGalleryGridAdapter.notifyDataSetChanged();
                    }
                    // The footer is hidden in both branches, whether or not the page added
                    // anything.
                    swipeRefreshGridView.setLoading(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Result of the most recent page fetch, written on a worker thread and read once message 2 is
     * handled.
     */
    private ArrayList<Ringtone> currentPageRingtoneList;

    private BroadcastReceiver ringtoneListViewReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The listener set just below is replaced on each broadcast, so a tap on the download
            // icon always downloads the ringtone received last.
            playingRingtone = (Ringtone) intent.getSerializableExtra("ringtone");

            SmartPlayer.startPlayer(contentView, playingRingtone.getTitle(), playingRingtone.getDownloadUrl());
            ApiUtils.sendAccessLog("22_0_0_0_1", getContext());

            ImageView icDownloadImageView = contentView.findViewById(R.id.ic_download_imageView);
            icDownloadImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    downloadRingtone();
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated view is kept across view recreation, so initUI and the first fetch run only
        // once per fragment instance and a recreated view shows the rows already loaded.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.ringtone_gallery, container, false);
            initUI();
        }


        ApiUtils.sendAccessLog("10_0_0_0_11", getContext());

        // register broadcast for ringtone list view item click
        final IntentFilter intentFilter = new IntentFilter("com.pelmebex.home.ringtoneGalleryListView_msg");
        // This runs each time a view is created and is paired with the unregister in
        // onDestroyView; not exported, so only broadcasts sent from within the app reach the
        // receiver.
        ContextCompat.registerReceiver(getActivity(), ringtoneListViewReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        return contentView;
    }

    private void initUI() {
        this.swipeRefreshGridView = contentView.findViewById(R.id.swipeRefresh);
        this.ringtoneLoadingProgressBar = contentView.findViewById(R.id.ringtone_loading_progressBar);

        this.swipeRefreshGridView.setLoadAnimator(true);
        this.swipeRefreshGridView.setLoadLayoutResource(R.layout.swipe_refresh_footer);
        this.swipeRefreshGridView.setOnListLoadListener(this);
        this.swipeRefreshGridView.setOnRefreshListener(this);
        LoadConfig loadConfig = this.swipeRefreshGridView.getLoadConfig();
        loadConfig.setLoadText(getActivity().getString(R.string.label_loading_more));
        loadConfig.setLoadTextSize(13);
        loadConfig.setLoadTextColor(R.color.black_translucent);
        loadConfig.setLoadViewBackgroundColor(R.color.white);
        loadConfig.setLoadViewHeight(50);

        // The adapter starts with the empty initial list; message 1 later swaps in the list
        // fetched by the reload thread.
        this.ringtoneGalleryGridAdapter = new RingtoneGalleryGridAdapter(getContext(), this.ringtoneList);
        this.swipeRefreshGridView.setAdapter(ringtoneGalleryGridAdapter);

        startListViewThread();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void startListViewThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                currentPage = 1;
                // The fetch result replaces the field's object instead of filling it, which is why
                // case 1 hands the new reference to the adapter.
                ringtoneList = RingtoneService.getRingtoneList(RingtoneFragment.this.getContext(), 1);
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private void startRingtoneByPageThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The counter advances before the request, so after a reload the first load-more
                // asks for page 2, and it stays advanced even when that page comes back empty.
                currentPage ++;
                currentPageRingtoneList = RingtoneService.getRingtoneList(RingtoneFragment.this.getContext(), currentPage);
                Message msg = mHandler.obtainMessage();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onRefresh() {
        // After one second the reload starts and the refresh spinner is cleared at once, not when
        // the data arrives; the progress bar and grid update only when message 1 is handled.
        swipeRefreshGridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startListViewThread();
                swipeRefreshGridView.setRefreshing(false);
            }
        }, 1000);
    }

    @Override
    public void onListLoad() {
        // The footer shown by the grid stays visible through this two-second delay and the fetch,
        // until case 2 calls setLoading(false).
        swipeRefreshGridView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startRingtoneByPageThread();
            }
        }, 2000);
    }

    /**
     * Reachable only through the listener the broadcast receiver installs, so playingRingtone has
     * been set by then.
     */
    private void downloadRingtone() {
        DownloadItem downloadItem = new DownloadItem();
        downloadItem.setSourceType(3);
        downloadItem.setUrl(playingRingtone.getDownloadUrl());
        downloadItem.setOutputName(playingRingtone.getTitle());
        downloadItem.setSourceType(3);

        // The item returned by the insert, not the one built above, is the one handed to the
        // download task.
        DownloadItem downloadTaskItem = new DownloadTaskDAOImpl(getContext()).insertDownloadTask(downloadItem);

        new DownloadAsyncTask(getContext(), downloadTaskItem, null).execute(500);
    }
}
