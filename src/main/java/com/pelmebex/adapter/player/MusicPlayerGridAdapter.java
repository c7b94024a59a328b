/*
 * Shows a list of MediaAudioInfo items as grid cells and opens MusicPlayerActivity when a cell is
 * tapped. getView either inflates a new cell and caches its child views in a ViewHolder kept as
 * the view's tag, or reuses a recycled cell's holder. On every bind it stores the current item on
 * the cell layout, fills the texts and icon, and attaches a click listener. The listener reads the
 * item back from the tapped view's tag, so a recycled cell opens the item it shows now.
 */
package com.pelmebex.adapter.player;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmebex.R;
import com.pelmebex.features.music.MusicPlayerActivity;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.FileUtil;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class MusicPlayerGridAdapter extends BaseAdapter {

    private Context						mContext;
    /**
     * Public and read on every bind and every tap; the whole list is sent to the player as its
     * playlist.
     */
    public  ArrayList<MediaAudioInfo> 	audioList;

	public MusicPlayerGridAdapter(Context mContext , ArrayList<MediaAudioInfo> audioList) {
		this.mContext = mContext;
		this.audioList = audioList;
	}

	public int getCount() {
		return audioList.size();
	}

	public Object getItem(int position) {
		return audioList.get(position);
	}

	public long getItemId(int position) {
		// Ids are just positions, so they change whenever audioList is reordered or shrunk.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so layout parameters on the item's root element are not
			// applied by the grid.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.music_player_grid_item_content, null);
			holder.taskId = convertView.findViewById(R.id.task_id_text_view);
			holder.displayName = convertView.findViewById(R.id.output_name_text_view);
			holder.durationTextView = convertView.findViewById(R.id.duration_text_view);
			holder.calendarTextView = convertView.findViewById(R.id.calendar_text_view);
			holder.fileSizeTextView = convertView.findViewById(R.id.file_size_text_view);
			holder.gridItemRelativeLayout = convertView.findViewById(R.id.grid_item_relativeLayout);
			holder.mAdsViewBanner = convertView.findViewById(R.id.ads_view_banner);
			holder.icFileTypeImageView = convertView.findViewById(R.id.ic_file_type_imageView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// All three steps run for new and recycled cells alike, so the tag, texts and listener
		// always match the item now at this position.
		setHolderTags(holder, position);
		setDataInner(holder , position);
		setClickListener(holder);
		return convertView;
	}

	private void setHolderTags(ViewHolder holder, int position) {
		MediaAudioInfo mediaAudioInfo = audioList.get(position);
	
        holder.gridItemRelativeLayout.setTag(mediaAudioInfo);

	}
	
	private void setClickListener(final ViewHolder holder){

		holder.gridItemRelativeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MediaAudioInfo mediaAudioInfo = (MediaAudioInfo)v.getTag();
				Intent i = new Intent(mContext , MusicPlayerActivity.class);
				i.putExtra("mediaAudioInfo", mediaAudioInfo);
				// indexOf compares with equals and returns the first match, so with duplicate
				// entries the player starts at the first equal item.
				i.putExtra("playIndex", audioList.indexOf(mediaAudioInfo));
				i.putExtra("mediaAudioInfoList", audioList);
				mContext.startActivity(i);
			}
		});
	}
	
	
	private void setDataInner(ViewHolder holder , int position){
		MediaAudioInfo item = audioList.get(position);
		holder.displayName.setText(item.getDisplayName());
		// The duration is divided by 1000 before conversion, so a value of 185000 becomes 185
		// seconds.
		holder.durationTextView.setText(DateUtil.convertSecondsToTime(item.getDuration()/1000L));
		holder.calendarTextView.setText(item.getLastModified());
		holder.fileSizeTextView.setText(item.getSizeString());
		FileUtil.setFileTypeIcon(holder.icFileTypeImageView, item.getType(), true);
	
		// banner ads only at fixed grid positions
		if(position == 5 ||position == 12||position == 15){
			AdsUtils.showAds(holder.mAdsViewBanner);
		}else {
			// Every other position hides the banner, which also clears a banner left over when a
			// cell from position 5, 12 or 15 is recycled elsewhere.
			holder.mAdsViewBanner.setVisibility(View.GONE);
		}
  
	}
	
	 /**
	  * Caches a cell's child views so findViewById runs only when a cell is first inflated.
	  */
	 public static class ViewHolder{
		 
		 public TextView taskId;
	     public TextView displayName;//文件名字
	     public TextView durationTextView;//音频时长
	     public TextView calendarTextView;//创建时间
	     public TextView fileSizeTextView;//文件大小
	     public RelativeLayout gridItemRelativeLayout;//整个item布局
		 public AdView mAdsViewBanner;

		 public ImageView icFileTypeImageView;
	 
	 }
	 
}
