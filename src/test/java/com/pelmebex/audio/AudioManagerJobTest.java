/*
 * Goes from Home into the audio manager and uses each row tool on two generated files: the info
 * dialog, the play, share and open-with intents, set-as for one sound and for "All", rename with
 * its refusals, and delete. All of this is one test because later steps depend on earlier state.
 * The rename is checked through the ringtone uri set before it, and the delete must leave only the
 * renamed file. The helpers find a row by its shown name, read a single media store column, and
 * read what a content uri reports to other apps.
 */
package com.pelmebex.audio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmebex.DeviceHost;
import com.pelmebex.R;
import com.pelmebex.Screen;
import com.pelmebex.features.audio.AudioManagerActivity;
import com.pelmebex.features.home.MainActivity;
import com.pelmebex.features.music.MusicPlayerActivity;
import com.pelmebex.model.MediaAudioInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: Home -> audio manager -> a row's tools. */
@RunWith(RobolectricTestRunner.class)
public class AudioManagerJobTest {

  @Test
  public void renamesOneDeletesTheOtherAndSetsARingtone() {
    Application app = RuntimeEnvironment.getApplication();
    File dir = new File(Environment.getExternalStorageDirectory(), "Music");
    // The files are a 3 s tone and a 2 s tone at different pitches; their paths are what the media
    // store columns are compared with.
    File one = DeviceHost.make(new File(dir, "one.mp3"), "-f", "lavfi", "-i", "sine=frequency=440", "-t", "3");
    File two = DeviceHost.make(new File(dir, "two.mp3"), "-f", "lavfi", "-i", "sine=frequency=660", "-t", "2");
    DeviceHost.setUp(app, dir, true);

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screen.idle();
    main.findViewById(R.id.audio_manager_imageView).performClick();
    // The intent recorded by the Home click is replayed into a built activity, since Robolectric
    // only records started activities.
    AudioManagerActivity manager = Robolectric.buildActivity(AudioManagerActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    ListView list = manager.findViewById(R.id.audio_list_view);
    assertTrue(Screen.waitFor(() -> list.getChildCount() == 2, 10));

    // info: the file's data in a dialog
    tool(list, "one.mp3", R.id.info_layout);
    // getRootView on a view found in the latest dialog gives the dialog's whole view tree for the
    // lookups below.
    View info = ShadowDialog.getLatestDialog().findViewById(R.id.file_name_value).getRootView();
    assertEquals("one.mp3", text(info, R.id.file_name_value));
    assertEquals(one.getPath(), text(info, R.id.file_location_value));
    assertEquals("mp3", text(info, R.id.file_format_value));
    assertEquals("audio/mpeg", text(info, R.id.file_mime_type_value));
    assertEquals("00:03", text(info, R.id.file_duration_value));
    ShadowDialog.getLatestDialog().dismiss();

    // play, share, open with
    tool(list, "one.mp3", R.id.play_layout);
    Intent play = shadowOf(manager).getNextStartedActivity();
    assertEquals(MusicPlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals(one.getPath(), ((MediaAudioInfo) play.getSerializableExtra("mediaAudioInfo")).getPath());
    tool(list, "one.mp3", R.id.share_layout);
    Intent share = shadowOf(manager).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The content uri handed to other apps must report the real file name and the file's byte
    // length.
    assertEquals("one.mp3 " + one.length(), shared(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    tool(list, "one.mp3", R.id.open_with_layout);
    Intent view = shadowOf(manager).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("audio/*", view.getType());
    assertEquals("one.mp3 " + one.length(), shared(view.getData()));

    // set as ringtone: the system default and the media store flag
    tool(list, "one.mp3", R.id.set_as_layout);
    // Saving without changing the radio choice sets the ringtone, as the next lines check.
    ShadowDialog.getLatestDialog().findViewById(R.id.button_save).performClick();
    assertEquals(app.getString(R.string.label_set_successfully), ShadowToast.getTextOfLatestToast());
    Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    // The default ringtone setting and the media store row it points at are both read back.
    assertEquals(one.getPath(), column(ringtone, MediaStore.Audio.Media.DATA));
    assertEquals("1", column(ringtone, MediaStore.Audio.Media.IS_RINGTONE));

    // set as "All" on the other file: ringtone, notification sound and alarm all point at it
    tool(list, "two.mp3", R.id.set_as_layout);
    ShadowDialog.getLatestDialog().findViewById(R.id.set_as_all_radioButton).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.button_save).performClick();
    // "All" must change each of the three defaults to the second file.
    for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
      assertEquals(two.getPath(), column(RingtoneManager.getActualDefaultRingtoneUri(app, type), MediaStore.Audio.Media.DATA));
    }

    // rename: an empty name is refused (save greyed, nothing changes), an existing one gets the code's message
    tool(list, "one.mp3", R.id.rename_layout);
    View rename = ShadowDialog.getLatestDialog().findViewById(R.id.button_save).getRootView();
    EditText title = rename.findViewById(R.id.audio_title_edit_text);
    // The title field shows the name without its extension.
    assertEquals("one", title.getText().toString());
    title.setText("");
    // An empty name must disable save, and the tap below must neither close the dialog nor touch
    // the file.
    assertFalse(rename.findViewById(R.id.button_save).isEnabled());
    rename.findViewById(R.id.button_save).performClick();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertTrue(one.exists());
    title.setText("two");
    rename.findViewById(R.id.button_save).performClick();
    // Renaming to the other file's base name must be refused, with both a toast and an inline
    // error.
    assertEquals(app.getString(R.string.file_name_exist), ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, rename.findViewById(R.id.error_message_textView).getVisibility());
    title.setText("song");
    rename.findViewById(R.id.button_save).performClick();
    File song = new File(dir, "song.mp3");
    assertEquals(app.getString(R.string.label_rename_successfully), ShadowToast.getTextOfLatestToast());
    assertTrue(song.exists());
    assertFalse(one.exists());
    assertTrue(Screen.waitFor(() -> names(list).contains("song.mp3"), 3));
    // The ringtone uri recorded before the rename still resolves, now to the new path and display
    // name, so the rename changed that same media store row.
    assertEquals(song.getPath(), column(ringtone, MediaStore.Audio.Media.DATA));
    assertEquals("song.mp3", column(ringtone, MediaStore.Audio.Media.DISPLAY_NAME));

    // delete the other one: file, media store row and list row gone
    tool(list, "two.mp3", R.id.delete_layout);
    ShadowDialog.getLatestDialog().findViewById(R.id.submit_delete_textView).performClick();
    assertEquals(app.getString(R.string.delete_successfully), ShadowToast.getTextOfLatestToast());
    assertFalse(two.exists());
    // Exactly one name must remain in the list.
    assertTrue(Screen.waitFor(() -> names(list).equals("song.mp3"), 3));
    try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
      // The media store audio table must hold a single row, the renamed file.
      assertEquals(1, c.getCount());
      c.moveToFirst();
      assertEquals(song.getPath(), c.getString(0));
    }
  }

  /** Taps the row showing that file name (its tools open), then the tool. */
  private static void tool(ListView list, String name, int toolId) {
    // Only laid-out children are searched, so a name that is not on screen throws.
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (name.equals(text(row, R.id.output_name_text_view))) {
        View tools = row.findViewById(R.id.audio_tools_relativeLayout);
        // The row is tapped only while its tools are hidden, so a row opened by an earlier call is
        // not tapped again.
        if (tools.getVisibility() != View.VISIBLE) {
          row.findViewById(R.id.grid_item_relativeLayout).performClick();
        }
        assertEquals(View.VISIBLE, tools.getVisibility());
        row.findViewById(toolId).performClick();
        // Idling after the tool tap lets posted work, such as showing a dialog, finish before the
        // caller reads it.
        Screen.idle();
        return;
      }
    }
    throw new AssertionError("no row " + name);
  }

  /**
   * Joins the names of the laid-out rows with single spaces, for example "song.mp3 two.mp3"; with
   * one row there is no separator, which the exact match after the delete relies on.
   */
  private static String names(ListView list) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < list.getChildCount(); i++) {
      sb.append(i == 0 ? "" : " ").append(text(list.getChildAt(i), R.id.output_name_text_view));
    }
    return sb.toString();
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /**
   * Returns one column of the first row behind the uri as a string, or null when the query yields
   * no row.
   */
  private static String column(Uri row, String column) {
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(row, new String[]{column}, null, null, null)) {
      return c.moveToFirst() ? c.getString(0) : null;
    }
  }

  /** What another app is told of the file behind the content uri it was given: name and size. */
  private static String shared(Uri uri) {
    // A null projection asks for every column; the OpenableColumns name and size are joined as
    // "name size", for example "one.mp3 " followed by the byte count.
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
      c.moveToFirst();
      return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
    }
  }
}
