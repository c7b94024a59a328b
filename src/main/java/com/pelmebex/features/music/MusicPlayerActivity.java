/*
 * Plays a list of audio files through a MediaPlayer obtained from MusicStatusSaver, showing the
 * track title, a spinning disc, a seek bar, file info and metadata, and taking commands from both
 * on-screen buttons and notification broadcasts. onCreate wires views first, then initData loads
 * the track and player, then initProgressBar starts the refresh loop, because each step reads what
 * the previous one set. SeekBarThread workers post refresh messages to the main-thread handler
 * every 100 ms until the shared MusicStatusSaver.isThreadStop flag is set; the handler also
 * advances to the next track when playback stops. The player, animator and pause icon are static,
 * so the static playerPause can reach them.
 */
package com.pelmebex.features.music;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.model.MetaData;
import com.pelmebex.service.FFmpegService;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;

public class MusicPlayerActivity extends BaseActivity {
    /**
     * Message code for the periodic progress refresh posted by SeekBarThread.
     */
    private static final int SEEKBAR_REFRESH = 1;
    /**
     * Message code posted once the background metadata read has filled audioInfoStr.
     */
    private static final int REFRESH_AUDIO_INFO = 2;
    private static MediaPlayer mediaPlayer;
    private MediaAudioInfo mediaAudioInfo;
    private ArrayList<MediaAudioInfo> mediaAudioInfoList;
    /**
     * Position of the current track in mediaAudioInfoList; playNext and playPrev clamp it to the
     * list bounds.
     */
    private int playIndex;
    private static ImageView musicPlayerPause;
    private ImageView musicPlayerBackground;
    private ImageView musicPlayerNext;
    private ImageView musicPlayerPrev;
    private SeekBar progressBar;
    private TextView durationTextView;
    private TextView musicPlayCurrentTime;
    private ImageView recordDiscImageView;
    private static ObjectAnimator animator;
    /**
     * Written by the worker in startAudioInfoThread and read on the main thread when
     * REFRESH_AUDIO_INFO arrives.
     */
    private String audioInfoStr;
    private TextView audioInfoTextView;
    private TextView audioMetaTextView;
    private ImageView icShareImageView;
    private TextView musicTitleTextView;
    private ImageView iconBack;
    private TextView fileArtistValue;
    private TextView fileAlbumValue;
    private TextView fileAlbumArtistValue;
    /**
     * Receives the metadata text that FFmpegService broadcasts on the meta action; null or empty
     * text leaves the current view text unchanged.
     */
    private BroadcastReceiver audioMetaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String audioMetaString = intent.getStringExtra("audioMetaString");
            if (audioMetaString != null && !"".equalsIgnoreCase(audioMetaString)) {
                audioMetaTextView.setText(audioMetaString);
            }
        }
    };
    /**
     * Receives commands from the notification bar in the "target" extra; a missing or empty
     * command is ignored.
     */
    private BroadcastReceiver notificationBarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("target");
            if (CommonUtils.isEmpty(command)) {
                return;
            }
            switch (command) {
                case "playOrPause":
                    playOrPause();
                    break;
                case "playNext":
                    playNext();
                    break;
                case "playPrev":
                    playPrev();
                    break;
                case "closePlayer":
                    // Closing unregisters both receivers and sets the stop flag, ending refresh
                    // loops, but does not pause the player itself.
                    unregisterReceiver(notificationBarReceiver);
                    unregisterReceiver(audioMetaReceiver);
                    MusicStatusSaver.isThreadStop = true;
                    break;
                default:
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so messages are handled there
     * and the UI updates below are done on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEEKBAR_REFRESH:
                    // Messages already queued before a pause or track change are dropped here once
                    // the flag is set.
                    if (MusicStatusSaver.isThreadStop) {
                        break;
                    }
                    int nowCurrentPosition = mediaPlayer.getCurrentPosition();
                    // The bar works in whole seconds, so a position of 65400 ms shows as 65.
                    progressBar.setProgress(nowCurrentPosition / 1000);
                    musicPlayCurrentTime.setText(DateUtil.formatTime(nowCurrentPosition));
                    // This is how tracks advance automatically: once playback has ended and the
                    // flag is still clear, the next item is loaded.
                    if (!MusicStatusSaver.isThreadStop && !mediaPlayer.isPlaying()) {
                        playNext();
                    }
                    break;
                case REFRESH_AUDIO_INFO:
                    // Clearing first keeps a previous track's artist or album visible only when
                    // the new track supplies its own value.
                    resetMusicMeta();
                    FileUtil.loadingCover(MusicPlayerActivity.this, mediaAudioInfo.getPath(), musicPlayerBackground);
                    audioInfoTextView.setText(audioInfoStr);
                    if (!CommonUtils.isEmpty(mediaAudioInfo.getArtist())) {
                        fileArtistValue.setText(mediaAudioInfo.getArtist());
                    }
                    if (!CommonUtils.isEmpty(mediaAudioInfo.getAlbum())) {
                        fileAlbumValue.setText(mediaAudioInfo.getAlbum());
                    }
                    if (!CommonUtils.isEmpty(mediaAudioInfo.getAlbumArtist())) {
                        // The condition checks the album artist on mediaAudioInfo, but the text
                        // shown comes from a fresh metadata read of the same path.
                        MetaData audioMetaData = FileUtil.getAudioMeta(MusicPlayerActivity.this, mediaAudioInfo.getPath());
                        fileAlbumArtistValue.setText(audioMetaData.getAlbumArtist());
                    }
                    break;
                default:
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.music_player);
        DeviceUtil.fullScreen(MusicPlayerActivity.this);
        findView();
        initData();
        setClickListener();
        initProgressBar();
        // Receivers are registered last, after the player exists, since their commands act on
        // mediaPlayer.
        IntentFilter intentFilter = new IntentFilter("com.beer.musicPlayerNotifyBroadcastIdx1");
        registerReceiver(notificationBarReceiver, intentFilter);
        IntentFilter audioMetaFilter = new IntentFilter("com.beer.audioMetaBroadcastIdx1");
        registerReceiver(audioMetaReceiver, audioMetaFilter);
    }

    private void initData() {
        Intent intent = getIntent();
        mediaAudioInfo = (MediaAudioInfo) intent.getSerializableExtra("mediaAudioInfo");
        // Only the path of the passed item is used; the info is reloaded from the file so its
        // fields match the file on disk.
        mediaAudioInfo = FileUtil.getMediaAudioInfo(this, mediaAudioInfo.getPath());
        // Without the extra, playIndex keeps its field value, which is 0 for a new activity.
        playIndex = intent.getIntExtra("playIndex", playIndex);
        mediaAudioInfoList = (ArrayList<MediaAudioInfo>) intent.getSerializableExtra("mediaAudioInfoList");
        // A missing or empty list becomes a one-item list holding the current track, which makes
        // playNext and playPrev take their restart branch.
        if (mediaAudioInfoList == null || mediaAudioInfoList.size() == 0) {
            mediaAudioInfoList = new ArrayList<>();
            mediaAudioInfoList.add(mediaAudioInfo);
        }
        // The animator must exist before initPlayer calls resume on it.
        initAnimator();
        initPlayer();
    }

    private void initPlayer() {
        // Called again for each track change, so the title, times, info thread and notification
        // are rebuilt for the new item.
        mediaPlayer = MusicStatusSaver.getPlayer(this, mediaAudioInfo);
        musicTitleTextView.setText(mediaAudioInfo.getDisplayName());
        musicTitleTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        musicPlayCurrentTime.setText(DateUtil.formatTime(mediaPlayer.getCurrentPosition()));
        // Duration comes in milliseconds and is shown from seconds, so 215000 ms is passed as 215.
        durationTextView.setText(DateUtil.convertSecondsToTime(mediaPlayer.getDuration() / 1000));
        musicPlayerPause.setImageResource(R.drawable.pause);
        animator.resume();
        startAudioInfoThread();
        MusicNotificationBar.initNotificationBar(MusicPlayerActivity.this, mediaAudioInfo, mediaAudioInfoList, playIndex);
    }

    private void findView() {
        musicPlayerPrev = findViewById(R.id.music_player_back_img);
        musicPlayerNext = findViewById(R.id.music_player_next_img);
        recordDiscImageView = findViewById(R.id.record_disc_img);
        musicPlayerPause = findViewById(R.id.music_player_pause_img);
        musicPlayCurrentTime = findViewById(R.id.music_player_current_time);
        durationTextView = findViewById(R.id.duration_text_view);
        progressBar = findViewById(R.id.music_play_progress_bar);
        musicPlayerBackground = findViewById(R.id.music_player_background_iv);
        audioInfoTextView = findViewById(R.id.audio_info_textView);
        audioMetaTextView = findViewById(R.id.audio_meta_textView);
        icShareImageView = findViewById(R.id.ic_share_imageView);
        musicTitleTextView = findViewById(R.id.music_title_textView);
        iconBack = findViewById(R.id.ic_icon_back);
        fileArtistValue = findViewById(R.id.file_artist_value);
        fileAlbumValue = findViewById(R.id.file_album_value);
        fileAlbumArtistValue = findViewById(R.id.file_album_artist_value);
    }

    private void setClickListener() {
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        musicPlayerPrev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ApiUtils.sendAccessLog("15_0_0_0_2", MusicPlayerActivity.this);
                playPrev();
            }
        });

        musicPlayerNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ApiUtils.sendAccessLog("15_0_0_0_3", MusicPlayerActivity.this);
                playNext();
            }
        });

        musicPlayerPause.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ApiUtils.sendAccessLog("15_0_0_0_1", MusicPlayerActivity.this);
                playOrPause();
                if (mediaPlayer.isPlaying()) {
                    // Refreshes restart only when the toggle left the player running; the
                    // notification is then updated to match.
                    new Thread(new SeekBarThread()).start();
                }
                MusicNotificationBar.updateNotification();
            }
        });

        icShareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiUtils.sendAccessLog("15_0_0_0_8", MusicPlayerActivity.this);
                CommonUtils.shareWith(MusicPlayerActivity.this, mediaAudioInfo.getPath());
            }
        });
    }

    private void initProgressBar() {
        // Max and progress are in seconds, matching the seconds used in the handler and the seek
        // listener.
        progressBar.setMax(CommonUtils.longToInt(mediaPlayer.getDuration() / 1000));
        progressBar.setProgress(mediaPlayer.getCurrentPosition() / 1000);
        // Each call starts another refresh worker, which loops until the stop flag is set.
        new Thread(new SeekBarThread()).start();
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only drags by the user seek; progress set by the handler has fromUser false,
                    // so it does not seek back into the player.
                    mediaPlayer.seekTo(progress * 1000);
                }
            }
        });
    }

    private void playNext() {
        // With a single track, next restarts the same track from 0 instead of moving through the
        // list.
        if (mediaAudioInfoList.size() == 1) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            // Clears a stop flag left by a pause, as playPrev does, and shows the pause icon.
            MusicStatusSaver.isThreadStop = false;
            musicPlayerPause.setImageResource(R.drawable.pause);
            initProgressBar();
            return;
        }
        // Setting the flag makes queued refresh messages a no-op and ends running refresh loops,
        // so the auto-advance check cannot fire again during the switch.
        MusicStatusSaver.isThreadStop = true;
        playIndex++;
        // Past the end, the index stays on the last item; with three items, index 2 becomes 3 and
        // is clamped back to 2, and the current player restarts from 0 before the item is
        // reloaded.
        if (playIndex >= mediaAudioInfoList.size()) {
            playIndex = mediaAudioInfoList.size() - 1;
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        }
        mediaAudioInfo = mediaAudioInfoList.get(playIndex);
        initPlayer();
        initProgressBar();
    }

    private void playPrev() {
        // Same single-track restart as playNext, clearing the stop flag so the new refresh loop
        // keeps running.
        if (mediaAudioInfoList.size() == 1) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            MusicStatusSaver.isThreadStop = false;
            musicPlayerPause.setImageResource(R.drawable.pause);
            initProgressBar();
            return;
        }
        playIndex--;
        // Before the start, the index stays at 0; index 0 becomes -1 and is clamped back,
        // reloading the first item.
        if (playIndex < 0) {
            playIndex = 0;
        }
        mediaAudioInfo = mediaAudioInfoList.get(playIndex);
        initPlayer();
        initProgressBar();
    }

    /**
     * Polls about ten times a second; it only posts messages, leaving all view changes to the
     * handler on the main thread.
     */
    class SeekBarThread implements Runnable {
        @Override
        public void run() {
            while (mediaPlayer != null && !MusicStatusSaver.isThreadStop) {
                Message msg = handler.obtainMessage();
                msg.what = SEEKBAR_REFRESH;
                handler.sendMessage(msg);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop goes on until the flag or a null
                    // player ends it.
                    e.printStackTrace();
                }
            }
        }
    }

    private void startAudioInfoThread() {
        // Metadata parsing and file size lookup run off the main thread; the result reaches the
        // views through audioInfoStr and a handler message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MetaData metaData = FileUtil.getAudioMetaData(MusicPlayerActivity.this, mediaAudioInfo.getPath());
                // Bitrate is read as bits per second, so "320000" gives 320. A missing or
                // non-numeric value ends this thread before the info message is sent.
                int audioRate;
                try {
                    audioRate = Integer.parseInt(metaData.getBitrate()) / 1000;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                long size = new File(mediaAudioInfo.getPath()).length();
                String sizeString = StorageUtil.getFileSize(size);
                // Produces text like "mime | size | 320kb/s  | duration", using the parsed bitrate
                // and the file length formatted by StorageUtil.
                audioInfoStr = metaData.getMimeType() + " | " + sizeString
                        + " | " + audioRate + "kb/s  | " + metaData.getDuration();
                Message msg = handler.obtainMessage();
                msg.what = REFRESH_AUDIO_INFO;
                handler.sendMessage(msg);
                // FFmpeg metadata is requested after the info message, and its result comes back
                // as a broadcast on the meta action to audioMetaReceiver.
                FFmpegService.getMetaByFFmpeg(MusicPlayerActivity.this, mediaAudioInfo.getPath(),
                        "com.beer.audioMetaBroadcastIdx1");
            }
        }).start();
    }

    private void initAnimator() {
        // The disc is a centred square half the device width on each side.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                DeviceUtil.getDeviceWidth() / 2, DeviceUtil.getDeviceWidth() / 2);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        recordDiscImageView.setLayoutParams(params);
        animator = ObjectAnimator.ofFloat(recordDiscImageView, "rotation", 0f, 360.0f);
        // One full turn every 10 seconds at constant speed, repeating from 0 without end; later
        // pause and resume calls follow playback.
        animator.setDuration(10000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.start();
    }

    /**
     * Static so it can use only the static player, animator and icon; setting the stop flag ends
     * refresh loops and stops the handler's auto-advance while paused.
     */
    private static void playerPause() {
        mediaPlayer.pause();
        animator.pause();
        musicPlayerPause.setImageResource(R.drawable.play);
        MusicNotificationBar.updateRemoteViews(false);
        MusicStatusSaver.isThreadStop = true;

    }

    private void playerStart() {
        mediaPlayer.start();
        musicPlayerPause.setImageResource(R.drawable.pause);
        animator.resume();
        MusicNotificationBar.updateRemoteViews(true);
        // The flag is cleared before the worker starts, because the worker's loop exits at once
        // while the flag is set.
        MusicStatusSaver.isThreadStop = false;
        if (mediaPlayer.isPlaying()) {
            new Thread(new SeekBarThread()).start();
        }
    }

    /**
     * Shared entry point for the on-screen pause button and the notification's playOrPause
     * command.
     */
    public void playOrPause() {
        if (mediaPlayer.isPlaying()) {
            playerPause();
        } else {
            playerStart();
        }
    }

    private void resetMusicMeta() {
        audioInfoTextView.setText("");
        fileArtistValue.setText("");
        fileAlbumValue.setText("");
        fileAlbumArtistValue.setText("");
    }

    private void playerFinished() {
        // Marks playback as ended: refreshes stop, the disc pauses, the play icon and notification
        // show the stopped state, and the time shows the full duration.
        MusicStatusSaver.isThreadStop = true;
        animator.pause();
        musicPlayerPause.setImageResource(R.drawable.play);
        MusicNotificationBar.updateRemoteViews(false);
        progressBar.setProgress(100);
        musicPlayCurrentTime.setText(DateUtil.formatTime(mediaPlayer.getDuration()));
        MusicNotificationBar.updateNotification();
    }
}
