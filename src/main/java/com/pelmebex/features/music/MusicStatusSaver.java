/*
 * Keeps one MediaPlayer, its track and the MusicPlayerActivity showing it in static fields, so a
 * player started by one activity instance carries over into the next. getPlayer reuses the running
 * player when the requested track has the same display name, and otherwise replaces it. reset
 * finishes the saved activity and releases the player.
 */
package com.pelmebex.features.music;

import android.media.MediaPlayer;
import android.widget.Toast;

import com.pelmebex.R;
import com.pelmebex.model.MediaAudioInfo;

import java.io.IOException;

public class MusicStatusSaver {

	public static MusicPlayerActivity savedMusicPlayerActivity;
	private static MediaPlayer savedMediaPlayer;
	private static MediaAudioInfo savedMediaAudioInfo;
	public static boolean isThreadStop;

	public static void reset(){
		if(savedMusicPlayerActivity != null){
			savedMusicPlayerActivity.finish();
			savedMusicPlayerActivity = null;
		}
		savedMediaAudioInfo = null;
		if(savedMediaPlayer != null){
			savedMediaPlayer.reset();
			savedMediaPlayer.release();
			savedMediaPlayer = null;
		}
		
		isThreadStop = true;

	}


	/**
	 * Tracks match by display name ignoring case, not by path; with nothing saved there is no
	 * match.
	 */
	private static boolean isSameMusic(MediaAudioInfo mediaAudioInfo) {
		if(savedMediaAudioInfo == null)
			return false;
		if (savedMediaAudioInfo.getDisplayName().equalsIgnoreCase(mediaAudioInfo.getDisplayName())) {
			return true;
		} else {
			return false;
		}
	}

	public static MediaPlayer getPlayer(MusicPlayerActivity musicPlayerActivity, MediaAudioInfo mediaAudioInfo){
		// Same track: the previous screen (when it is another one) is closed and the running player
		// is kept and returned without restarting.
		if(isSameMusic(mediaAudioInfo)){
			if(savedMusicPlayerActivity != musicPlayerActivity)
				savedMusicPlayerActivity.finish();
		} else {
			if(savedMediaPlayer != null){
				savedMediaPlayer.reset();
				savedMediaPlayer.release();
			}
			
			// The new player and track are recorded before loading, so they stay recorded even if
			// prepare fails and the toast is shown. prepare runs on the calling thread.
			MediaPlayer mediaPlayer = new MediaPlayer();    
			savedMediaPlayer = mediaPlayer;
			savedMediaAudioInfo = mediaAudioInfo;
			try {   
				mediaPlayer.setDataSource(mediaAudioInfo.getPath());     
				mediaPlayer.prepare();     
				mediaPlayer.start(); 

			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(
						musicPlayerActivity,
						musicPlayerActivity.getResources().getString(
								R.string.file_not_supported),Toast.LENGTH_LONG).show();
			}
		}

		savedMusicPlayerActivity = musicPlayerActivity;
		isThreadStop = false;
		return savedMediaPlayer;
	}
}
