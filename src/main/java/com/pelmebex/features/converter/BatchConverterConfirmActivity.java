/*
 * Shows the videos picked on the gallery screen, lets the user choose one audio format and bitrate
 * that are applied to every row, then turns each selection into a stored conversion task and
 * queues it. onCreate builds both spinners before it creates the list adapter, because the adapter
 * starts from their current selections. The spinner listeners write the choice into each
 * GridItem's FFmpegTaskItem and refresh the row views. The submit button reads those items back
 * from the adapter, inserts them through the DAO and hands each one to ConvertTaskExecutor, whose
 * task calls FFmpegService. onActivityResult patches a single row after it has been edited on
 * another screen.
 */
package com.pelmebex.features.converter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.adapter.converter.BatchVideoConfirmGridAdapter;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.GridItem;
import com.pelmebex.model.TaskItem;
import com.pelmebex.service.FFmpegService;
import com.pelmebex.thread.ConvertTaskExecutor;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FFmpegUtil;
import com.pelmebex.utils.FileUtil;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.UUID;

public class BatchConverterConfirmActivity extends BaseActivity {

    private ImageView iconBack; //ActionBar icon
    private AdView mAdView;
    private ImageView submitTaskImageView;  //Save button
    private ListView batchConvertListView;  //Display list view
    private Spinner formatSpinner; //Select format
    private Spinner bitrateSpinner; //Select bitrate

    private BatchVideoConfirmGridAdapter batchVideoConfirmGridAdapter;
    /**
     * Read from the Intent in onCreate; both spinner listeners loop over it and change each item's
     * FFmpegTaskItem in place.
     */
    private ArrayList<GridItem> selectedVideoList; //Videos selected in the gallery

    /**
     * Built on the thread that creates the activity, so messages run on the main looper; what == 1
     * shows the banner ad, and other values do nothing.
     */
    private Handler adsHandler  = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1)
            {
                AdsUtils.showAds(mAdView);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batch_converter_activity);
        DeviceUtil.fullScreen(this);
        findView();
        startAdsThread();
        setOnClickListener(); //Click event
        initFormatSpinner(); //Format spinner
        // Starts with the AAC bitrate list; the format listener rebuilds this spinner whenever the
        // chosen format changes.
        initBitrateSpinner(true); //Bitrate spinner
        //Get selected item from spinner
        String defaultBitrate = bitrateSpinner.getSelectedItem().toString();
        String defaultInputFormat = formatSpinner.getSelectedItem().toString();
        //Get the list of selected video
        selectedVideoList = (ArrayList<GridItem>)this.getIntent().getSerializableExtra("selectedVideoList");
        batchVideoConfirmGridAdapter = new BatchVideoConfirmGridAdapter(this, selectedVideoList, defaultInputFormat, defaultBitrate);
        batchConvertListView.setAdapter(batchVideoConfirmGridAdapter);
    }

    private void findView(){
        iconBack = findViewById(R.id.ic_icon_back);
        bitrateSpinner = findViewById(R.id.bitrate_spinner);
        formatSpinner = findViewById(R.id.format_spinner);
        submitTaskImageView = findViewById(R.id.submit_task_imageView);
        batchConvertListView = findViewById(R.id.batch_convert_list_view);
        mAdView = findViewById(R.id.ads_view_banner);
    }

    private void setOnClickListener(){
        //Back button
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Submit the conversion tasks
        submitTaskImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Display dialog
                ProgressDialog progressDialog = ProgressDialog.show(BatchConverterConfirmActivity.this, null, getString(R.string.loading_file));
                //Batch id shared by all tasks
                final String batchId = UUID.randomUUID().toString();
                //Save changes
                for (GridItem gridItem : batchVideoConfirmGridAdapter.selectedVideoList){
                    final FFmpegTaskItem fFmpegTaskItem = gridItem.getfFmpegTaskItem();
                    System.out.println("inputVideoFilePath: " + fFmpegTaskItem.getInputFilePath());
                    //Output file name
                    String outputName = FFmpegUtil.getTitleWithSuffix(fFmpegTaskItem.getTargetFormat(), fFmpegTaskItem.getOutputName());
                    fFmpegTaskItem.setOutputName(outputName);
                    // Only when no output path was set: the file goes in the input file's folder,
                    // with getFileFolder's result and the name joined here without adding a
                    // separator.
                    if (CommonUtils.isEmpty(fFmpegTaskItem.getOutputFilePath())) {
                        fFmpegTaskItem.setOutputFilePath(FileUtil.getFileFolder(fFmpegTaskItem.getInputFilePath()) + outputName);
                    }
                    // Saved as waiting first, so the row exists and has an id before the executor
                    // picks the task up.
                    fFmpegTaskItem.setConvertStatus(FFmpegTaskItem.CONVERT_STATUS_WAITING);
                    fFmpegTaskItem.setTaskType(TaskItem.TASK_TYPE_BATCH_VIDEO_TO_AUDIO);
                    final FFmpegTaskDAOImpl fFmpegTaskDAO = new FFmpegTaskDAOImpl(BatchConverterConfirmActivity.this);
                    // The returned id becomes both the executor's task key and, inside execute,
                    // the item's task id before the stored row is updated.
                    final String taskId = fFmpegTaskDAO.insertConvertTask(fFmpegTaskItem);
                    //Execute conversion
                    ConvertTaskExecutor.execute(new ConvertTaskExecutor.Task(taskId, 2000L, "") {
                        @Override
                        public void execute() {
                            try {
                                fFmpegTaskItem.setTaskId(taskId);
                                fFmpegTaskItem.setBatchId(batchId);
                                fFmpegTaskItem.setConvertStatus(FFmpegTaskItem.CONVERT_STATUS_PROCESSING);
                                fFmpegTaskItem.setTaskType(TaskItem.TASK_TYPE_BATCH_VIDEO_TO_AUDIO);
                                fFmpegTaskDAO.updateFFmpegTask(fFmpegTaskItem);
                                FFmpegService.trimAudioFromVideo(BatchConverterConfirmActivity.this, fFmpegTaskItem, true, false);
                            } catch (Throwable e) {
                                // Passes any failure, Errors included, to the default uncaught
                                // exception handler instead of letting it propagate out of
                                // execute.
                                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                            }
                        }
                    });
                }
                // Reached once every task has been inserted and handed to the executor; the
                // success screen then opens and finish() removes this screen from the back stack.
                progressDialog.dismiss();
                //Move the user to the submit success screen
                Intent intent = new Intent(BatchConverterConfirmActivity.this, TaskSubmitSuccessActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Update
        if (data != null) {
            //Get data
            FFmpegTaskItem fFmpegTaskItem = (FFmpegTaskItem) data.getSerializableExtra("fFmpegTaskItem");
            //Get the list view's first visible position
            int firstVisiblePosition = batchConvertListView.getFirstVisiblePosition();
            // Defaults to 0 when the extra is missing, which targets the first row.
            int itemIndex = data.getIntExtra("itemIndex", 0);
            View v = batchConvertListView.getChildAt(itemIndex - firstVisiblePosition);
            //Update data
            batchVideoConfirmGridAdapter.updateView(v, itemIndex, fFmpegTaskItem);
            Toast.makeText(this, getResources().getString(R.string.audio_info_has_been_updated), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the format spinner from CommonUtils.AUDIO_TYPE_SPINNER_ITEMS and selects its first
     * entry. The listener rebuilds the bitrate spinner, using the AAC list for AAC and the general
     * list for everything else, and then pushes the chosen format to every selected video.
     */
    public void initFormatSpinner(){
        //Create adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, CommonUtils.AUDIO_TYPE_SPINNER_ITEMS);
        //Set adapter to spinner
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(adapter);
        formatSpinner.setSelection(0, true);  //Default
        formatSpinner.getSelectedView();
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                TextView textView = (TextView)v;
                //Selected format
                final String outputFormat = textView.getText().toString();
                // The comparison ignores case, so "aac" also gets the AAC list; rebuilding the
                // bitrate spinner also resets it to its first entry and attaches a new listener.
                if("AAC".equalsIgnoreCase(textView.getText().toString())){
                    initBitrateSpinner(true);
                }else{
                    initBitrateSpinner(false);
                }
                // The row view comes from getChildAt(i), an index among the child views currently
                // laid out, while the model item is updated for every i; the empty bitrate
                // argument means only a format is passed.
                for (int i = 0; i < selectedVideoList.size(); i++){
                    View rowView = batchConvertListView.getChildAt(i);
                    batchVideoConfirmGridAdapter.updateFormatBitrate(rowView, outputFormat, "");
                    selectedVideoList.get(i).getfFmpegTaskItem().setTargetFormat(outputFormat);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Replaces the bitrate spinner's adapter and listener on every call. isAac picks
     * CommonUtils.BITRATE_AAC_SPINNER_ITEMS, otherwise BITRATE_SPINNER_ITEMS is used, and the
     * first entry is selected.
     */
    public void initBitrateSpinner(boolean isAac){
        String[] currentBitrateList = CommonUtils.BITRATE_SPINNER_ITEMS;
        if(isAac){
            currentBitrateList =  CommonUtils.BITRATE_AAC_SPINNER_ITEMS;
        }
        //Create adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, currentBitrateList);
        //Set adapter to spinner
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrateSpinner.setAdapter(adapter);
        bitrateSpinner.setSelection(0, true);  //Default
        bitrateSpinner.getSelectedView();
        bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                TextView textView = (TextView)v;
                //Selected bitrate
                final String bitrate = textView.getText().toString();
                // Mirrors the format listener: the bitrate goes to every selected video, and the
                // row update gets an empty format argument.
                for (int i = 0; i < selectedVideoList.size(); i++){
                    View rowView = batchConvertListView.getChildAt(i);
                    batchVideoConfirmGridAdapter.updateFormatBitrate(rowView, "", bitrate);
                    selectedVideoList.get(i).getfFmpegTaskItem().setBitrate(bitrate);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Posts a what == 1 message to adsHandler rather than starting a thread; the banner loads when
     * the main looper handles the message after onCreate returns.
     */
    private void startAdsThread(){
        final Message message = adsHandler.obtainMessage();
        message.what = 1;
        adsHandler.sendMessage(message);
    }
}
