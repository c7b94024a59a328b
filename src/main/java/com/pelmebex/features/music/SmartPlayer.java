/*
 * Shows a small looping audio player inside a given screen, holding everything in static fields so
 * only one track plays at a time. startPlayer binds and shows the player views, then prepares the
 * track on a background thread. Once the track is prepared it starts, and mHandler shows the
 * animation and a progress bar in seconds that a refresh thread updates every 100 ms. closePlayer
 * stops the refresh loop, releases the player and hides the views, and the close button calls it.
 */
package com.pelmebex.features.music;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmebex.R;
import com.pelmebex.utils.CommonUtils;

import java.io.IOException;

import pl.droidsonroids.gif.GifImageView;

public class SmartPlayer {
	private static final int SET_PROGRESS = 3;
	private static final int SHOW_AND_START_PROGRESS = 4;

	private static ProgressBar playerProgressBar, playerLoadingProgressBar;
	private static GifImageView melodyGifImageView;
	private static ImageView playerCloseImageView;
	private static RelativeLayout playerRelativeLayout;
	private static TextView playerTitleTextView;

	private static MediaPlayer mediaPlayer;

	/**
	 * Set by startPlayer before the views are bound, since findPlayerView writes the title and the
	 * load thread reads the path.
	 */
	private static String musicTitle, musicPath;
	/**
	 * Written on the main thread and read by the refresh thread; true ends the refresh loop and
	 * blocks progress updates.
	 */
	private static volatile boolean isThreadStop;
	private static Thread seekBarThread;

	public static void startPlayer(View view, String musicTitle, String musicPath){
		SmartPlayer.musicTitle = musicTitle;
		SmartPlayer.musicPath = musicPath;
		findPlayerView(view);
		startPlayerThread();
	}

	public static void startPlayer(Activity activity, String musicTitle, String musicPath){
		SmartPlayer.musicTitle = musicTitle;
		SmartPlayer.musicPath = musicPath;
		findPlayerView(activity);
		startPlayerThread();
	}

	/**
	 * Both overloads bind the same view ids, from a container view or from the activity's layout.
	 * Each call replaces the bound views and makes the player visible.
	 */
	private static void findPlayerView(View view){
		playerRelativeLayout = view.findViewById(R.id.player_relativeLayout);
		playerTitleTextView = view.findViewById(R.id.player_title_textView);
		playerProgressBar = view.findViewById(R.id.player_progressBar);
		playerLoadingProgressBar = view.findViewById(R.id.player_loading_progressBar);
		melodyGifImageView = view.findViewById(R.id.melody_gif_imageView);
		playerCloseImageView = view.findViewById(R.id.player_close_imageView);
		
		playerRelativeLayout.setVisibility(View.VISIBLE);
		playerTitleTextView.setText(musicTitle);
		playerTitleTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		playerCloseImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePlayer();
			}
		});

	}

	private static void findPlayerView(Activity activity){
		playerRelativeLayout = activity.findViewById(R.id.player_relativeLayout);
		playerTitleTextView = activity.findViewById(R.id.player_title_textView);
		playerProgressBar = activity.findViewById(R.id.player_progressBar);
		playerLoadingProgressBar = activity.findViewById(R.id.player_loading_progressBar);
		melodyGifImageView = activity.findViewById(R.id.melody_gif_imageView);
		playerCloseImageView = activity.findViewById(R.id.player_close_imageView);
		
		playerRelativeLayout.setVisibility(View.VISIBLE);
		playerTitleTextView.setText(musicTitle);
		playerTitleTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
		playerCloseImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePlayer();
			}
		});

	}

	/**
	 * Works before any start, since each step checks for null. Setting the flag first lets the
	 * refresh thread exit on its next check.
	 */
	public static void closePlayer(){
		isThreadStop = true;
		if(mediaPlayer != null){
			mediaPlayer.reset();  
			mediaPlayer.release();  
			mediaPlayer = null;
		}

		if(playerRelativeLayout != null)
			playerRelativeLayout.setVisibility(View.GONE);
	}

	private static void startPlayerThread(){
		// The loading spinner appears on the calling thread and is hidden only by the
		// SHOW_AND_START_PROGRESS case after preparation.
		playerLoadingProgressBar.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			public void run() {
		// The thread works on its own reference, as closePlayer may clear the field meanwhile.
		MediaPlayer player = mediaPlayer;
		try {  
			if(player == null){
				// The first track creates the player; later tracks reset the existing one so it
				// accepts a new data source.
				player = mediaPlayer = new MediaPlayer();
			} else {
				player.reset();  
				
			}

			// 设置数据源  
			player.setDataSource(musicPath);  
			player.setLooping(true);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
					Message msg = mHandler.obtainMessage();
					msg.what = SHOW_AND_START_PROGRESS;
					mHandler.sendMessage(msg);
				}
			});

			player.prepare();

		} catch (IOException e) {  
			e.printStackTrace();  
			// A source that can't be read or prepared closes the player instead of loading on.
			mHandler.post(new Runnable() {
				public void run() {
					closePlayer();
				}
			});
		} catch (IllegalStateException e) {
			// closePlayer released the player while it was being set up.
			e.printStackTrace();
		}
			}
		}).start();
		
	}

	/**
	 * Sends SET_PROGRESS every 100 ms and exits once the player is null or isThreadStop is true,
	 * so closePlayer ends it within one sleep.
	 */
	static class SeekBarThread implements Runnable{
		@Override
		public void run() {
			while(mediaPlayer != null && !isThreadStop){
				Message msg = mHandler.obtainMessage();
				msg.what = SET_PROGRESS;
				mHandler.sendMessage(msg);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void initProgressBar(){
		playerProgressBar.setVisibility(View.VISIBLE);

		// Both values are in whole seconds: a 185000 ms track gives a maximum of 185, and a
		// position of 62400 ms shows 62.
		playerProgressBar.setMax(CommonUtils.longToInt(mediaPlayer.getDuration()/1000));
		playerProgressBar.setProgress(mediaPlayer.getCurrentPosition()/1000);

		// Cleared before the alive check, so a refresh thread that has not yet noticed a close
		// keeps looping for the new track.
		isThreadStop = false;
		// One refresh thread serves each track in turn, so a new track starts none while it runs.
		if (seekBarThread == null || !seekBarThread.isAlive()) {
			seekBarThread = new Thread(new SeekBarThread());
			seekBarThread.start();
		}
	}

	/**
	 * Bound to the looper of the thread that first loads the class, so that must be the main
	 * thread for these view updates to work.
	 */
	final static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SET_PROGRESS:
				// Progress is pushed only while the track plays; after a close the bar keeps its
				// last value.
				if(!isThreadStop && mediaPlayer != null && mediaPlayer.isPlaying()){
					int position = mediaPlayer.getCurrentPosition();
					playerProgressBar.setProgress(position/1000);
				}
				break;
			case SHOW_AND_START_PROGRESS:
				// closePlayer may have run since the player was prepared.
				if (mediaPlayer == null) {
					break;
				}
				melodyGifImageView.setVisibility(View.VISIBLE);
				playerLoadingProgressBar.setVisibility(View.GONE);
				initProgressBar();
				break;
			default:
				break;
			}
		}

	};
}
