/*
 * Shows the progress of one conversion task passed in the intent. It reads the task's row from the
 * database every 500 ms until the stored progress reaches 100, then offers play, share, open-with
 * and set-as actions on the output file. The runnable task and the flag run form the poll loop,
 * and onDestroy removes it. Back navigation, by key or icon, shows a rating dialog with the last
 * polled progress instead of finishing directly, while the run-in-background button finishes the
 * screen.
 */
package com.pelmebex.features.audio;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.music.MusicPlayerActivity;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.RateUtil;
import com.pelmebex.utils.WidgetUtils;
import com.google.android.gms.ads.AdView;

/**
 * 音频裁剪进度页面
 */
public class AudioCutterProgressActivity extends BaseActivity{

    /**
     * Gates the poll loop; set true by initData and false once progress reaches 100, after which
     * the runnable does nothing.
     */
    private boolean run = false;
    
    /**
     * Main-thread handler that runs the poll, so the runnable can update views directly.
     */
    private final Handler handler = new Handler();
    
    private ProgressBar progressBar = null;
    
    private FFmpegTaskItem fFmpegTaskItem = null;
    
    private TextView progressPercentageTextView = null;
    
    private ImageView icGoBack;
    
    private RelativeLayout buttonGroupConvertingLayout;
    
    private RelativeLayout buttonGroupWhenFinishedLayout;
    
    private ImageView shareImageView;
    
    private ImageView openWithImageView;
    
    private Button runInBackgroundButton;
    
private ImageView icPlayImageView;
    
	private TextView icPlayTextView;
    
    private ImageView icSetAsImageView;
    
    private TextView icSetAsTextView;
    
    private TextView saveFolderTextView;
    
    private TextView convertStatusTextView;
    
    /**
     * Last progress read from the database, passed to the rating dialog on back navigation; it
     * stays 0 until the first poll finds the task.
     */
    private int trimProgress = 0;
    
    private AdView mAdView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_trim_progress);
        DeviceUtil.fullScreen(this);
        // findView has to come before initData, which writes into saveFolderTextView.
        findView();
        initData();
        setClickListener();
        startAdsThread();
	}
    
	private Handler adsHandler = new Handler(){
    	@Override
        public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
			case 1:
				AdsUtils.showAds(mAdView);
				break;
			default:
				break;
			}
    	}
    };
    
    private void initData() {
    	run = true;
    	// The first poll runs a second later on the main thread, so fFmpegTaskItem, read on the
    	// next line, is already set when it runs. The intent is expected to carry the task item
    	// under the key fFmpegTaskItem.
    	handler.postDelayed(task, 1000);
    	fFmpegTaskItem = (FFmpegTaskItem) getIntent().getSerializableExtra("fFmpegTaskItem");
    	((TextView) findViewById(R.id.output_name_text_view)).setText(fFmpegTaskItem.getOutputName());
    	saveFolderTextView.setText(fFmpegTaskItem.getOutputFilePath());
    }
    
    private void findView() {
    	progressBar = findViewById(R.id.progress_bar);
    	progressPercentageTextView = findViewById(R.id.progress_percentage_text_view);
    	buttonGroupConvertingLayout = findViewById(R.id.button_group_converting);
    	buttonGroupWhenFinishedLayout = findViewById(R.id.button_group_when_finished);
    	saveFolderTextView = findViewById(R.id.save_folder_value);
    	convertStatusTextView = findViewById(R.id.convert_status_text_view);
    	icGoBack = findViewById(R.id.ic_icon_back);
    	runInBackgroundButton = findViewById(R.id.run_in_background_button);
    	shareImageView = findViewById(R.id.share_imageView);
    	openWithImageView = findViewById(R.id.open_with_imageView);
    	icPlayImageView = findViewById(R.id.ic_play_imageView);
    	icPlayTextView = findViewById(R.id.ic_play_textView);
    	icSetAsImageView = findViewById(R.id.ic_set_as_imageView);
    	icSetAsTextView = findViewById(R.id.ic_set_as_textView);
    	mAdView = findViewById(R.id.ads_view_banner);
    }

	private void setClickListener() {
		icGoBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RateUtil.showRatingDialog(AudioCutterProgressActivity.this, trimProgress);
			}
		});
		runInBackgroundButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		icPlayImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApiUtils.sendAccessLog("12_0_0_0_2", AudioCutterProgressActivity.this);
				// The player gets a MediaAudioInfo holding only the output path, name and bitrate
				// taken from the task item.
				MediaAudioInfo audio = new MediaAudioInfo();
				audio.setPath(fFmpegTaskItem.getOutputFilePath());
				audio.setDisplayName(fFmpegTaskItem.getOutputName());
				audio.setBitrate(fFmpegTaskItem.getBitrate());
				Intent i = new Intent(AudioCutterProgressActivity.this, MusicPlayerActivity.class);
				i.putExtra("mediaAudioInfo", audio);
				startActivity(i);
			}
		});
		// Same action as the play icon, so both the icon and its label respond.
		icPlayTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApiUtils.sendAccessLog("12_0_0_0_2", AudioCutterProgressActivity.this);
				MediaAudioInfo audio = new MediaAudioInfo();
				audio.setPath(fFmpegTaskItem.getOutputFilePath());
				audio.setDisplayName(fFmpegTaskItem.getOutputName());
				audio.setBitrate(fFmpegTaskItem.getBitrate());
				Intent i = new Intent(AudioCutterProgressActivity.this, MusicPlayerActivity.class);
				i.putExtra("mediaAudioInfo", audio);
				startActivity(i);
			}
		});
		
		shareImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.shareWith(AudioCutterProgressActivity.this,fFmpegTaskItem.getOutputFilePath());
			}
		});
		openWithImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.openWith(AudioCutterProgressActivity.this,fFmpegTaskItem.getOutputFilePath());
			}
		});
		icSetAsImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApiUtils.sendAccessLog("12_0_0_0_8", AudioCutterProgressActivity.this);
				WidgetUtils.setAs(AudioCutterProgressActivity.this,fFmpegTaskItem.getOutputFilePath());
			}
		});
		icSetAsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApiUtils.sendAccessLog("12_0_0_0_8", AudioCutterProgressActivity.this);
				WidgetUtils.setAs(AudioCutterProgressActivity.this,fFmpegTaskItem.getOutputFilePath());
			}
		});
	}

    /**
     * 加载banner广告
     */
    private void startAdsThread() {
    	// Sent through adsHandler, so the banner is loaded from its message handler after onCreate
    	// returns.
    	Message m = adsHandler.obtainMessage();
		m.what = 1;
		adsHandler.sendMessage(m);
    }
    
    private final Runnable task = new Runnable()
    {
        @Override
        public void run(){
            // this below is the runnable, so each repost schedules the same poll again. A new DAO
            // is created on every run to query the task by id, and the local task hides the field
            // of the same name.
            if (run){
            	FFmpegTaskDAOImpl fFmpegTaskDAOImpl = new FFmpegTaskDAOImpl(AudioCutterProgressActivity.this);
            	FFmpegTaskItem task = fFmpegTaskDAOImpl.queryAudioConvertTaskById(fFmpegTaskItem.getTaskId());
    			if(null==task) {
					// No row yet for this id: try again in 500 ms without touching the views.
					handler.postDelayed(this, 500);
					return;
				}else{
					trimProgress = task.getProgressStatus();
					progressBar.setProgress(task.getProgressStatus());
					progressPercentageTextView.setText("converting..." + task.getProgressStatus() + "%");
					// The status text changes only once progress is above 0; at 0 the layout's
					// initial text stays. Example: a stored progress of 40 shows converting...40%,
					// switches the status to processing and polls again in 500 ms.
					if(task.getProgressStatus()>0){
						convertStatusTextView.setText(getResources().getString(R.string.task_processing));
					}
				}
    			// At 100 or more the loop stops without reposting, and the converting buttons are
    			// swapped for the finished ones.
    			if (task.getProgressStatus() >= 100){
    				run = false;
    				buttonGroupConvertingLayout.setVisibility(View.GONE);
    				buttonGroupWhenFinishedLayout.setVisibility(View.VISIBLE);
    				convertStatusTextView.setText(getResources().getString(R.string.task_finished));
    			}else{
    				handler.postDelayed(this, 500);
    			}
            }
        }
    };

	@Override
	protected void onDestroy() {
		// The poll ends with the screen, finished or not.
		handler.removeCallbacks(task);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back is routed to the rating dialog with the current progress instead of the default
		// finish.
		RateUtil.showRatingDialog(this, trimProgress);
	}
}
