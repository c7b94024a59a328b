/*
 * Shows download and conversion tasks as list rows, each with a tools panel that opens on tap and
 * actions to play, share, open with, set as, show info or delete. getView reuses or inflates a
 * row, keeps its views in a ViewHolder stored as the row's tag, binds the click listeners, fills
 * the row as an error row or a normal row, and then tags the views with the current item. The
 * listeners hold no item of their own: each click reads the item back from the tag of the clicked
 * view. The open or closed state of the tools panel lives in each TaskItem and in
 * currentHolderAndTaskItem, so only one row's panel stays open. updateView lets a caller refresh
 * the progress of a row on screen without rebuilding the whole list.
 */
package com.pelmebex.adapter.me;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.R;
import com.pelmebex.database.DownloadTaskDAOImpl;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.music.MusicPlayerActivity;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.model.TaskItem;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.utils.StorageUtil;
import com.pelmebex.utils.WidgetUtils;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

import nl.bravobit.ffmpeg.FFtask;

public class TaskAdapter extends BaseAdapter {
    /**
     * The row whose panel was toggled last, or null before any tap. showTools uses it to close
     * that row's panel when a different position is tapped.
     */
    private ViewHolderAndTaskItem currentHolderAndTaskItem;

    /**
     * Groups a row's holder, item and position so the row containers' click handler can reach both
     * the views and the model. showTools compares positions to tell whether the tap is on the same
     * row as before.
     */
    public class ViewHolderAndTaskItem {
        ViewHolder viewHolder;
        TaskItem taskItem;
        int position;

        public ViewHolder getViewHolder() {
            return viewHolder;
        }

        public void setViewHolder(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        public TaskItem getTaskItem() {
            return taskItem;
        }

        public void setTaskItem(TaskItem taskItem) {
            this.taskItem = taskItem;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }


    private Context mContext;
    /**
     * The caller's own list, not a copy made here, so removals done in deleteTask are also seen by
     * whoever passed it in.
     */
    public ArrayList<TaskItem> taskList;

    public TaskAdapter(Context mContext, ArrayList<TaskItem> taskList) {
        this.mContext = mContext;
        this.taskList = taskList;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is inflated. It is stored
     * as the row's tag, and both getView and updateView read it back from there.
     */
    public static class ViewHolder {
        public ImageView icFileTypeImageView;
        public TextView outputName;
        public TextView fileSizeTextView;
        public TextView createTimeTextView;
        public TextView audioConvertingText;
        public TextView audioConvertingPercentage;
        public ProgressBar progressBar;
        public RelativeLayout gridItemRelativeLayout;
        public RelativeLayout errorMessageRelativeLayout;
        public RelativeLayout audioToolsRelativeLayout;
        //tools layout
        public RelativeLayout playLayout;
        public RelativeLayout shareLayout;
        public RelativeLayout openWithLayout;
        public RelativeLayout setAsLayout;
        public RelativeLayout infoLayout;
        public RelativeLayout deleteLayout;
        public RelativeLayout renameLayout;
        //error message layout
        public TextView errorMessageTextView;
        public TextView errorInputFileTextView;
        public TextView errorCreateTimeTextView;

        public AdView mAdsViewBanner;
    }

    @Override
    public int getCount() {
        return taskList.size();
    }

    @Override
    public Object getItem(int position) {
        return taskList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after a delete the ids move down one place and do not
        // stay tied to a task.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // No view to recycle: inflate a row, look up every child view once and store the holder in
        // the tag. Otherwise the holder from the earlier inflate is reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.convert_task_item, null);

            viewHolder.gridItemRelativeLayout = convertView.findViewById(R.id.grid_item_relativeLayout);
            viewHolder.errorMessageRelativeLayout = convertView.findViewById(R.id.error_message_relativeLayout);
            viewHolder.audioToolsRelativeLayout = convertView.findViewById(R.id.audio_tools_relativeLayout);

            viewHolder.outputName = convertView.findViewById(R.id.output_name_text_view);
            viewHolder.fileSizeTextView = convertView.findViewById(R.id.file_size_text_view);
            viewHolder.createTimeTextView = convertView.findViewById(R.id.create_time_text_view);

            viewHolder.audioConvertingText = convertView.findViewById(R.id.audio_converting_text_view);
            viewHolder.audioConvertingPercentage = convertView.findViewById(R.id.audio_converting_percentage_text_view);
            viewHolder.progressBar = convertView.findViewById(R.id.audio_convert_progress_bar);

            viewHolder.icFileTypeImageView = convertView
                    .findViewById(R.id.ic_file_type_imageView);

            //tools layout
            viewHolder.playLayout = convertView.findViewById(R.id.play_layout);
            viewHolder.shareLayout = convertView.findViewById(R.id.share_layout);
            viewHolder.openWithLayout = convertView.findViewById(R.id.open_with_layout);
            viewHolder.setAsLayout = convertView.findViewById(R.id.set_as_layout);
            viewHolder.infoLayout = convertView.findViewById(R.id.info_layout);
            viewHolder.deleteLayout = convertView.findViewById(R.id.delete_layout);
            viewHolder.renameLayout = convertView.findViewById(R.id.rename_layout);

            //error message layout
            viewHolder.errorMessageTextView = convertView.findViewById(R.id.error_message_textView);
            viewHolder.errorInputFileTextView = convertView.findViewById(R.id.error_input_file_textView);
            viewHolder.errorCreateTimeTextView = convertView.findViewById(R.id.error_create_time_text_view);

            viewHolder.mAdsViewBanner = convertView.findViewById(R.id.ads_view_banner);

            // Stored so that later getView calls with this recycled view, and updateView, can get
            // the holder back.
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set again on every bind. They depend only on view tags, so the same
        // listeners work for whichever item the row now shows.
        setClickListener(viewHolder);

        setDataInner(viewHolder, position);

        // Runs on recycled views too. Without it the tags would still point at the item the row
        // showed before, and clicks would act on the wrong task.
        setHolderTags(viewHolder, position);

        return convertView;
    }

    private void setClickListener(ViewHolder viewHolder) {
        // Both the normal container and the error container toggle the panel, so failed tasks can
        // still reach info and delete.
        viewHolder.gridItemRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTools(v);
            }
        });
        viewHolder.errorMessageRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTools(v);
            }
        });
        viewHolder.playLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the TaskItem set by setHolderTags. Only the output path and name go
                // to the player, the list extra is empty, and the index is 0.
                TaskItem taskItem = (TaskItem) v.getTag();
                MediaAudioInfo mediaAudioInfo = new MediaAudioInfo();
                mediaAudioInfo.setPath(taskItem.getOutputFilePath());
                mediaAudioInfo.setDisplayName(taskItem.getOutputName());
                Intent intent = new Intent(mContext, MusicPlayerActivity.class);
                intent.putExtra("mediaAudioInfo", mediaAudioInfo);
                ArrayList<MediaAudioInfo> mediaAudioInfoList = new ArrayList<>();
                intent.putExtra("mediaAudioInfoList", mediaAudioInfoList);
                intent.putExtra("playIndex", 0);
                mContext.startActivity(intent);
            }
        });
        viewHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskItem taskItem = (TaskItem) v.getTag();
                CommonUtils.shareWith(mContext, taskItem.getOutputFilePath());
            }
        });
        viewHolder.openWithLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskItem taskItem = (TaskItem) v.getTag();
                CommonUtils.openWith(mContext, taskItem.getOutputFilePath());
            }
        });
        viewHolder.setAsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskItem taskItem = (TaskItem) v.getTag();
                WidgetUtils.setAs(mContext, taskItem.getOutputFilePath());
            }
        });
        viewHolder.infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info view's tag is the TaskItem, which popupTaskDetail reads back.
                popupTaskDetail(v);
            }
        });
        viewHolder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskItem taskItem = (TaskItem) v.getTag();
                // Opens a confirmation dialog. Nothing is removed until its submit button is
                // pressed.
                deleteTask(taskItem);
            }
        });
    }

    /**
     * Expects the view's tag to be a ViewHolderAndTaskItem. Example: the panel is open on row 2
     * and row 4 is tapped. Row 2's panel is hidden and its flag cleared, row 4 opens, and row 4
     * becomes current. Tapping row 4 again skips the collapse step, because the position is the
     * same, and closes it through its own flag.
     */
    private void showTools(View view) {
        ViewHolderAndTaskItem viewHolderAndTaskItem = (ViewHolderAndTaskItem) view.getTag();
        if (currentHolderAndTaskItem != null) {
            if (viewHolderAndTaskItem.position != currentHolderAndTaskItem.position) {
                currentHolderAndTaskItem.getViewHolder().audioToolsRelativeLayout.setVisibility(View.GONE);
                currentHolderAndTaskItem.getTaskItem().setToolsLayoutShow(false);
            }
        }
        ViewHolder viewHolder = viewHolderAndTaskItem.getViewHolder();
        TaskItem taskItem = viewHolderAndTaskItem.getTaskItem();
        if (taskItem.isToolsLayoutShow()) {
            viewHolder.audioToolsRelativeLayout.setVisibility(View.GONE);
            taskItem.setToolsLayoutShow(false);
        } else {
            viewHolder.audioToolsRelativeLayout.setVisibility(View.VISIBLE);
            // Resets which actions are visible for this item before the panel is shown.
            initToolsStatus(viewHolder, taskItem);
            taskItem.setToolsLayoutShow(true);
        }
        currentHolderAndTaskItem = viewHolderAndTaskItem;
    }

    /**
     * Fills the info dialog from the item in the tag. Empty values leave whatever text the dialog
     * layout already has.
     */
    private void popupTaskDetail(View view) {
        TaskItem taskItem = (TaskItem) view.getTag();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View alertDialogView = inflater.inflate(R.layout.popup_task_info_dialog, null);

        TextView outputName = alertDialogView.findViewById(R.id.output_name_value);
        TextView fileInputValue = alertDialogView.findViewById(R.id.file_input_value);
        TextView fileOutputValue = alertDialogView.findViewById(R.id.file_output_value);
        TextView fileSizeValue = alertDialogView.findViewById(R.id.file_size_value);
        ImageView cancelImageView = alertDialogView.findViewById(R.id.cancel_imageView);

        if (!CommonUtils.isEmpty(taskItem.getOutputName())) {
            outputName.setText(taskItem.getOutputName());
        }
        if (!CommonUtils.isEmpty(taskItem.getInputFilePath())) {
            fileInputValue.setText(taskItem.getInputFilePath());
        }
        if (!CommonUtils.isEmpty(taskItem.getOutputFilePath())) {
            fileOutputValue.setText(taskItem.getOutputFilePath());
        }
        // StorageUtil formats the raw file size, and it is called a second time to set the text.
        if (!CommonUtils.isEmpty(StorageUtil.getFileSize(taskItem.getFileSize()))) {
            fileSizeValue.setText(StorageUtil.getFileSize(taskItem.getFileSize()));
        }

        alertDialogBuilder.setView(alertDialogView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // The listener is set after show() but on the same thread, so it is in place before any
        // tap can be handled.
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
    }

    /**
     * The checkbox appears only when the output path is set and that file exists. The file is
     * deleted only if the box is checked.
     */
    private void deleteTask(final TaskItem taskItem) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View alertDialogView = inflater.inflate(R.layout.popup_delete_task_dialog, null);

        final CheckBox deleteFileCheckbox = alertDialogView.findViewById(R.id.delete_file_checkBox3);
        TextView submitDeleteTextView = alertDialogView.findViewById(R.id.submit_delete_textView);
        TextView cancelDeleteTextView = alertDialogView.findViewById(R.id.cancel_delete_textView);

        String taskName = String.format(mContext.getResources().getString(R.string.delete_task), taskItem.getOutputName());
        TextView descTextView = alertDialogView.findViewById(R.id.desc_textView);
        descTextView.setText(taskName);

        if (!CommonUtils.isEmpty(taskItem.getOutputFilePath()) && FileUtil.isFileExist(taskItem.getOutputFilePath())) {
            deleteFileCheckbox.setVisibility(View.VISIBLE);
        } else {
            deleteFileCheckbox.setVisibility(View.GONE);
        }

        alertDialogBuilder.setView(alertDialogView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        cancelDeleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });

        submitDeleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops any FFmpeg process still running for this task id before its record is
                // removed. Tasks with no running process are not in the map.
                FFtask ffTask = CommonUtils.fFTaskMap.get(taskItem.getTaskId());
                if (ffTask != null) {
                    ffTask.killRunningProcess();
                }

                // Download tasks and conversion tasks live in different stores, so the task type
                // picks which DAO deletes the record.
                if (TaskItem.TASK_TYPE_DOWNLOAD == taskItem.getTaskType()) {
                    new DownloadTaskDAOImpl(mContext).deleteByTaskId(taskItem.getTaskId());
                } else {
                    new FFmpegTaskDAOImpl(mContext).deleteAudioConvertTask(taskItem.getTaskId());
                }

                if (deleteFileCheckbox.isChecked()) {
                    if (taskItem != null) {
                        if (!CommonUtils.isEmpty(taskItem.getOutputFilePath())) {
                            File file = new File(taskItem.getOutputFilePath());
                            if (file.exists()) {
                                file.delete();
                            }
                            //refresh media store
                            CommonUtils.refreshMediaStore(mContext, taskItem.getOutputFilePath());
                        }
                    }
                }
                alertDialog.cancel();

                // ArrayList.remove(Object) removes the first element equal to this item.
                // notifyDataSetChanged then rebuilds the rows from the shortened list.
                taskList.remove(taskItem);
                notifyDataSetChanged();
                Toast.makeText(mContext, mContext.getResources().getString(R.string.delete_successfully), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Every action view gets the bare TaskItem for its listener. The two row containers get the
     * holder, item and position together, which showTools needs.
     */
    private void setHolderTags(ViewHolder viewHolder, int position) {
        TaskItem taskItem = taskList.get(position);
        viewHolder.playLayout.setTag(taskItem);
        viewHolder.shareLayout.setTag(taskItem);
        viewHolder.openWithLayout.setTag(taskItem);
        viewHolder.setAsLayout.setTag(taskItem);
        viewHolder.infoLayout.setTag(taskItem);
        viewHolder.deleteLayout.setTag(taskItem);

        ViewHolderAndTaskItem viewHolderAndTaskItem = new ViewHolderAndTaskItem();
        viewHolderAndTaskItem.setTaskItem(taskItem);
        viewHolderAndTaskItem.setPosition(position);
        viewHolderAndTaskItem.setViewHolder(viewHolder);

        viewHolder.gridItemRelativeLayout.setTag(viewHolderAndTaskItem);
        viewHolder.errorMessageRelativeLayout.setTag(viewHolderAndTaskItem);
    }

    /**
     * Sets tool visibility first, then the error or normal layout, which may set play and set-as
     * visibility again. The banner is shown only at positions 5 and 12. Every other row hides it
     * explicitly, because a recycled row may have shown it before.
     */
    private void setDataInner(ViewHolder viewHolder, int position) {
        TaskItem taskItem = taskList.get(position);

        initToolsStatus(viewHolder, taskItem);

        // Only a positive error code counts as a failure. Zero or a negative code shows the normal
        // row.
        if (taskItem.getErrorCode() > 0) {
            showErrorMessage(viewHolder, taskItem);
        } else {
            showNormal(viewHolder, taskItem);
        }

        if (position == 5 || position == 12) {
            AdsUtils.showAds(viewHolder.mAdsViewBanner);
        } else {
            viewHolder.mAdsViewBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Rename is always hidden. Error rows hide every action except info and delete. Other rows
     * always show share and open with.
     */
    private void initToolsStatus(ViewHolder viewHolder, TaskItem taskItem) {
        viewHolder.renameLayout.setVisibility(View.GONE);
        if (taskItem.getErrorCode() > 0) {
            viewHolder.playLayout.setVisibility(View.GONE);
            viewHolder.shareLayout.setVisibility(View.GONE);
            viewHolder.openWithLayout.setVisibility(View.GONE);
            viewHolder.setAsLayout.setVisibility(View.GONE);
        } else {
            // Play and set-as only for mp3, m4a and wav outputs, as showNormal shows them.
            String type = FileUtil.getTypeByUrl(taskItem.getOutputFilePath());
            // The comparison ignores case, so a type of "MP3" or "Wav" also shows play and set as.
            int audioOnly = "mp3".equalsIgnoreCase(type) || "m4a".equalsIgnoreCase(type)
                    || "wav".equalsIgnoreCase(type) ? View.VISIBLE : View.GONE;
            viewHolder.playLayout.setVisibility(audioOnly);
            viewHolder.shareLayout.setVisibility(View.VISIBLE);
            viewHolder.openWithLayout.setVisibility(View.VISIBLE);
            viewHolder.setAsLayout.setVisibility(audioOnly);
        }
    }

    /**
     * Shows only the error container, with the input file name, the creation time and a message
     * chosen by error code.
     */
    private void showErrorMessage(ViewHolder viewHolder, TaskItem taskItem) {
        viewHolder.gridItemRelativeLayout.setVisibility(View.GONE);
        viewHolder.errorMessageRelativeLayout.setVisibility(View.VISIBLE);

        viewHolder.errorInputFileTextView.setText(FileUtil.getFileName(taskItem.getInputFilePath()));
        viewHolder.errorCreateTimeTextView.setText(DateUtil.paserTimeMillisToYMHM(taskItem.getCreateTime()));
        viewHolder.errorCreateTimeTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        // The panel state is the item's, so a recycled view does not keep another row's panel.
        viewHolder.audioToolsRelativeLayout.setVisibility(taskItem.isToolsLayoutShow() ? View.VISIBLE : View.GONE);

        // ERROR_CODE_NO_AUDIO gets its own message. Any other positive code shows the
        // not-supported text.
        if (taskItem.getErrorCode() == TaskItem.ERROR_CODE_NO_AUDIO) {
            viewHolder.errorMessageTextView.setText(mContext.getString(R.string.label_no_audio));
        } else {
            viewHolder.errorMessageTextView.setText(mContext.getString(R.string.file_not_supported));
        }
    }

    /**
     * Shows the normal container with name, progress, size, time and a type icon, and sets the
     * progress and panel views from the item's state.
     */
    private void showNormal(ViewHolder viewHolder, TaskItem taskItem) {
        viewHolder.errorMessageRelativeLayout.setVisibility(View.GONE);
        viewHolder.gridItemRelativeLayout.setVisibility(View.VISIBLE);

        viewHolder.outputName.setText(taskItem.getOutputName());
        viewHolder.outputName.setMovementMethod(ScrollingMovementMethod.getInstance());
        viewHolder.progressBar.setProgress(taskItem.getProgressStatus());
        viewHolder.fileSizeTextView.setText(StorageUtil.getFileSize(taskItem.getFileSize()));
        viewHolder.createTimeTextView.setText(DateUtil.paserTimeMillisToYMHM(taskItem.getCreateTime()));
        String type = FileUtil.getTypeByUrl(taskItem.getOutputFilePath());
        // png and jpg outputs show the file itself as a thumbnail through Glide. Every other type
        // shows a fixed icon for its type.
        if ("png".equalsIgnoreCase(type) || "jpg".equalsIgnoreCase(type)) {
            Glide.with(mContext).load(taskItem.getOutputFilePath()).into(viewHolder.icFileTypeImageView);
        } else {
            FileUtil.setFileTypeIcon(viewHolder.icFileTypeImageView, type, true);
        }
        if ("mp3".equalsIgnoreCase(type) || "m4a".equalsIgnoreCase(type) || "wav".equalsIgnoreCase(type)) {
            viewHolder.playLayout.setVisibility(View.VISIBLE);
            viewHolder.setAsLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.playLayout.setVisibility(View.GONE);
            viewHolder.setAsLayout.setVisibility(View.GONE);
        }

        // Only exactly 100 counts as done here: the progress views are hidden and the size is
        // shown. Example: at 42, "42%" and the bar are visible and the size is hidden.
        if (taskItem.getProgressStatus() == 100) {
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
            viewHolder.audioConvertingText.setVisibility(View.INVISIBLE);
            viewHolder.audioConvertingPercentage.setVisibility(View.INVISIBLE);
            viewHolder.fileSizeTextView.setVisibility(View.VISIBLE);
            viewHolder.audioConvertingPercentage.setText(taskItem.getProgressStatus() + "%");
        } else {
            viewHolder.audioConvertingPercentage.setText(taskItem.getProgressStatus() + "%");
            viewHolder.audioConvertingText.setVisibility(View.VISIBLE);
            viewHolder.audioConvertingPercentage.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.fileSizeTextView.setVisibility(View.GONE);
        }

        // The panel follows the item's flag, so a recycled row shows the panel state of its new
        // item, not the old one.
        if (!taskItem.isToolsLayoutShow()) {
            viewHolder.audioToolsRelativeLayout.setVisibility(View.GONE);
        } else {
            viewHolder.audioToolsRelativeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies only the progress into the list item, so a later getView shows the same progress.
     * Name and size are written to the views only. Any value of 100 or more hides the bar and
     * shows the size, and anything below shows the bar and hides the size.
     */
    private void setDataOutter(ViewHolder viewHolder, int position, TaskItem taskItem) {
        TaskItem listItem = taskList.get(position);
        listItem.setProgressStatus(taskItem.getProgressStatus());
        viewHolder.outputName.setText(taskItem.getOutputName());
        viewHolder.progressBar.setProgress(taskItem.getProgressStatus());
        viewHolder.audioConvertingPercentage.setText(taskItem.getProgressStatus() + "%");
        viewHolder.fileSizeTextView.setText(StorageUtil.getFileSize(taskItem.getFileSize()));
        if (taskItem.getProgressStatus() >= 100) {
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
            viewHolder.audioConvertingText.setVisibility(View.INVISIBLE);
            viewHolder.audioConvertingPercentage.setVisibility(View.INVISIBLE);
            viewHolder.fileSizeTextView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.audioConvertingText.setVisibility(View.VISIBLE);
            viewHolder.audioConvertingPercentage.setVisibility(View.VISIBLE);
            viewHolder.fileSizeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * The caller passes the row view for this position, or null when the row is off screen, in
     * which case nothing happens. The view's tag must be the ViewHolder set by getView. Tags are
     * set again so clicks act on this item.
     */
    public void updateView(View view, int position, TaskItem taskItem) {
        if (view == null) {
            return;
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        setDataOutter(viewHolder, position, taskItem);
        setHolderTags(viewHolder, position);
    }
}
