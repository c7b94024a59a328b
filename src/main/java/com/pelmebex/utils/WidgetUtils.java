/*
 * Builds and wires small custom dialogs for audio files: an info sheet, a set-as chooser, rename
 * and delete confirmations, and a plain message box, plus a helper that collects values from a
 * ListView's map-backed adapter. Each dialog inflates its own layout into an AlertDialog, shows
 * it, then attaches click listeners that act through FileUtil, DeviceUtil or CommonUtils and
 * cancel the dialog. Rename tells other components about its result by sending a broadcast whose
 * action the caller supplies. The message box finishes its Activity on OK, so its Context must be
 * an Activity.
 */
package com.pelmebex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmebex.R;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.model.MetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WidgetUtils {

    /**
     * Walks the adapter in order and keeps one value per item; for an item {"Title" ->
     * "/music/a.mp3"} the list gets "/music/a.mp3". A null ListView or adapter yields an empty
     * list.
     */
    public static List<String> getExistMetaDataInListView(ListView listView) {
        List<String> existList = new ArrayList<>();
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter != null) {
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    // Each item must be a HashMap with a String key and value; with several keys
                    // the entry taken depends on HashMap iteration order, and an empty map makes
                    // iterator.next() throw NoSuchElementException.
                    HashMap map = (HashMap) adapter.getItem(i);
                    Set set = map.keySet();
                    Iterator iterator = set.iterator();
                    String text = (String) iterator.next();
                    String path = (String) map.get(text);
                    existList.add(path);
                }
            }
        }
        return existList;
    }

    /**
     * Sets each field only when its value is non-empty or positive, so the layout's own text stays
     * for missing data. Values come from the MediaAudioInfo itself, from FileUtil.getAudioMetaData
     * for MIME type and bitrate, and from FileUtil.getAudioMeta for album artist, both read from
     * the file at its path.
     */
    public static void viewAudioInfo(Context mContext, MediaAudioInfo mediaAudioInfo) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View audioInfoDialog = inflater.inflate(R.layout.popup_audio_info_dialog, null);
        TextView fileNameValue = audioInfoDialog.findViewById(R.id.file_name_value);
        TextView fileDateAddValue = audioInfoDialog.findViewById(R.id.file_date_add_value);
        TextView fileLocationValue = audioInfoDialog.findViewById(R.id.file_location_value);

        TextView fileSizeValue = audioInfoDialog.findViewById(R.id.file_size_value);
        TextView fileDurationValue = audioInfoDialog.findViewById(R.id.file_duration_value);
        TextView fileMimeTypeValue = audioInfoDialog.findViewById(R.id.file_mime_type_value);
        TextView fileFormatValue = audioInfoDialog.findViewById(R.id.file_format_value);
        TextView fileBitrateValue = audioInfoDialog.findViewById(R.id.file_bitrate_value);

        TextView fileArtistValue = audioInfoDialog.findViewById(R.id.file_artist_value);
        TextView fileAlbumValue = audioInfoDialog.findViewById(R.id.file_album_value);
        TextView fileAlbumArtistValue = audioInfoDialog.findViewById(R.id.file_album_artist_value);

        ImageView cancelImageView = audioInfoDialog.findViewById(R.id.cancel_imageView);

        if (!CommonUtils.isEmpty(mediaAudioInfo.getDisplayName())) {
            fileNameValue.setText(mediaAudioInfo.getDisplayName());
        }
        if (!CommonUtils.isEmpty(mediaAudioInfo.getDateAdd())) {
            fileDateAddValue.setText(mediaAudioInfo.getDateAdd());
        }
        if (!CommonUtils.isEmpty(mediaAudioInfo.getPath())) {
            fileLocationValue.setText(mediaAudioInfo.getPath());
        }
        if (!CommonUtils.isEmpty(mediaAudioInfo.getSizeString())) {
            fileSizeValue.setText(mediaAudioInfo.getSizeString());
        }
        if (mediaAudioInfo.getDuration() > 0) {
            // Formatted by DateUtil.formatInterval with its flag false.
            fileDurationValue.setText(DateUtil.formatInterval(mediaAudioInfo.getDuration(), false));
        }
        MetaData metaData = FileUtil.getAudioMetaData(mContext, mediaAudioInfo.getPath());
        if (!CommonUtils.isEmpty(metaData.getMimeType())) {
            fileMimeTypeValue.setText(metaData.getMimeType());
        }
        if (!CommonUtils.isEmpty(mediaAudioInfo.getType())) {
            fileFormatValue.setText(mediaAudioInfo.getType());
        }
        if (!CommonUtils.isEmpty(metaData.getBitrate())) {
            // The bitrate string must be a decimal integer; it is divided by 1024 with integer
            // division, so "128000" shows as 125kb/s and any remainder is dropped.
            long bitrateL = (Long.parseLong(metaData.getBitrate())) / 1024;
            fileBitrateValue.setText(bitrateL + "kb/s");
        }

        if (!CommonUtils.isEmpty(mediaAudioInfo.getArtist())) {
            fileArtistValue.setText(mediaAudioInfo.getArtist());
        }
        if (!CommonUtils.isEmpty(mediaAudioInfo.getAlbum())) {
            fileAlbumValue.setText(mediaAudioInfo.getAlbum());
        }
        MetaData audioMeta = FileUtil.getAudioMeta(mContext, mediaAudioInfo.getPath());
        fileAlbumArtistValue.setText(audioMeta.getAlbumArtist());

        builder.setView(audioInfoDialog);
        final AlertDialog audioInfoDialogInterface = builder.create();
        audioInfoDialogInterface.show();
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                audioInfoDialogInterface.cancel();
            }
        });

    }

    /**
     * Lets the user pick from a radio group what the file at videoPath is set as; nothing is
     * applied until save is tapped.
     */
    public static void setAs(Context mContext, String videoPath) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View popupSetAsDialogView = inflater.inflate(R.layout.popup_set_as_dialog, null);
        builder.setView(popupSetAsDialogView);
        final AlertDialog setAsDialogInterface = builder.create();
        setAsDialogInterface.show();

        final Button saveButton = popupSetAsDialogView.findViewById(R.id.button_save);
        final ImageView cancelImageView = popupSetAsDialogView.findViewById(R.id.cancel_imageView);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioGroup radioGroup = popupSetAsDialogView.findViewById(R.id.set_as_radioGroup);
                RadioButton r = popupSetAsDialogView.findViewById(radioGroup.getCheckedRadioButtonId());
                // The value passed to DeviceUtil.setAs is the checked button's label lowercased
                // with the default locale, so relabelling or translating the buttons changes what
                // is passed.
                String selectedText = r.getText().toString().toLowerCase();
                DeviceUtil.setAs(mContext, videoPath, selectedText);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.label_set_successfully), Toast.LENGTH_SHORT).show();
                setAsDialogInterface.cancel();
            }
        });

        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAsDialogInterface.cancel();
            }
        });
    }


    /**
     * Renames the file at filePath to a base name the user types, keeping its folder and suffix.
     * itemIndex and broadcastId are used only for the broadcast sent after a successful rename.
     */
    public static void popupRename(final Context mContext, final int itemIndex, final String filePath, final String broadcastId) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialogView = inflater.inflate(R.layout.popup_rename_dialog, null);
        builder.setView(dialogView);
        final AlertDialog renameDialog = builder.create();
        renameDialog.show();

        final Button buttonSave = dialogView.findViewById(R.id.button_save);
        final ImageView cancelImageView = dialogView.findViewById(R.id.cancel_imageView);
        final EditText audioTitleEditText = dialogView.findViewById(R.id.audio_title_edit_text);
        final TextView errorMessageTextView = dialogView.findViewById(R.id.error_message_textView);

        // The field is prefilled before the watcher is added, so this setText does not run the
        // watcher and the save button keeps its state from the layout.
        final String title = FileUtil.getFileNameNoSuffix(filePath);
        audioTitleEditText.setText(title);
        audioTitleEditText.requestFocus();

        audioTitleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides an earlier name-exists error; an empty field disables and greys
                // the save button, and any text enables it again.
                errorMessageTextView.setVisibility(View.INVISIBLE);
                if (CommonUtils.isEmpty(s.toString())) {
                    buttonSave.setEnabled(false);
                    buttonSave.setBackgroundResource(R.drawable.button_corners_grey);
                } else {
                    buttonSave.setBackgroundResource(R.drawable.button_corners_active);
                    buttonSave.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newTitle = audioTitleEditText.getText().toString();
                // An empty title, or one equal to the old title ignoring case, does nothing and
                // leaves the dialog open, so a change of letter case alone is never applied.
                if (CommonUtils.isEmpty(newTitle) || title.equalsIgnoreCase(newTitle)) {
                    return;
                }
                String parentFilePath = FileUtil.getFileFolder(filePath);
                // Built by plain concatenation, so the folder string must end with a separator;
                // folder "/music/" and title "b" give "/music/b" followed by the old suffix.
                String newFilePath = parentFilePath + newTitle + FileUtil.getFileSuffix(filePath, true);
                boolean isExist = FileUtil.isFileExist(newFilePath);
                // On a name clash the dialog stays open with the inline error and a toast, so the
                // user can edit and try again.
                if (isExist) {
                    errorMessageTextView.setVisibility(View.VISIBLE);
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.file_name_exist), Toast.LENGTH_SHORT).show();
                    return;
                }
                FileUtil.renameAudioFile(mContext, filePath, newFilePath);
                Toast.makeText(mContext, mContext.getResources().getString(R.string.label_rename_successfully), Toast.LENGTH_SHORT).show();
                renameDialog.cancel();
                // Without a broadcast id the rename still happens but no other component is told;
                // receivers read the newFilePath and itemIndex extras.
                if (!CommonUtils.isEmpty(broadcastId)) {
                    Intent broadCastIntent = new Intent(broadcastId);
                    broadCastIntent.putExtra("newFilePath", newFilePath);
                    broadCastIntent.putExtra("itemIndex", itemIndex);
                    mContext.sendBroadcast(broadCastIntent);
                }
            }
        });
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renameDialog.cancel();
            }
        });
    }

    /**
     * Confirms removing an audio item; the checkbox decides whether the file on disk is deleted as
     * well.
     */
    private void popupDeleteAudio(final Context mContext, final MediaAudioInfo mediaAudioInfo) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View deleteAudioDialog = inflater.inflate(R.layout.popup_delete_audio_dialog, null);
        final CheckBox deleteFileCheckbox = deleteAudioDialog.findViewById(R.id.delete_file_checkBox3);
        final TextView submitDeleteTextView = deleteAudioDialog.findViewById(R.id.submit_delete_textView);
        final TextView cancelDeleteButton = deleteAudioDialog.findViewById(R.id.cancel_delete_button);
        TextView descTextView = deleteAudioDialog.findViewById(R.id.desc_textView);
        descTextView.setText(mediaAudioInfo.getDisplayName());
        builder.setView(deleteAudioDialog);
        final AlertDialog dialog = builder.create();
        dialog.show();

        cancelDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        submitDeleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecked, the file stays on disk; the MediaStore entry for the path is removed
                // either way.
                if (deleteFileCheckbox.isChecked()) {
                    File file = new File(mediaAudioInfo.getPath());
                    if (file.exists()) {
                        file.delete();
                    }
                }
                dialog.cancel();
                CommonUtils.deleteAudioFromMediaStore(mContext, mediaAudioInfo.getPath());

                Toast.makeText(mContext, mContext.getResources().getString(R.string.delete_successfully), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows a message with one OK control that closes the dialog and finishes the Activity, so
     * mContext must be an Activity.
     */
    public static void popupInfoDialog(final Context mContext, String message) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View dialogView = inflater.inflate(R.layout.popup_info_dialog, null);
        TextView okTextView = dialogView.findViewById(R.id.ok_textView);
        TextView descTextView = dialogView.findViewById(R.id.desc_textView);
        descTextView.setText(message);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.show();
        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                ((Activity) mContext).finish();
            }
        });
    }
}
