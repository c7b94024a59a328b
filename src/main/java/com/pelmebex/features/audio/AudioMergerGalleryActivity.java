/*
 * Lists the device's audio files so the user can pick several to merge, then hands the selection
 * to the merge confirmation screen. The list is loaded and sorted on a worker thread and given to
 * the adapter through a main-thread Handler. The selection count and total duration arrive by
 * broadcast and are kept in fields that the submit button reads. A second broadcast carries one
 * item to preview in the shared player. Two or three files go straight on, while four or more
 * first open a rewarded-video dialog when an ad has finished loading.
 */
package com.pelmebex.features.audio;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.adapter.audio.AudioMergerGridAdapter;
import com.pelmebex.features.music.SmartPlayer;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.model.comparator.MediaAudioInfoComparator;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.widget.RewardVideoAdsCallback;
import com.pelmebex.widget.RewardedVideoAdsHelper;
import com.pelmebex.widget.SwipeLayoutManager;

import java.util.ArrayList;
import java.util.Collections;

public class AudioMergerGalleryActivity extends BaseActivity implements RewardVideoAdsCallback {

    /**
     * Starts empty so the adapter can be built in onCreate; the worker thread replaces this
     * reference with the loaded, sorted list.
     */
    private ArrayList<MediaAudioInfo> audioList = new ArrayList<MediaAudioInfo>();
    private AudioMergerGridAdapter audioMergerGridAdapter;
    private ListView audioListView;
    private ImageView iconBack;
    private TextView selectedFilesAmountTextView;
    private TextView selectedDurationValueTextView;
    private ImageView submitTaskImageView;
    /**
     * Count of selected files from the last selection broadcast; it stays 0 until one arrives, so
     * submitting before any selection shows the two-item toast.
     */
    private int selectedItemAmount = 0;
    /**
     * Total length of the selection from the same broadcast, shown through DateUtil.formatInterval
     * and forwarded to the confirm screen.
     */
    private long selectedDuration;
    private RewardedVideoAdsHelper rewardedVideoAdsHelper;


    /**
     * Created during construction on the main thread, so the no-argument constructor binds it to
     * the main looper and handleMessage can touch the adapter and views. Message 1 means the
     * worker thread has finished loading the list.
     */
    final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                audioMergerGridAdapter.audioList = audioList;
                audioMergerGridAdapter.notifyDataSetChanged();
                initListView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_merger_gallery);
        DeviceUtil.fullScreen(this);
        audioMergerGridAdapter = new AudioMergerGridAdapter(this, audioList);
        audioListView = findViewById(R.id.audio_list_view);
        audioListView.setAdapter(audioMergerGridAdapter);
        iconBack = findViewById(R.id.ic_icon_back);
        selectedFilesAmountTextView = findViewById(R.id.selected_files_amount_textView);
        selectedDurationValueTextView = findViewById(R.id.selected_duration_value_textView);
        submitTaskImageView = findViewById(R.id.submit_task_imageView);
        setClickListener();
        startListViewThread();

        IntentFilter filter = new IntentFilter("com.pelmebex.converter.audio.merger_msg");
        registerAppReceiver(selectedFilesReceiver, filter);

        IntentFilter playerFilter = new IntentFilter("com.pelmebex.audio.merger_gallery_player_msg");
        registerAppReceiver(audioListViewReceiver, playerFilter);


        rewardedVideoAdsHelper = new RewardedVideoAdsHelper(this, this, "19");
    }

    /**
     * From Android 13 a receiver registered at runtime must declare whether other apps may reach
     * it; RECEIVER_NOT_EXPORTED limits both receivers to broadcasts from this app. Older versions
     * lack that overload, so the plain call is used there.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private void setClickListener(){
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        submitTaskImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Worked cases: 0 or 1 selected shows a toast; 2 or 3 go straight to the confirm
                // screen; 4 or more open the rewarded-video dialog only when an ad has finished
                // loading, and otherwise go on without one.
                if (selectedItemAmount < 2) {
                    Toast.makeText(AudioMergerGalleryActivity.this, R.string.no_two_item_selected, Toast.LENGTH_LONG).show();
                } else {
                    // Stops any preview before the user leaves this screen.
                    SmartPlayer.closePlayer();

                    if (selectedItemAmount <= 3) {
                        goForwardMergeOption();
                    } else {
                        if (rewardedVideoAdsHelper.finishedLoading()) {
                            popupNeedVip();
                        } else {
                            goForwardMergeOption();
                        }
                    }
                }
            }
        });
    }

    /**
     * Reached from the submit button, the dialog's fallback and rewardUser; it sends the adapter's
     * selection and the last reported duration as extras.
     */
    private void goForwardMergeOption() {
        Intent intent = new Intent(this, AudioMergerConfirmActivity.class);
        intent.putExtra("selectedAudioList", audioMergerGridAdapter.selectedAudioList);
        intent.putExtra("selectedDuration", selectedDuration);
        startActivity(intent);
    }

    private BroadcastReceiver selectedFilesReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0, which resets both the count label and the duration
            // label.
            selectedItemAmount = intent.getIntExtra("selectedFilesAmount", 0);
            selectedFilesAmountTextView.setText("( " + String.valueOf(selectedItemAmount) + " )");

            selectedDuration = intent.getLongExtra("selectedDuration", 0);
            selectedDurationValueTextView.setText(DateUtil.formatInterval(selectedDuration, false));
        }};

    private BroadcastReceiver audioListViewReceiver = new BroadcastReceiver(){

        public void onReceive(Context context, Intent intent) {
            // A broadcast without a mediaAudioInfo extra is ignored.
            MediaAudioInfo mediaAudioInfo = (MediaAudioInfo) intent.getSerializableExtra("mediaAudioInfo");
            if (mediaAudioInfo == null) {
                return;
            }
            SmartPlayer.startPlayer(AudioMergerGalleryActivity.this, mediaAudioInfo.getTitle(), mediaAudioInfo.getPath());
            ApiUtils.sendAccessLog("23_0_0_0_0", AudioMergerGalleryActivity.this);

            // The download icon is looked up in this activity's layout and hidden while a preview
            // plays.
            ImageView icDownloadImageView = findViewById(R.id.ic_download_imageView);
            icDownloadImageView.setVisibility(View.GONE);
            icDownloadImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }};


    /**
     * Runs the media query and the sort off the main thread, then posts message 1 so the adapter
     * update happens on the main looper.
     */
    private void startListViewThread(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                audioList = FileUtil.getAudioListByContentUrl(AudioMergerGalleryActivity.this, null, 0);
                Collections.sort(audioList, new MediaAudioInfoComparator());
                Message message = mHandler.obtainMessage();
                message.what = 1;
                mHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Called only after the list has loaded. When the user starts dragging the list, whichever row
     * is swiped open is closed through the SwipeLayoutManager singleton.
     */
    private void initListView() {
        audioListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                {
                    SwipeLayoutManager.getInstance().closeCurrentLayout();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Shows a custom-view dialog offering a rewarded video before a merge of four or more files.
     */
    private void popupNeedVip() {
        AlertDialog.Builder dialogBuild = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.popup_need_vip_dialog, null);
        ImageView cancelImageView = view.findViewById(R.id.cancel_imageView);
        Button submitWatchButton = view.findViewById(R.id.submit_watch_button);

        dialogBuild.setView(view);

        final AlertDialog alertDialog = dialogBuild.create();
        alertDialog.show();
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });

        submitWatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Loading is checked again at the click; without a ready ad the user still
                // continues and the event is logged, while with an ad shown, moving on is left to
                // rewardUser.
                if (rewardedVideoAdsHelper.finishedLoading()) {
                    rewardedVideoAdsHelper.showAds();
                } else {
                    goForwardMergeOption();
                    ApiUtils.sendAccessLog("19_0_0_2_0", AudioMergerGalleryActivity.this);
                }
                // The dialog closes in either branch.
                alertDialog.cancel();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Both receivers were registered in onCreate and are released here, together with any
        // preview player.
        unregisterReceiver(selectedFilesReceiver);
        unregisterReceiver(audioListViewReceiver);
        SmartPlayer.closePlayer();
        super.onDestroy();
    }

    @Override
    public void rewardUser() {
        goForwardMergeOption();
    }
}
