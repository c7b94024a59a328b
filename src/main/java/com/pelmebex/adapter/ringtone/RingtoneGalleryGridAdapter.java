/*
 * Shows Ringtone entries as grid cells whose play button broadcasts the chosen ringtone and whose
 * download button queues it as a download. getView inflates a cell, caches its views in a
 * ViewHolder and attaches both click listeners only on first inflation. On every bind it builds a
 * new HolderAndRingtone and sets it as the tag of the cell layout, play button and download
 * button. The listeners read that tag from the clicked view at click time, so a recycled cell's
 * buttons act on the ringtone it currently shows.
 */
package com.pelmebex.adapter.ringtone;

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
import com.pelmebex.database.DownloadTaskDAOImpl;
import com.pelmebex.model.DownloadItem;
import com.pelmebex.model.Ringtone;
import com.pelmebex.thread.DownloadAsyncTask;
import com.pelmebex.utils.ApiUtils;

import java.util.ArrayList;

public class RingtoneGalleryGridAdapter extends BaseAdapter {

    private Context						mContext;
    public  ArrayList<Ringtone>         ringtoneList;

	public RingtoneGalleryGridAdapter(Context mContext , ArrayList<Ringtone> ringtoneList) {
		this.mContext = mContext;
		this.ringtoneList = ringtoneList;
	}

	public int getCount() {
		return ringtoneList.size();
	}

	public Object getItem(int position) {
		return ringtoneList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.ringtone_gallery_grid_item, null);
			holder.title = convertView.findViewById(R.id.title_textView);
			holder.durationTextView = convertView.findViewById(R.id.duration_text_view);
			holder.fileSizeTextView = convertView.findViewById(R.id.file_size_text_view);
			holder.flagImageView = convertView.findViewById(R.id.ic_flag_imageView);
			holder.playImageView = convertView.findViewById(R.id.ic_play_imageView);
			holder.downloadImageView = convertView.findViewById(R.id.download_imageView);
			holder.gridItemRelativeLayout = convertView.findViewById(R.id.grid_item_relativeLayout);
			convertView.setTag(holder);
			// Attached once per inflated cell; the listeners stay correct across reuse because
			// they take the ringtone from the view's tag, not from the position at creation.
			setClickListener(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Runs on every bind, new or recycled, so the tags are replaced before any later click can
		// read them.
		setHolderTags(holder , position);
		setDataInner(holder , position);
		return convertView;
	}

	private void setHolderTags(ViewHolder holder , int position) {
		Ringtone ringtone = ringtoneList.get(position);
		// A fresh tag for each bind; the same instance is shared by the three views below.
		HolderAndRingtone tag = new HolderAndRingtone(holder , ringtone);
		tag.setPosition(position);
        holder.gridItemRelativeLayout.setTag(tag);
        holder.playImageView.setTag(tag);
        holder.downloadImageView.setTag(tag);
	}
	
	private void setClickListener(final ViewHolder holder){

		holder.playImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HolderAndRingtone tag = (HolderAndRingtone)v.getTag();
				// Only sends the ringtone out as a broadcast extra; playback is left to whichever
				// receiver is registered for this action.
				Intent intent = new Intent("com.pelmebex.home.ringtoneGalleryListView_msg");
				intent.putExtra("ringtone", tag.getRingtone());
				mContext.sendBroadcast(intent);
			}
		});
		
		holder.downloadImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				HolderAndRingtone tag = (HolderAndRingtone)v.getTag();
				// The item carries source type 3, the ringtone's download URL and its title as the
				// output name.
				DownloadItem ditem = new DownloadItem();
				ditem.setSourceType(3);//下载来源
				ditem.setUrl(tag.getRingtone().getDownloadUrl());
				ditem.setOutputName(tag.getRingtone().getTitle());
				ditem.setSourceType(3);
				DownloadTaskDAOImpl dao = new DownloadTaskDAOImpl(mContext);
				// The DAO returns the stored item, and that returned item, not ditem, is what gets
				// logged and handed to the task.
				DownloadItem item = dao.insertDownloadTask(ditem);
				//发送下载log
				ApiUtils.sendDownloadLog(item , 0 , 0L , mContext);
				
				// The task gets the context, the stored item and a null third argument, and is
				// started with 500 as its execute argument.
				DownloadAsyncTask task = new DownloadAsyncTask(mContext , item , null);
				task.execute(500);
			}
		});
	}
	
	private void setDataInner(ViewHolder holder , int position){
		Ringtone item = ringtoneList.get(position);
		holder.title.setText(item.getTitle());
		holder.durationTextView.setText(item.getDuration());
		holder.fileSizeTextView.setText(item.getFileSize());
		// The constant is compared first, so a null flag falls through to the hidden case instead
		// of throwing; "1" shows the hot icon and "2" the new icon.
		if("1".equalsIgnoreCase(item.getFlag())){
			holder.flagImageView.setImageResource(R.drawable.ic_hot);
			holder.flagImageView.setVisibility(View.VISIBLE);
		}else if("2".equalsIgnoreCase(item.getFlag())){
			holder.flagImageView.setImageResource(R.drawable.ic_new);
			holder.flagImageView.setVisibility(View.VISIBLE);
		}else{
			// Any other flag hides the icon, which also clears an icon left from the cell's
			// previous ringtone.
			holder.flagImageView.setVisibility(View.GONE);
		}
	}
	
	 public static class ViewHolder{
		 
	     public TextView taskId;
	     public TextView title;//文件名字
	     public TextView durationTextView;//音频时长
	     public TextView fileSizeTextView;//文件大小
	     public TextView downloadAmountTextView;
	     public ImageView flagImageView;
	     public ImageView playImageView;
	     public ImageView downloadImageView;
	     
	     public RelativeLayout gridItemRelativeLayout;//整个item布局
	 }
	 
	 /**
	  * Tag object that ties a cell's holder to the ringtone and list position it was last bound
	  * to; the click handlers read only the ringtone.
	  */
	 private class HolderAndRingtone{
		 
		 private ViewHolder holder;
		 
		 private Ringtone   ringtone;
		 private int position;//列表索引
		 
		 public HolderAndRingtone(ViewHolder holder , Ringtone ringtone){
			 this.holder = holder;
			 this.ringtone = ringtone;
		 }

		public ViewHolder getHolder() {
			return holder;
		}

		public void setHolder(ViewHolder holder) {
			this.holder = holder;
		}

		public Ringtone getRingtone() {
			return ringtone;
		}

		public void setRingtone(Ringtone ringtone) {
			this.ringtone = ringtone;
		}

		public int getPosition() {
			return position;
		}

		public void setPosition(int position) {
			this.position = position;
		}
		
		 
	 }
	 
}
