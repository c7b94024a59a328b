/*
 * Lists the device's videos in a grid, lets the user tick several, and passes the ticked ones on
 * to BatchConverterConfirmActivity. The video list is loaded and sorted on a background thread,
 * then handed to the adapter through mHandler on the main thread. Each tick refreshes the row
 * view, gives the item AAC defaults and a generated output name, and adds it to selectedVideoList,
 * with checkedItemAmount keeping the count. Submitting four or more videos shows a watch-an-ad
 * dialog whenever a rewarded ad has finished loading; rewardUser, the RewardVideoAdsCallback
 * method, then opens the confirm screen.
 */
package com.pelmebex.features.converter;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.adapter.converter.BatchVideoGalleryGridAdapter;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.GridItem;
import com.pelmebex.model.comparator.GridItemComparator;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.widget.RewardVideoAdsCallback;
import com.pelmebex.widget.RewardedVideoAdsHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This activity is for selecting video files from the gallery
 */
public class BatchConverterGalleryActivity extends BaseActivity implements RewardVideoAdsCallback{
    private GridView videoGridView; //Display video
    private ImageView iconBack;    //Back button
    private ImageView submitTaskImageView; //Check button
    private TextView selectedVideoAmount; //Select amount of video
    private BatchVideoGalleryGridAdapter videoGridAdapter; //Video grid adapter
    /**
     * The loader thread replaces this whole reference; the adapter keeps the original empty list
     * until mHandler assigns the loaded one.
     */
    private ArrayList<GridItem> videoList = new ArrayList<>();
    //The amount of the item has been checked
    private int checkedItemAmount = 0;
    //List of selected files
    private ArrayList<GridItem> selectedVideoList = new ArrayList<GridItem>();
    /**
     * what == 1 is posted by startListViewThread once loading ends; the list is assigned here on
     * the main thread, so the adapter only changes on the UI thread.
     */
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                videoGridAdapter.videoList = videoList;
                videoGridAdapter.notifyDataSetChanged();
            }
        }
    };

    private RewardedVideoAdsHelper rewardedVideoAdsHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batch_video_gallery_activity);
        DeviceUtil.fullScreen(this);
        findView();
        videoGridAdapter = new BatchVideoGalleryGridAdapter(this, videoList);
        videoGridView.setAdapter(videoGridAdapter);
        //Add click event
        setClickListener();
        //Start the thread
        startListViewThread();
        // Created after the grid is set up; the submit button and the dialog both ask it whether
        // an ad has finished loading.
        rewardedVideoAdsHelper = new RewardedVideoAdsHelper(this, this, "20");
    }

    private void findView(){
        iconBack = findViewById(R.id.ic_icon_back);
        videoGridView = findViewById(R.id.video_grid_view);
        selectedVideoAmount = findViewById(R.id.selected_video_amount);
        submitTaskImageView = findViewById(R.id.submit_task_imageView);
    }

    private void startListViewThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Passes null and 0 to FileUtil.getVideoList, then sorts with GridItemComparator
                // before posting, so the grid is already ordered when it is first filled.
                videoList = FileUtil.getVideoList(BatchConverterGalleryActivity.this, null, 0);
                //Sort the list
                Collections.sort(videoList, new GridItemComparator());
                Message msg = mHandler.obtainMessage();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    private void setClickListener(){
        //Gridview
        videoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            // Checkbox
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores AdapterView.INVALID_POSITION (-1).
                if (position == -1) {
                    return;
                }
                //Update UI
                updateView(position);
                final GridItem item = videoGridAdapter.videoList.get(position);
                if (item.isChecked()) {
                    checkedItemAmount ++;
                    //Default value
                    item.getfFmpegTaskItem().setTargetFormat("AAC");
                    item.getfFmpegTaskItem().setBitrate(FFmpegTaskItem.AAC_BITRATE_COPY_FAST);
                    // Appending the grid position keeps names generated in the same moment apart;
                    // ticking position 4, for example, gives the generated name plus "_4".
                    final String newOutputName = FileUtil.generateAudioFileName() + "_" + position;
                    item.getfFmpegTaskItem().setOutputName(newOutputName);
                    //Add to list
                    selectedVideoList.add(item);
                } else {
                    checkedItemAmount --;
                    if (checkedItemAmount <= 0) {
                        checkedItemAmount = 0;
                    }
                    //Remove item
                    selectedVideoList.remove(item);
                }
                if (checkedItemAmount > 0) {
                    selectedVideoAmount.setText("( " + checkedItemAmount + " )");
                } else {
                    selectedVideoAmount.setText("( 0 )");
                }
            }
        });
        //Back button
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Move to the next screen
        submitTaskImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero items shows a toast, and one to three go straight on; with four or more the
                // user also goes straight on unless a rewarded ad is ready, in which case the
                // dialog asks them to watch it first.
                if (checkedItemAmount == 0) {
                    Toast.makeText(BatchConverterGalleryActivity.this, R.string.no_item_selected, Toast.LENGTH_LONG).show();
                } else if (checkedItemAmount <= 3) {
                    goForwardConvertOption();
                } else {
                    if(rewardedVideoAdsHelper.finishedLoading()){
                        popupNeedVip();
                    }else {
                        goForwardConvertOption();
                    }
                }
            }
        });
    }
    private void goForwardConvertOption() {
        final Intent intent = new Intent(BatchConverterGalleryActivity.this, BatchConverterConfirmActivity.class);
        // The list travels as a Serializable extra, so GridItem and the FFmpegTaskItem it holds
        // must be serializable; the confirm screen reads it back with getSerializableExtra.
        intent.putExtra("selectedVideoList", selectedVideoList);
        startActivity(intent);
    }

    // Update UI
    private void updateView(int index) {
        //Get first and last item position in gridview
        int visibleFirstPosi = videoGridView.getFirstVisiblePosition();
        int visibleLastPosi = videoGridView.getLastVisiblePosition();
        //The item to be updated in the list is on the first screen
        if (index >= visibleFirstPosi && index <= visibleLastPosi) {
            //Get the view of the corresponding item
            View view = videoGridView.getChildAt(index - visibleFirstPosi);
            videoGridAdapter.updateView(view, index);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates popup_need_vip_dialog; the cancel icon only closes the dialog and leaves the
     * selection as it was.
     */
    private void popupNeedVip(){
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        //Bind dialog layout
        View needVipLayout = inflater.inflate(R.layout.popup_need_vip_dialog, null);
        //Find
        ImageView cancelImageView = needVipLayout.findViewById(R.id.cancel_imageView);
        Button submitWatchButton = needVipLayout.findViewById(R.id.submit_watch_button);
        builder.setView(needVipLayout);
        //Create dialog
        final AlertDialog dialog = builder.create();
        //Display dialog
        dialog.show();
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        submitWatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Show ads if loaded
                if(rewardedVideoAdsHelper.finishedLoading()){
                    rewardedVideoAdsHelper.showAds();
                    ApiUtils.sendAccessLog("20_0_0_1_0",BatchConverterGalleryActivity.this);
                }else {
                    goForwardConvertOption();
                    ApiUtils.sendAccessLog("20_0_0_2_0",BatchConverterGalleryActivity.this);
                }
                dialog.cancel();
            }
        });
    }

    @Override
    public void rewardUser() {
        goForwardConvertOption();
    }
}
