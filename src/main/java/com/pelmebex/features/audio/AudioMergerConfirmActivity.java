/*
 * Lets the user reorder a set of chosen audio files, preview them, and submit them as a single
 * merge task. The list and total duration come in as intent extras, and sortArray holds string
 * indices into that list that the user reorders by dragging. Submitting stores a task record and
 * queues a job that marks it running and calls FFmpegService.mergeAudio with the files and that
 * order. It then opens the progress screen and closes this one. Preview broadcasts start
 * SmartPlayer, and the player is closed on submit and on destroy.
 */
package com.pelmebex.features.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.adapter.audio.AudioMergerConfirmGridAdapter;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.music.SmartPlayer;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.service.FFmpegService;
import com.pelmebex.thread.ConvertTaskExecutor;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FFmpegUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.widget.TouchListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AudioMergerConfirmActivity extends BaseActivity {

	private TouchListView touchListView;
	private TextView selectedFilesAmountTextView;
	private TextView selectedDurationValueTextView;
	private ImageView iconBack;
	private TextView titleTextView;
	private AudioMergerConfirmGridAdapter adapter = null;
	private ImageView submitTaskImageView;
	private List<MediaAudioInfo> selectedAudioList;
	private long selectedDuration;
	/**
	 * Holds the labels "0" to n-1, each one an index into selectedAudioList.
	 */
	String[] positionLabels;
	private ArrayList<String> sortArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_merger_confirm_activity);
		DeviceUtil.fullScreen(this);
		findView();
		initData();
		setClickListener();
		
	    IntentFilter f = new IntentFilter("com.pelmebex.converter.audio.merger_player_msg");
        ContextCompat.registerReceiver(this, audioListViewReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	private void findView() {
		touchListView = findViewById(R.id.touch_listview);
		selectedFilesAmountTextView = findViewById(R.id.selected_files_amount_textView);
		selectedDurationValueTextView = findViewById(R.id.selected_duration_value_textView);
		titleTextView = findViewById(R.id.title_textView);
		iconBack = findViewById(R.id.ic_icon_back);
		submitTaskImageView = findViewById(R.id.submit_task_imageView);

	}

	private void initData() {
		Intent intent  = getIntent();
		// Both extras must be present and the list must not be empty: size() below and get(0) on
		// submit fail otherwise.
		selectedAudioList = (List<MediaAudioInfo>)intent.getSerializableExtra("selectedAudioList");
		selectedDuration = intent.getLongExtra("selectedDuration", 0);
		titleTextView.setText(getString(R.string.label_audio_merge_option));
		selectedFilesAmountTextView.setText("( " + String.valueOf(selectedAudioList.size()) + " )");
		selectedDurationValueTextView.setText(DateUtil.formatInterval(selectedDuration, false));
	    positionLabels = new String[selectedAudioList.size()];
        for (int i = 0; i < selectedAudioList.size(); i++) {
            // For 3 files this gives "0", "1" and "2".
            positionLabels[i] = String.valueOf(i); 
        }
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list that cannot take
        // removals or inserts.
        sortArray = new ArrayList<String>(Arrays.asList(positionLabels));
        adapter = new AudioMergerConfirmGridAdapter(this, sortArray, selectedAudioList);
        touchListView.setAdapter(adapter);
	}

	private void setClickListener() {
        touchListView.setDropListener(onDrop);
		touchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		
		iconBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		submitTaskImageView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Stops any running preview before the task is queued.
				SmartPlayer.closePlayer();
				final String batchId = UUID.randomUUID().toString();
				final FFmpegTaskItem fFmpegTaskItem = new FFmpegTaskItem();
				fFmpegTaskItem.setOriginDuration(selectedDuration);
				fFmpegTaskItem.setTargetFormat("MP3");
				// The name is built from the target format and whatever name the new item already
				// holds.
				String outputName = FFmpegUtil.getTitleWithSuffix(fFmpegTaskItem.getTargetFormat(),fFmpegTaskItem.getOutputName());
				fFmpegTaskItem.setOutputName(outputName);
				if (CommonUtils.isEmpty(fFmpegTaskItem.getOutputFilePath())) {
					// With no path set, the output goes into the folder of the first selected
					// file.
					fFmpegTaskItem.setOutputFilePath(FileUtil.getFileFolder(selectedAudioList.get(0).getPath()) + outputName);
				}
				fFmpegTaskItem.setInputFilePath(joinInputFileNameStr());
				fFmpegTaskItem.setConvertStatus(1);
				fFmpegTaskItem.setTaskType(4);
				final FFmpegTaskDAOImpl fFmpegTaskDAO = new FFmpegTaskDAOImpl(AudioMergerConfirmActivity.this);
				// The id returned by the insert keys the queued task, and the job copies it onto
				// the item before updating the record.
				final String taskId = fFmpegTaskDAO.insertConvertTask(fFmpegTaskItem);
				ConvertTaskExecutor.execute(new ConvertTaskExecutor.Task(taskId, 2000L, "") {
					@Override
					public void execute() {
						try{
							 //update task item status and batch id
							 fFmpegTaskItem.setTaskId(taskId);
							 fFmpegTaskItem.setBatchId(batchId);
							 // The record is stored with status 1, and the job moves it to 2 just
							 // before merging.
							 fFmpegTaskItem.setConvertStatus(2);
							 fFmpegTaskDAO.updateFFmpegTask(fFmpegTaskItem);
							 // sortArray passes the user's drag order alongside the files, which
							 // are still in their original order.
							 FFmpegService.mergeAudio(AudioMergerConfirmActivity.this, fFmpegTaskItem,selectedAudioList,sortArray);
						} catch (Throwable t) {
							// Any failure is passed to the default uncaught handler instead of
							// being lost on the executor thread.
							Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
						 }
					}
				 });
				// Opens the progress screen right away without waiting for the job, then finish
				// removes this screen.
				Intent intent=new Intent(AudioMergerConfirmActivity.this,AudioProgressActivity.class);
				intent.putExtra("fFmpegTaskItem", fFmpegTaskItem);
				startActivity(intent);				
				finish();
			}
		});
	}
	
    private TouchListView.DropListener onDrop=new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			// Moves one label. With labels [0,1,2], drop(0,2) removes "0" to leave [1,2], then
			// inserts it at 2 to give [1,2,0]. Labels are unique, so removing by value finds the
			// right one.
			String item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
		}
    };
    
	private BroadcastReceiver audioListViewReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MediaAudioInfo mediaAudioInfo=(MediaAudioInfo)intent.getSerializableExtra("mediaAudioInfo");
			// Each broadcast starts playback of the file it carries.
			SmartPlayer.startPlayer(AudioMergerConfirmActivity.this,mediaAudioInfo.getTitle(), mediaAudioInfo.getPath());
			ImageView downloadImg=findViewById(R.id.ic_download_imageView);
			downloadImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View tv) {
				}
			});
		}
	};
	
    private String joinInputFileNameStr() {
		String fileNameStr="";
    	// Joins paths in list order, for example "/a.mp3" and "/b.mp3" become "/a.mp3,/b.mp3". The
    	// first non-empty value is taken without a comma.
    	for(MediaAudioInfo mediaAudioInfo:selectedAudioList){
    		if(CommonUtils.isEmpty(fileNameStr)){
    			fileNameStr=mediaAudioInfo.getPath();
    		}else{
    			fileNameStr+=","+mediaAudioInfo.getPath();
    		}
    	} 
    	return fileNameStr;
	}
    
    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate and stops any playback still running.
        unregisterReceiver(audioListViewReceiver);
        SmartPlayer.closePlayer();
        super.onDestroy();
     }
}
