/*
 * Keeps references to a popup's views: a list view, four text fields for title, artist, album and
 * album artist, and save and cancel buttons. It has no logic, and each view is stored and read
 * back through its own getter and setter.
 */
package com.pelmebex.model;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class AudioInfoPopup {

    /**
     * The fields are typed TextView although they are named as edit texts, so any TextView,
     * EditText included, can be stored.
     */
    private ListView infoDataListView;
    private TextView titleEditText;
    private TextView artistEditText;
    private TextView albumEditText;
    private TextView albumArtistEditText;
    /**
     * No listeners are attached to the buttons here; they are only kept so that whoever holds this
     * object can reach them.
     */
    private Button saveButton;
    private Button cancelButton;

    public ListView getInfoDataListView() {
        return infoDataListView;
    }

    public void setInfoDataListView(ListView infoDataListView) {
        this.infoDataListView = infoDataListView;
    }

    public TextView getTitleEditText() {
        return titleEditText;
    }

    public void setTitleEditText(TextView titleEditText) {
        this.titleEditText = titleEditText;
    }

    public TextView getArtistEditText() {
        return artistEditText;
    }

    public void setArtistEditText(TextView artistEditText) {
        this.artistEditText = artistEditText;
    }

    public TextView getAlbumEditText() {
        return albumEditText;
    }

    public void setAlbumEditText(TextView albumEditText) {
        this.albumEditText = albumEditText;
    }

    public TextView getAlbumArtistEditText() {
        return albumArtistEditText;
    }

    public void setAlbumArtistEditText(TextView albumArtistEditText) {
        this.albumArtistEditText = albumArtistEditText;
    }

    public Button getSaveButton() {
        return saveButton;
    }

    public void setSaveButton(Button saveButton) {
        this.saveButton = saveButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public void setCancelButton(Button cancelButton) {
        this.cancelButton = cancelButton;
    }

}
