/*
 * Binds MediaAudioInfo items into grid rows that expand into a tool bar with play, share, open
 * with, set as, info, rename and delete actions. getView recycles rows through a ViewHolder tag,
 * then rebinds each action view's tag to the current item, so listeners installed once per
 * inflated row act on the item currently shown. Tapping a row hides the bar of the previously
 * tapped row and toggles its own. The open state is kept on each MediaAudioInfo so it survives
 * recycling. Deletion removes the file, the list entry and the MediaStore record, and updateView
 * applies a new path to a row.
 */
package com.pelmebex.adapter.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.R;
import com.pelmebex.features.music.MusicPlayerActivity;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.utils.WidgetUtils;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class AudioManagerGridAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The last row tapped, with the holder and position it had at that time; null until the first
     * tap.
     */
    private ViewHolderAndMediaAudioInfo currentViewHolderAndMediaAudioInfo;

    /**
     * Public and shared: the play action passes this same list to the player, and deletion removes
     * entries from it directly.
     */
    public ArrayList<MediaAudioInfo> audioList;

    public AudioManagerGridAdapter(Context context,
                                   ArrayList<MediaAudioInfo> audioList) {
        super();
        this.mContext = context;
        this.audioList = audioList;

    }

    @Override
    public int getCount() {
        return this.audioList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.audioList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Children are looked up and listeners installed only when a row is first inflated;
        // recycled rows reuse the holder stored as the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.audio_manager_grid_item, null);
            viewHolder.displayName = convertView.findViewById(R.id.output_name_text_view);
            viewHolder.durationTextView = convertView.findViewById(R.id.duration_text_view);
            viewHolder.createTimeTextView = convertView.findViewById(R.id.create_time_text_view);
            viewHolder.fileSizeTextView = convertView.findViewById(R.id.file_size_text_view);
            viewHolder.gridItemRelativeLayout = convertView.findViewById(R.id.grid_item_relativeLayout);
            viewHolder.icFileTypeImageView = convertView.findViewById(R.id.ic_file_type_imageView);
            viewHolder.audioToolsRelativeLayout = convertView.findViewById(R.id.audio_tools_relativeLayout);
            viewHolder.playLayout = convertView.findViewById(R.id.play_layout);
            viewHolder.shareLayout = convertView.findViewById(R.id.share_layout);
            viewHolder.openWithLayout = convertView.findViewById(R.id.open_with_layout);
            viewHolder.setAsLayout = convertView.findViewById(R.id.set_as_layout);
            viewHolder.infoLayout = convertView.findViewById(R.id.info_layout);
            viewHolder.deleteLayout = convertView.findViewById(R.id.delete_layout);
            viewHolder.renameLayout = convertView.findViewById(R.id.rename_layout);
            viewHolder.mAdsViewBanner = convertView.findViewById(R.id.ads_view_banner);
            convertView.setTag(viewHolder);
            setClickListener(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        setHolderTags(viewHolder, position);
        setDataInner(viewHolder, position);
        return convertView;
    }

    /**
     * Builds a fresh pairing for this bind. The row itself, play, info and rename get the pairing,
     * while share, open with, set as and delete get the bare MediaAudioInfo, so each listener must
     * cast its tag to the matching type.
     */
    private void setHolderTags(ViewHolder viewHolder, int position) {
        MediaAudioInfo m = audioList.get(position);
        ViewHolderAndMediaAudioInfo holderInfo = new ViewHolderAndMediaAudioInfo();
        holderInfo.setMediaAudioInfo(m);
        holderInfo.setPosition(position);
        holderInfo.setViewHolder(viewHolder);
        viewHolder.gridItemRelativeLayout.setTag(holderInfo);
        viewHolder.playLayout.setTag(holderInfo);
        viewHolder.shareLayout.setTag(m);
        viewHolder.openWithLayout.setTag(m);
        viewHolder.setAsLayout.setTag(m);
        viewHolder.deleteLayout.setTag(m);
        viewHolder.infoLayout.setTag(holderInfo);
        viewHolder.renameLayout.setTag(holderInfo);
    }

    private void setClickListener(ViewHolder holder) {
        holder.gridItemRelativeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ApiUtils.sendAccessLog("18_0_0_0_1", mContext);
                ViewHolderAndMediaAudioInfo holderInfo = (ViewHolderAndMediaAudioInfo) v.getTag();
                // Example: tap row 3, then row 7. Row 3's bar is hidden and its flag cleared, then
                // row 7's flag flips to shown. Tapping row 7 again skips this collapse because the
                // positions match, and just flips the flag back.
                if (currentViewHolderAndMediaAudioInfo != null) {
                    if (holderInfo.position != currentViewHolderAndMediaAudioInfo.position) {
                        currentViewHolderAndMediaAudioInfo.getViewHolder().audioToolsRelativeLayout.setVisibility(View.GONE);
                        currentViewHolderAndMediaAudioInfo.getMediaAudioInfo().setToolsLayoutShow(false);
                    }
                }
                ViewHolder viewHolder = holderInfo.getViewHolder();
                MediaAudioInfo m = holderInfo.getMediaAudioInfo();
                // The flag on the model, not the view's visibility, decides the toggle, so
                // setDataInner can restore the same state when the row is recycled.
                if (m.isToolsLayoutShow()) {
                    viewHolder.audioToolsRelativeLayout.setVisibility(View.GONE);
                    m.setToolsLayoutShow(false);
                } else {
                    viewHolder.audioToolsRelativeLayout.setVisibility(View.VISIBLE);
                    m.setToolsLayoutShow(true);
                }
                currentViewHolderAndMediaAudioInfo = holderInfo;
            }
        });
        holder.playLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewHolderAndMediaAudioInfo holderInfo = (ViewHolderAndMediaAudioInfo) v.getTag();
                Intent intent = new Intent(mContext, MusicPlayerActivity.class);
                intent.putExtra("mediaAudioInfo", holderInfo.getMediaAudioInfo());
                // The player receives the tapped item, the whole list and the item's index in that
                // list.
                intent.putExtra("mediaAudioInfoList", audioList);
                intent.putExtra("playIndex", holderInfo.getPosition());
                mContext.startActivity(intent);
            }
        });
        holder.shareLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MediaAudioInfo m = (MediaAudioInfo) v.getTag();
                CommonUtils.shareWith(mContext, m.getPath());
            }
        });
        holder.openWithLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MediaAudioInfo m = (MediaAudioInfo) v.getTag();
                CommonUtils.openWith(mContext, m.getPath());
            }
        });
        holder.setAsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MediaAudioInfo m = (MediaAudioInfo) v.getTag();
                WidgetUtils.setAs(mContext, m.getPath());
            }
        });
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MediaAudioInfo m = (MediaAudioInfo) v.getTag();
                deleteAudio(m);
            }
        });
        holder.renameLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewHolderAndMediaAudioInfo holderInfo = (ViewHolderAndMediaAudioInfo) v.getTag();
                MediaAudioInfo m = holderInfo.getMediaAudioInfo();
                String path = m.getPath();
                // Passes the position from bind time and the current path; updateView takes a
                // position and a new path in the same shape.
                WidgetUtils.popupRename(mContext, holderInfo.getPosition(), path, "com.pelmebex.audio.manager_rename_msg");
            }
        });
        holder.infoLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ViewHolderAndMediaAudioInfo holderInfo = (ViewHolderAndMediaAudioInfo) v.getTag();
                MediaAudioInfo m = holderInfo.getMediaAudioInfo();
                WidgetUtils.viewAudioInfo(mContext, m);
            }
        });

    }

    /**
     * 删除音频
     *
     * @param audioInfo 音频信息
     */
    private void deleteAudio(final MediaAudioInfo audioInfo) {

        // Shows a confirmation dialog naming the file. The item is captured in the final
        // parameter, so the listeners act on it even if the row is rebound while the dialog is
        // open.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View view = LayoutInflater.from(mContext).inflate(R.layout.popup_delete_audio_dialog, null);
        TextView submitTextView = view.findViewById(R.id.submit_delete_textView);
        TextView cancelTextView = view.findViewById(R.id.cancel_delete_button);
        TextView descTextView = view.findViewById(R.id.desc_textView);
        descTextView.setText(audioInfo.getDisplayName());
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        submitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A file that is there and can't be deleted keeps its row and entry.
                File f = new File((audioInfo.getPath()));
                // A file that no longer exists passes this check, so its entry is still removed
                // from the list and from MediaStore.
                if (f.exists() && !f.delete()) {
                    dialog.cancel();
                    Toast.makeText(mContext, R.string.delete_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                // The list is updated and the grid refreshed once the file is gone. remove uses
                // the same instance that is stored in the list.
                audioList.remove(audioInfo);
                // Refreshes the grid so rows rebind against the shortened list; positions after
                // the removed item shift down by one.
                AudioManagerGridAdapter.this.notifyDataSetChanged();
                dialog.cancel();
                // The MediaStore record is removed by path after the list update, once the file is
                // gone or was already absent.
                CommonUtils.deleteAudioFromMediaStore(mContext, audioInfo.getPath());
                Toast.makeText(mContext, mContext.getResources().getString(R.string.delete_successfully), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The tool bar's visibility is restored from the item's flag on every bind, since a recycled
     * row may still show the bar of the item it held before.
     */
    private void setDataInner(ViewHolder holder, int position) {
        MediaAudioInfo m = audioList.get(position);
        holder.displayName.setText(m.getDisplayName());
        // Milliseconds are truncated to whole seconds, so 61500 becomes 61 before formatting.
        holder.durationTextView.setText(DateUtil.convertSecondsToTime((m.getDuration() / 1000)));
        holder.createTimeTextView.setText(m.getLastModified());
        holder.fileSizeTextView.setText(m.getSizeString());
        FileUtil.setFileTypeIcon(holder.icFileTypeImageView, m.getType(), true);
        boolean toolsLayoutShow = m.isToolsLayoutShow();
        if (!toolsLayoutShow) {
            holder.audioToolsRelativeLayout.setVisibility(View.GONE);
        } else {
            holder.audioToolsRelativeLayout.setVisibility(View.VISIBLE);
        }
        // Banners appear only at positions 5, 12 and 20 and are hidden elsewhere, so recycled rows
        // do not carry one over.
        if (position == 12 || position == 20 || position == 5) {
            AdsUtils.showAds(holder.mAdsViewBanner);
        } else {
            holder.mAdsViewBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Expects a row view returned by getView, whose tag is the ViewHolder; a null view is ignored.
     * Data is updated first and the tags are rebuilt after, so the row's listeners see the new
     * path.
     */
    public void updateView(View view, int position, String newName) {
        if (null == view) return;
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        setDataOutter(viewHolder, position, newName);
        setHolderTags(viewHolder, position);
    }

    /**
     * Treats newName as the full new path. It replaces the item's path, and FileUtil.getFileName
     * of it becomes the display name and the row text. Only the name is refreshed; duration, date
     * and size stay as they were.
     */
    private void setDataOutter(ViewHolder holder, int position, String newName) {
        String displayName = FileUtil.getFileName(newName);
        MediaAudioInfo m = audioList.get(position);
        m.setPath(newName);
        m.setDisplayName(displayName);
        holder.displayName.setText(displayName);
    }

    /**
     * Caches the row's child views so recycled rows skip the lookups.
     */
    public static class ViewHolder {

        public RelativeLayout playLayout;
        public RelativeLayout shareLayout;
        public RelativeLayout openWithLayout;
        public RelativeLayout setAsLayout;
        public RelativeLayout infoLayout;
        public RelativeLayout deleteLayout;
        public RelativeLayout renameLayout;
        public TextView displayName;
        public TextView durationTextView;
        public TextView createTimeTextView;
        public TextView fileSizeTextView;
        public RelativeLayout audioToolsRelativeLayout;
        public RelativeLayout gridItemRelativeLayout;
        public ImageView icFileTypeImageView;
        public AdView mAdsViewBanner;
    }

    /**
     * A snapshot of one bind: the holder, the item and the position at the time setHolderTags ran.
     * A newer bind of the same row replaces its tags with a new pairing.
     */
    public class ViewHolderAndMediaAudioInfo {
        ViewHolder viewHolder;
        MediaAudioInfo mediaAudioInfo;
        int position;

        public ViewHolder getViewHolder() {
            return viewHolder;
        }

        public void setViewHolder(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public MediaAudioInfo getMediaAudioInfo() {
            return mediaAudioInfo;
        }

        public void setMediaAudioInfo(MediaAudioInfo mediaAudioInfo) {
            this.mediaAudioInfo = mediaAudioInfo;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

}
