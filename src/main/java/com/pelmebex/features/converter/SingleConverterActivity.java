/*
 * Previews a video, reads its media info in the background and lets the user choose output format,
 * bitrate, volume, cover image and tags before audio is pulled from it. onCreate starts the FFmpeg
 * info job, registers a receiver for its broadcast and polls every 300 ms through hasAudioCheck
 * until the receiver raises isMetaThreadFinished. Once that flag is set, blank audio info shows an
 * info dialog; otherwise initUI builds the spinners and trimmer and enables submit. Submit either
 * stores a task in the database and runs the trim on ConvertTaskExecutor (single mode), or hands
 * the built FFmpegTaskItem back through setResult (batch mode). Edited tags live only as four rows
 * of metaDataListView, which getFFmpegTaskItem reads back.
 */
package com.pelmebex.features.converter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.audio.AudioProgressActivity;
import com.pelmebex.features.interfaces.OnK4LVideoListener;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.GridItem;
import com.pelmebex.model.TaskItem;
import com.pelmebex.service.FFmpegService;
import com.pelmebex.thread.ConvertTaskExecutor;
import com.pelmebex.thread.GeneralExecutor;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FFmpegUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.utils.WidgetUtils;
import com.pelmebex.widget.K4LVideoTrimmer;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jsoup.helper.StringUtil;

/**
 * 預覽與參數設定的畫面，分兩種：
 * 1. 單轉時，直接在這裡編輯資訊與設定，然後轉檔。
 * 2. 批次時，編輯完設定後透過 setResult 傳回來源畫面。
 */
public class SingleConverterActivity extends BaseActivity implements OnK4LVideoListener {
    /**
     * Filled by videoMetaReceiver; hasAudioCheck treats a null or blank value as a video with no
     * audio and never calls initUI.
     */
    private String audioMetaString;

    /**
     * Input video path from the intent; it feeds the info job, the trimmer, the output folder and
     * the "temp_" test that picks the bitrate list.
     */
    private String path = "";
    /**
     * Set only by a gallery pick, and reset to "" whenever the format list is built or a format
     * other than MP3 is chosen.
     */
    private String coverPath;
    private int maxDuration = 10;
    /**
     * Static, so it outlives this instance; initData resets it to single mode before reading the
     * extra.
     */
    private static String targetMode; // 單或多轉

    /**
     * Written by the receiver and read by hasAudioCheck, both on the main thread, so the poll sees
     * it without locking.
     */
    private boolean isMetaThreadFinished;
    private final Handler handler = new Handler(); // used for meta data thread

    /**
     * Static; echoed back in saveAndGoBack so the caller can tell which batch entry the returned
     * settings belong to.
     */
    private static int itemIndex; // for batch convert rest

    private Spinner formatSpinner;
    private Spinner bitrateSpinner;
    private Spinner volumeSpinner;

    private TextView audioMetaTextView; // for audio meta
    private TextView videoMetaTextView; // for video meta
    private ImageView coverImageView; // for cover preview
    private RelativeLayout setCoverLayout; // cover upload click layout
    private RelativeLayout icSubmitLayout;
    private ProgressBar loadingProgressBar; //FFmpeg 取媒體資訊時，顯示

    private K4LVideoTrimmer mVideoTrimmer;
    /**
     * Acts as the only store for edited tags: saveInfo writes four rows, and the dialog and
     * getFFmpegTaskItem read them back by position.
     */
    private ListView metaDataListView = null;

    private EditText titleEditText = null;
    private EditText artistEditText = null;
    private EditText albumEditText = null;
    private EditText albumArtistEditText = null;
    private TextView saveMetaDataTextView = null;
    private TextView cancelMetaDataTextView = null;
    /**
     * Batch entry from the caller; initDataForBatchConverter prefills tags, format and bitrate
     * from its task item.
     */
    private GridItem gridItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_converter_activity);
        DeviceUtil.fullScreen(this);
        // Views must be bound before the receiver or poll can touch them.
        findView();
        initData();

        //初始拿影片的媒體資訊
        IntentFilter filter = new IntentFilter("com.beer.videoMetaBroadcastIdx1");
        // The action string must match the one getVideoMeta passes to FFmpegService, or the flag
        // is never set and the poll runs on.
        registerReceiver(videoMetaReceiver, filter);

        // First check after 300 ms; hasAudioCheck keeps reposting itself until the receiver has
        // fired.
        handler.postDelayed(hasAudioCheck, 300);
    }

    /**
     * find view by id
     */
    private void findView() {
        icSubmitLayout = findViewById(R.id.submit_layout);

        audioMetaTextView = findViewById(R.id.audio_meta_textView);
        videoMetaTextView = findViewById(R.id.video_meta_textView);

        formatSpinner = findViewById(R.id.format_spinner);
        bitrateSpinner = findViewById(R.id.bitrate_spinner);
        volumeSpinner = findViewById(R.id.volume_spinner);

        setCoverLayout = findViewById(R.id.set_cover_layout);
        coverImageView = findViewById(R.id.cover_imageView);
        loadingProgressBar = findViewById(R.id.loading_progressBar);
        mVideoTrimmer = findViewById(R.id.timeLine);

        // Stays disabled until initUI runs, so a video whose info lacks audio can never be
        // submitted.
        icSubmitLayout.setEnabled(false);
    }

    /**
     * initial data
     */
    private void initData() {
        // Reset first because the static field may still hold the mode of an earlier screen.
        targetMode = CommonUtils.SINGLE_CONVERT;
        Intent intent = getIntent();
        if (intent != null) {
            path = intent.getStringExtra("EXTRA_VIDEO_PATH");
            // Falls back to 10 when the caller passes no duration.
            maxDuration = intent.getIntExtra("VIDEO_TOTAL_DURATION", 10);

            if (!CommonUtils.isEmpty(intent.getStringExtra("targetMode"))) {
                // 如果從來源 activity 有帶轉檔模式，就用該模式，否則預設 Single。也有可能從 Batch 轉來
                targetMode = intent.getStringExtra("targetMode");
            }
            // Defaults to 0 when the caller passes no index.
            itemIndex = intent.getIntExtra("itemIndex", 0);
            gridItem = (GridItem) intent.getSerializableExtra("gridItem");
        }
        getVideoMeta();
    }

    private void initUI() {
        mVideoTrimmer.setVisibility(View.VISIBLE);

        initOnClickListener();
        initFormatSpinner();
        // Starts with the AAC list; the format listener rebuilds it once a format is reported as
        // selected.
        initBitrateSpinner(true);
        // Starts locked to the single greyed "Copy" entry until a bitrate is chosen.
        initVolumeSpinner(true);

        if (mVideoTrimmer != null) {
            initVideoTrimmer(maxDuration);
        }

        // Runs after the spinners exist, because it changes their selections.
        if (CommonUtils.BATCH_CONVERT.equalsIgnoreCase(targetMode)) {
            initDataForBatchConverter();
        }

        // Submit and the hidden spinner only change here, after the audio check has passed.
        icSubmitLayout.setEnabled(true);
        loadingProgressBar.setVisibility(View.GONE);
    }

    private void initVideoTrimmer(int duration) {
        mVideoTrimmer.setMaxDuration(duration);
        mVideoTrimmer.setOnK4LVideoListener(this);
        mVideoTrimmer.setVideoInformationVisibility(true);
        // The trimmer receives the batch item and the listener before the path, so they are in
        // place when the video loads.
        mVideoTrimmer.gridItem = gridItem;
        mVideoTrimmer.setVideoPath(path);
    }

    private void initOnClickListener() {
        // cover set layout on click
        setCoverLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGallery();
            }
        });

        // submit layout on click
        icSubmitLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any mode other than single, compared case-insensitively, returns the settings to
                // the caller instead of converting.
                if (CommonUtils.SINGLE_CONVERT.equalsIgnoreCase(targetMode)) {
                    startTask();

                } else {
                    saveAndGoBack();
                }
            }
        });

        // back button
        ImageView backImageView = findViewById(R.id.ic_icon_back);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // pop up dialog for meta data editor
        RelativeLayout editMetaLayout = findViewById(R.id.edit_meta_layout);
        metaDataListView = findViewById(R.id.meta_data_list_view);
        editMetaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Meta Data Editor
                ApiUtils.sendAccessLog("11_0_0_0_2", SingleConverterActivity.this);

                AlertDialog.Builder builder = new AlertDialog.Builder(SingleConverterActivity.this);
                builder.setCancelable(false);
                LayoutInflater layoutInflater = LayoutInflater.from(SingleConverterActivity.this);
                // Inflated with no parent because the dialog supplies the container through
                // setView.
                View popupDialogView = layoutInflater.inflate(R.layout.popup_edit_meta_dialog, null, false);

                // These fields are rebound on every open, so saveInfo always reads the dialog
                // currently on screen.
                cancelMetaDataTextView = popupDialogView.findViewById(R.id.cancel_textView);
                titleEditText = popupDialogView.findViewById(R.id.title);
                artistEditText = popupDialogView.findViewById(R.id.artist);
                albumEditText = popupDialogView.findViewById(R.id.album);
                albumArtistEditText = popupDialogView.findViewById(R.id.album_artist);
                saveMetaDataTextView = popupDialogView.findViewById(R.id.save_textView);

                //將現在已設定的資訊（從 listView 取得）填到 edittext
                initMetaDataInPopupDialog();

                builder.setView(popupDialogView);
                // With setCancelable(false), only the cancel and save texts close the dialog.
                final AlertDialog dialog = builder.show();

                cancelMetaDataTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                saveMetaDataTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Written to the list view before dismissing, so the next dialog and
                        // getFFmpegTaskItem see the new tags.
                        saveInfo();
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    private void startTask() {
        // The item carries a random task id here; the id returned by the insert replaces it inside
        // the background task.
        FFmpegTaskItem fFmpegTaskItem = getFFmpegTaskItem();

        //save task into db
        FFmpegTaskDAOImpl fFmpegTaskDAO = new FFmpegTaskDAOImpl(this);
        // The row is inserted first so the background task can update it by this id.
        final String taskId = fFmpegTaskDAO.insertConvertTask(fFmpegTaskItem);
        //excute ffmpge
        ConvertTaskExecutor.execute(new ConvertTaskExecutor.Task(taskId, 1000L, "") {
            @Override
            public void execute() {
                try {
                    fFmpegTaskItem.setTaskId(taskId);
                    // Status and type are saved to the row before the trim starts, so the progress
                    // screen can find it as processing.
                    fFmpegTaskItem.setConvertStatus(FFmpegTaskItem.CONVERT_STATUS_PROCESSING);
                    //1 audio
                    fFmpegTaskItem.setTaskType(TaskItem.TASK_TYPE_SINGLE_VIDEO_TO_AUDIO);
                    fFmpegTaskDAO.updateFFmpegTask(fFmpegTaskItem);

                    FFmpegService.trimAudioFromVideo(SingleConverterActivity.this, fFmpegTaskItem, true, false);

                } catch (Throwable t) {
                    // Any failure goes to the process's default uncaught handler rather than
                    // ending inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }
        });

        // The progress screen opens at once without waiting for the task; finish keeps Back from
        // returning here.
        Intent intent = new Intent(this, AudioProgressActivity.class);
        intent.putExtra("fFmpegTaskItem", fFmpegTaskItem);
        startActivity(intent);
        finish();
    }


    /**
     * 透過 setResult 將設定好的資料傳回來源畫面
     */
    private void saveAndGoBack(){
        // Result code 17, not RESULT_OK, so the caller must test for 17 to read the item and its
        // index.
        Intent intent = new Intent("result_intent");
        FFmpegTaskItem fFmpegTaskItem = getFFmpegTaskItem();
        intent.putExtra("fFmpegTaskItem", fFmpegTaskItem);
        intent.putExtra("itemIndex", itemIndex);
        setResult(17, intent);
        finish();
    }
    /**
     * 從 listview 取目前設定過的 meta data，來初始 popup dialog 的編輯區塊
     */
    private void initMetaDataInPopupDialog() {
        List<String> metaDataList = WidgetUtils.getExistMetaDataInListView(metaDataListView);
        // An empty list means no save yet and leaves the fields blank; otherwise rows 0 to 3 are
        // title, artist, album and album artist, the order saveInfo writes.
        if (metaDataList.size() > 0) {
            titleEditText.setText(metaDataList.get(0));
            artistEditText.setText(metaDataList.get(1));
            albumEditText.setText(metaDataList.get(2));
            albumArtistEditText.setText(metaDataList.get(3));
        }
    }

    /**
     * get data from editor and save it to list view
     */
    private void saveInfo() {
        String title = titleEditText.getText().toString();
        String artist = artistEditText.getText().toString();
        String album = albumEditText.getText().toString();
        String albumArt = albumArtistEditText.getText().toString();
        // Maps only ever get a "data" key, so text1 binds the empty string and each row shows just
        // its value in text2.
        String[] from = {"title", "data"};
        int[] to = {android.R.id.text1, android.R.id.text2};
        String[] datas = {
                title,
                artist,
                album,
                albumArt
        };

        // One map per field in fixed order; position is the only link to what each value means for
        // every reader of this list.
        List<Map<String, String>> list = new ArrayList<>();
        for (String data : datas) {
            Map<String, String> map = new HashMap<>();
            map.put("data", data);
            list.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(this,
                list,
                android.R.layout.simple_list_item_2,
                from,
                to);

        // The adapter is replaced outright, so after each save the list holds exactly these four
        // rows.
        metaDataListView.setAdapter(adapter);

    }

    /**
     * 在背景用 FFmpeg 取影片的媒體資訊，結果以 broadcast 回傳
     */
    private void getVideoMeta() {
        // Runs off the main thread; its only output is the broadcast caught by videoMetaReceiver.
        GeneralExecutor.execute(new GeneralExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    FFmpegService.getMetaByFFmpeg(SingleConverterActivity.this, path,
                            "com.beer.videoMetaBroadcastIdx1");
                } catch (Throwable t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }


    /**
     * 收到 intent 後，取出要顯示在畫面的音檔／影像資訊，畫到畫面上
     */
    private BroadcastReceiver videoMetaReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String videoMeta = intent.getStringExtra("videoMetaString");
            // Kept in a field because hasAudioCheck decides on it later.
            audioMetaString = intent.getStringExtra("audioMetaString");

            // Set even when both strings are empty, so the poll always stops once any broadcast
            // arrives.
            isMetaThreadFinished = true;

            // A null or empty value leaves the text view as it was.
            if (videoMeta != null && !"".equalsIgnoreCase(videoMeta)) {
                videoMetaTextView.setText(videoMeta);
            }

            if (audioMetaString != null && !"".equalsIgnoreCase(audioMetaString)) {
                audioMetaTextView.setText(audioMetaString);
            }
        }
    };

    private FFmpegTaskItem getFFmpegTaskItem(){
        // get Meta Data
        List<String> metaDataList = WidgetUtils.getExistMetaDataInListView(metaDataListView);
        String title = "";
        String artist = "";
        String album = "";
        String albumArtist = "";
        // With no saved tags all four stay "", so the output name is built from an empty title.
        if (metaDataList.size() > 0) {
            title = metaDataList.get(0);
            artist = metaDataList.get(1);
            album = metaDataList.get(2);
            albumArtist = metaDataList.get(3);
        }

        // Looks the spinner up again by id, which returns the same view as the field of that name.
        Spinner formatSpinner = findViewById(R.id.format_spinner);
        String selecedFormat = formatSpinner.getSelectedItem().toString(); //MP3    OGG
        //call function to generate return title
        String newTitle = FFmpegUtil.getTitleWithSuffix(
                selecedFormat,
                title);
        //file path
        String newFilePath = FileUtil.getFileFolder(path);
        // The name is appended straight to the folder string of the input, so the output lands
        // beside the source video.
        newFilePath = newFilePath + newTitle;
        // bitrate
        Spinner bitrateSpinner = findViewById(R.id.bitrate_spinner);
        String selectedBitrate = bitrateSpinner.getSelectedItem().toString();

        //data for save db
        String fFmpegTaskId = UUID.randomUUID().toString();
        String batchId = UUID.randomUUID().toString();

        long duration = mVideoTrimmer.mEndPosition;
        // An end of 0 means the trimmer was not moved, so the whole clip's length from the video
        // view is used as the end.
        if (duration == 0) {
            // if user did not scroll time line
            duration = mVideoTrimmer.mVideoView.getDuration();
        }

        // Whatever the volume spinner shows, including the locked "Copy" entry.
        String volume = ((Spinner)findViewById(R.id.volume_spinner)).getSelectedItem().toString();
        //構建物件存入DB
        FFmpegTaskItem fFmpegTaskItem = new FFmpegTaskItem();
        fFmpegTaskItem.setBatchId(batchId);
        fFmpegTaskItem.setInputFilePath(path);
        fFmpegTaskItem.setOutputFilePath(newFilePath);
        fFmpegTaskItem.setBitrate(selectedBitrate);
        fFmpegTaskItem.setTargetFormat(selecedFormat);
        fFmpegTaskItem.setStartMs(mVideoTrimmer.mStartPosition);
        fFmpegTaskItem.setEndMs(duration);
        fFmpegTaskItem.setOutputName(newTitle);
        fFmpegTaskItem.setTaskId(fFmpegTaskId);
        fFmpegTaskItem.setArtist(artist);
        fFmpegTaskItem.setAlbum(album);
        fFmpegTaskItem.setAlbumArtist(albumArtist);
        fFmpegTaskItem.setCoverPath(coverPath);
        fFmpegTaskItem.setVolume(volume);
        return fFmpegTaskItem;
    }
    /**
     * init format spinner：第一個是格式的下拉式選單，選了之後，下面的選單內容會跟著變。
     */
    public void initFormatSpinner() {
        //轉檔格式選單的下拉顯示值
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, CommonUtils.AUDIO_TYPE_SPINNER_ITEMS);
        // 設定下拉列表的風格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 將 adapter 加入 spinner 中
        formatSpinner.setAdapter(adapter);

        // Selection is set before the listener is attached, so the listener's first call comes
        // from a later layout pass.
        formatSpinner.setSelection(0, true);
        TextView tv = (TextView) formatSpinner.getSelectedView();
        tv.setTextColor(Color.WHITE);//顏色為白色
        tv.setTextSize(18);//文字大小為18

        //cover 預設關閉
        setCoverLayout.setAlpha((float) 0.4);
        setCoverLayout.setEnabled(false);
        coverPath = "";
        coverImageView.setImageResource(R.drawable.ic_add_picture);

        // 設定選擇應選下拉選單時，觸發這個方法
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // arg0是那一個 spinner (這邊僅有一個)
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // 在對應選單下，取得該選單的文字
                TextView tv = (TextView) arg1;
                tv.setTextColor(Color.WHITE);//顏色為白色

                // 因為 tv 如果被觸發改變，則 bitrate spinner 也要改變
                String fmt = tv.getText().toString();
                // Only an "AAC" choice asks for the AAC bitrate list; every other format gets the
                // default list.
                if ("AAC".equalsIgnoreCase(fmt)){
                    initBitrateSpinner(true);
                } else {
                    initBitrateSpinner(false);
                }

                // Leaving MP3 clears coverPath and the preview, so a cover picked earlier is
                // dropped and not sent with the task.
                if ("MP3".equalsIgnoreCase(tv.getText().toString())) {
                    // 設定 MP3 可 setup cover
                    setCoverLayout.setAlpha((float) 1);
                    setCoverLayout.setEnabled(true);
                } else {
                    setCoverLayout.setAlpha((float) 0.4);
                    setCoverLayout.setEnabled(false);
                    coverPath = "";
                    coverImageView.setImageResource(R.drawable.ic_add_picture);
                }
            }

            // 沒有選擇下拉選單時觸發這個方法
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * init bitrate spinner
     *
     */
    public void initBitrateSpinner(boolean isAAC) {
        String[] bitrateSpinnerItem = CommonUtils.BITRATE_SPINNER_ITEMS;
        // indexOf <= 0 is true when "temp_" is absent (-1) or starts the path (0); for
        // "/x/temp_a.mp4" it is 3, so the default list is used even for AAC.
        if(isAAC && this.path.indexOf("temp_") <= 0){
            bitrateSpinnerItem = CommonUtils.BITRATE_AAC_SPINNER_ITEMS;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, bitrateSpinnerItem);
        // 設定下拉列表的風格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 將 adapter 加入 spinner 中
        bitrateSpinner.setAdapter(adapter);
        // Every rebuild returns to index 0, so a previously chosen bitrate is lost when the format
        // changes.
        bitrateSpinner.setSelection(0, true);
        TextView tv = (TextView) bitrateSpinner.getSelectedView();
        tv.setTextColor(Color.WHITE);//顏色為白色

        // 設定選擇應選下拉選單時，觸發這個方法
        bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // arg0是那一個 spinner (這邊僅有一個)
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // 在對應選單下，取得該選單的文字
                TextView tv = (TextView) arg1;
                tv.setTextColor(Color.WHITE);//顏色為白色

                // 因為 tv 如果被觸發改變，則看要不要關閉 volume spinner
                String bitrateValue = tv.getText().toString();
                // Only the copy-fast value locks volume to "Copy"; any other bitrate brings back
                // the full volume list.
                if (FFmpegTaskItem.AAC_BITRATE_COPY_FAST.equalsIgnoreCase(bitrateValue)){
                    initVolumeSpinner(true);
                } else {
                    initVolumeSpinner(false);
                }
            }

            // 沒有選擇下拉選單時觸發這個方法
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * init volume spinner
     *
     */
    public void initVolumeSpinner(boolean isShow) {
        String[] volumeSpinnerItem = CommonUtils.VOLUME_SPINNER_ITEMS;
        // When isShow is true, the list is just "Copy", shown grey to mark it as fixed.
        if(isShow == true ){
            volumeSpinnerItem = new String[]{"Copy"};
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, volumeSpinnerItem);
        // 設定下拉列表的風格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // 將 adapter 加入 spinner 中
        volumeSpinner.setAdapter(adapter);
        if(isShow){
            volumeSpinner.setSelection(0, true);
        } else {
            // The full list opens at index 3, which needs at least four entries in
            // VOLUME_SPINNER_ITEMS.
            volumeSpinner.setSelection(3, true);
        }

        View view = volumeSpinner.getSelectedView();
        if(isShow){
            ((TextView)view).setTextColor(Color.GRAY);
        } else {
            ((TextView)view).setTextColor(Color.WHITE);
        }

        // 設定選擇應選下拉選單時，觸發這個方法
        volumeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // arg0是那一個 spinner (這邊僅有一個)
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // 在對應選單下，設定該選單的文字顏色
                if(isShow){
                    ((TextView)arg1).setTextColor(Color.GRAY);
                } else {
                    ((TextView)arg1).setTextColor(Color.WHITE);
                }
            }

            // 沒有選擇下拉選單時觸發這個方法
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate; the metadata poll ends with it.
        unregisterReceiver(videoMetaReceiver);
        handler.removeCallbacks(hasAudioCheck);
        // Releases the trimmer's resources along with the screen.
        mVideoTrimmer.destroy();
        super.onDestroy();
    }

    @Override
    public void onVideoPrepared() {
        // The posted runnable is empty, so a prepared video changes nothing on this screen.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void initDataForBatchConverter() {
        // Without a stored task item there is nothing to prefill, and the defaults from initUI
        // remain.
        if (gridItem == null || gridItem.getfFmpegTaskItem() == null) {
            return;
        }
        FFmpegTaskItem fFmpegTaskItem = gridItem.getfFmpegTaskItem();
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // The dialog layout is inflated but never shown; it only supplies edit texts so
            // saveInfo can write the stored tags into the list view.
            View popupDialogView = layoutInflater.inflate(R.layout.popup_edit_meta_dialog, null, false);

            titleEditText = popupDialogView.findViewById(R.id.title);
            artistEditText = popupDialogView.findViewById(R.id.artist);
            albumEditText = popupDialogView.findViewById(R.id.album);
            albumArtistEditText = popupDialogView.findViewById(R.id.album_artist);

            // The title field takes the stored output name, so that name becomes the title row.
            titleEditText.setText(fFmpegTaskItem.getOutputName());
            artistEditText.setText(fFmpegTaskItem.getArtist());
            albumEditText.setText(fFmpegTaskItem.getAlbum());
            albumArtistEditText.setText(fFmpegTaskItem.getAlbumArtist());
            // Writes the four values into metaDataListView in the order readers expect.
            saveInfo();

        //找出對應的 spinner index
        for (int i = 0; i < CommonUtils.AUDIO_TYPE_SPINNER_ITEMS.length; i++) {
            // Case-insensitive match against the stored format; every matching index is selected,
            // so with duplicates the last one wins.
            if (CommonUtils.AUDIO_TYPE_SPINNER_ITEMS[i].equalsIgnoreCase(
                    fFmpegTaskItem.getTargetFormat())) {
                formatSpinner.setSelection(i, true);
            }
        }
        // The format listener runs posted and rebuilds the bitrate spinner at index 0, so the
        // stored bitrate is looked up after it, in the list it builds.
        bitrateSpinner.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < bitrateSpinner.getAdapter().getCount(); i++) {
                    // A stored bitrate absent from the rebuilt list leaves the selection at index
                    // 0.
                    if (((String) bitrateSpinner.getAdapter().getItem(i)).equalsIgnoreCase(
                            fFmpegTaskItem.getBitrate())) {
                        bitrateSpinner.setSelection(i, true);
                    }
                }
            }
        });

    }
    /**
     * Pick cover image from gallery
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        // Limits the chooser to images, and CATEGORY_OPENABLE to items that can be opened as a
        // stream.
        intent.setTypeAndNormalize("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Launching the Intent
        startActivityForResult(Intent.createChooser(intent, getString(R.string.label_select_video)), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick falls through with coverPath unchanged.
        if (resultCode == RESULT_OK) {
            // compare the requestCode with the gallery request
            if (requestCode == 1) {
                // Get Image
                Uri selectedFileUri = data.getData();
                if (selectedFileUri != null) {
                    // The URI is turned into a file path, which is both sent with the task and
                    // loaded by Glide for the preview.
                    coverPath = FileUtil.getAbsolutePath(this, selectedFileUri);
                    RequestOptions requestOptions = new RequestOptions();
                    requestOptions.placeholder(R.drawable.pictures_load_lint);
                    // The same drawable is used while loading and on failure.
                    requestOptions.error(R.drawable.pictures_load_lint);

                    Glide.with(this)
                            .load(coverPath)
                            .apply(requestOptions)
                            .into(coverImageView);

                    ApiUtils.sendAccessLog("11_0_0_0_3", coverPath, SingleConverterActivity.this);
                } else {
                    // Shown when the result has no URI; the cover stays as it was.
                    Toast.makeText(this, R.string.toast_cannot_retrieve_selected_file, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    // 等取媒體資訊的 task 完成後，沒有音訊就跳提示，否則 setup 畫面
    private final Runnable hasAudioCheck = new Runnable() {
        public void run() {
            // Reposts itself every 300 ms with no limit until the receiver has set the flag.
            if (!isMetaThreadFinished) {
                handler.postDelayed(this, 300);

            } else {
                // jsoup's isBlank is true for null, empty or whitespace, so info carrying only
                // video data leads to the dialog with the path, and initUI never runs.
                if (StringUtil.isBlank(audioMetaString)) {
                    WidgetUtils.popupInfoDialog(SingleConverterActivity.this, path);
                } else {
                    initUI();
                }
            }

        }
    };
}
