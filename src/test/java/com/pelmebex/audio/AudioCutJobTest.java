/*
 * Drives the audio cutter end to end under Robolectric. media() puts a 30 s tone and a 3 s bell
 * into external storage and registers them. The first test goes from Home to the gallery, tries
 * sorting and search, and opens the cutter; it then calls cut() twice. cut() sets a range of about
 * 10 s, picks a format and bitrate, submits, waits on the progress screen and returns the output
 * file for probing. The second test checks that a selection plays again each time and that the
 * plus and minus buttons are clamped. The third inserts its own task row and checks that leaving
 * the progress screen early removes the pending poll.
 */
package com.pelmebex.audio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.pelmebex.DeviceHost;
import com.pelmebex.R;
import com.pelmebex.Screen;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.audio.AudioCutterActivity;
import com.pelmebex.features.audio.AudioCutterProgressActivity;
import com.pelmebex.features.music.MusicPlayerActivity;
import com.pelmebex.features.home.MainActivity;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.utils.FileUtil;
import com.pelmebex.widget.RangeSeekBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCutJobTest {

  /** A 30 s tone and a newer 3 s bell on external storage (a fresh temp folder per test), in the media store. */
  private File media() {
    Application app = RuntimeEnvironment.getApplication();
    File dir = new File(Environment.getExternalStorageDirectory(), "Music");
    // The arguments are ffmpeg lavfi options for a 440 Hz sine lasting 30 s; the returned File is
    // what later paths are compared with.
    File tone = DeviceHost.make(new File(dir, "tone.mp3"), "-f", "lavfi", "-i", "sine=frequency=440", "-t", "30");
    // Moving the tone's modification time back 3,600,000 ms (one hour) makes the bell the newer
    // file, so the date order shows it first.
    tone.setLastModified(System.currentTimeMillis() - 3600_000L);
    DeviceHost.make(new File(dir, "bell.wav"), "-f", "lavfi", "-i", "sine=frequency=880", "-t", "3");
    DeviceHost.setUp(app, dir, true);
    return tone;
  }

  @Test
  public void cutsTheSelectedTenSecondsAsMp3AndAsWavAndActsOnTheResult() {
    File tone = media();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screen.idle();
    main.findViewById(R.id.audio_cut_imageView).performClick();
    Activity gallery = Screen.start(main);
    ListView list = gallery.findViewById(R.id.audio_list_view);
    // Both counts are needed: the adapter count shows the query has finished, and the child count
    // shows the rows are laid out, which rowName needs because it reads getChildAt.
    assertTrue(Screen.waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2, 10));
    assertEquals("bell.wav", rowName(list, 0)); // newest first
    gallery.findViewById(R.id.ic_order_imageView).performClick();
    // The sort choices sit in a popup window rather than in the activity, so the button is found
    // through the application's latest popup.
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
        .findViewById(R.id.order_by_duration_button).performClick();
    Screen.idle();
    // Ordered by duration, the 30 s tone comes ahead of the 3 s bell.
    assertEquals("tone.mp3", rowName(list, 0));
    SearchView search = find(gallery.getWindow().getDecorView(), SearchView.class);
    // With submit set to false the query only filters as typed, and "bel" matches the bell alone.
    search.setQuery("bel", false);
    Screen.idle();
    assertEquals(1, list.getAdapter().getCount());
    assertEquals("bell.wav", rowName(list, 0));
    search.setQuery("tone", false);
    Screen.idle();
    assertEquals(1, list.getAdapter().getCount());
    // Tapping the one remaining row starts the cutter; that intent is kept so both cuts below
    // start from the same source file.
    list.getChildAt(0).findViewById(R.id.grid_item_relativeLayout).performClick();
    Intent cutIntent = shadowOf(gallery).getNextStartedActivity();

    File mp3 = cut(cutIntent, "MP3", "192kb/s CBR", true);
    Map<String, String> p = DeviceHost.probe(mp3.getPath());
    // The range set in cut() runs from about 10 s to about 20 s, so the output must last 10 s
    // within 0.1 s.
    assertEquals(10.0, Double.parseDouble(p.get("duration")), 0.1);
    // Integer division drops the remainder, so any bit rate from 192000 to 192999 bit/s passes.
    assertEquals(192, Integer.parseInt(p.get("bit_rate")) / 1000);
    assertEquals(tone.getParent(), mp3.getParent());

    // The WAV run skips the plus/minus buttons and the result actions, which the MP3 run has
    // already covered.
    File wav = cut(cutIntent, "WAV", "128kb/s CBR", false);
    assertTrue(wav.getName().endsWith(".wav"));
    assertEquals(10.0, Double.parseDouble(DeviceHost.probe(wav.getPath()).get("duration")), 0.1);
  }

  @Test
  public void playsTheSelectionEachTimeAndPlusMinusKeepStartAtOrBelowEnd() throws Exception {
    File tone = media();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioCutterActivity.class)
        .putExtra("mediaAudioInfo", FileUtil.getMediaAudioInfo(RuntimeEnvironment.getApplication(), tone.getPath()));
    AudioCutterActivity cutter = Robolectric.buildActivity(AudioCutterActivity.class, intent).setup().get();
    Screen.idle();
    // Judging by the times asserted in cut(), the drag position is a share of 100 across the bar:
    // 100 × 2000 / 30000 ≈ 6.67 puts the end near 2 s of the 30 s file.
    Screen.drag(cutter.findViewById(R.id.timeLineBar), false, 100 * 2000f / 30000); // end at about 2 s
    assertEquals("00:02", text(cutter, R.id.time_end_textView).substring(0, 5));
    // Ten taps move the start from 0 to 1.0 s, so each tap adds a tenth of a second.
    tap(cutter, R.id.increase_start_time_imageView, 10);
    assertEquals("00:01.0", text(cutter, R.id.time_start_textView));

    // The seek bar follows the play position: just after a start of 1.0 s it must read 1000 to
    // 1099, and once play has stopped at the end near 2 s it must read at least 1900.
    SeekBar seek = cutter.findViewById(R.id.handlerTop);
    View gif = cutter.findViewById(R.id.melody_gif_imageView);
    // The second round checks that playing again starts from the selection start after a stop at
    // its end, rather than staying at the end.
    for (int round = 0; round < 2; round++) { // and once more after it stopped at the end
      cutter.findViewById(R.id.player_controller_layout).performClick();
      long until = System.currentTimeMillis() + 5000; // the clock stands while the poll thread reports
      while (!(gif.isShown() && seek.getProgress() >= 1000 && seek.getProgress() < 1100) && System.currentTimeMillis() < until) {
        Thread.sleep(50);
        Screen.idle();
      }
      assertTrue("round " + round, gif.isShown() && seek.getProgress() >= 1000 && seek.getProgress() < 1100);
      // The gif hiding marks the end of playback of the selection.
      assertTrue(Screen.waitFor(() -> !gif.isShown(), 20));
      Thread.sleep(200); // a moment later, as a user would tap again; the poll thread's last reports arrive
      Screen.idle();
      // The play time text is longer than the end label, so only its first seven characters are
      // compared; that is the length of a label such as 00:01.0.
      assertEquals(text(cutter, R.id.time_end_textView), text(cutter, R.id.music_play_time_textView).substring(0, 7));
    }
    assertTrue(seek.getProgress() >= 1900);

    // Fifteen more taps would take the start from 1.0 s to 2.5 s, past an end near 2 s, so the
    // start must stop at the end.
    tap(cutter, R.id.increase_start_time_imageView, 15); // start would pass the end
    assertEquals(text(cutter, R.id.time_end_textView), text(cutter, R.id.time_start_textView));
    // Lowering the end below the start is refused in the same way, so the end stays at the start
    // and the selection is zero long.
    tap(cutter, R.id.reduce_end_time_imageView, 3);
    assertEquals(text(cutter, R.id.time_start_textView), text(cutter, R.id.time_end_textView));
    assertEquals("00:00.0", text(cutter, R.id.selected_duration_textView));
  }

  @Test
  public void leavingTheProgressScreenBeforeTheCutEndsStopsItsPoll() {
    Application app = RuntimeEnvironment.getApplication();
    FFmpegTaskItem item = new FFmpegTaskItem(); // a cut standing at 40 %
    item.setOutputName("a.mp3");
    item.setProgressStatus(40);
    // The id returned by the insert is put on the item, so the item passed to the screen and the
    // stored row match.
    item.setTaskId(new FFmpegTaskDAOImpl(app).insertConvertTask(item));
    ActivityController<AudioCutterProgressActivity> progress = Robolectric.buildActivity(AudioCutterProgressActivity.class,
        new Intent(app, AudioCutterProgressActivity.class).putExtra("fFmpegTaskItem", item)).setup();
    // Robolectric's paused main looper runs nothing until its clock moves; advancing it 1100 ms
    // lets work posted with a delay up to that run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // its first look at the row
    progress.get().findViewById(R.id.run_in_background_button).performClick();
    // The run-in-background button finishes the activity while the task still stands at 40 %.
    assertTrue(progress.get().isFinishing());
    // The lifecycle is driven to the end so that onDestroy has run before the handler is checked.
    progress.pause().stop().destroy();
    Handler handler = ReflectionHelpers.getField(progress.get(), "handler");
    // The private fields handler and task are read by reflection; after destroy the task must no
    // longer be queued on the handler, or the poll would go on for a closed screen.
    assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(progress.get(), "task")));
  }

  /** Moves the range (thumbs, then +/-), picks format and bitrate, submits and follows the progress screen. */
  private File cut(Intent intent, String format, String bitrate, boolean useButtons) {
    AudioCutterActivity cutter = Robolectric.buildActivity(AudioCutterActivity.class, intent).setup().get();
    Screen.idle();
    RangeSeekBarView bar = cutter.findViewById(R.id.timeLineBar);
    // Over a 30 s file the left thumb at 33.4 of 100 gives about 10.0 s and the right thumb at 67
    // gives about 20.1 s; only the mm:ss part is checked.
    Screen.drag(bar, true, 33.4f);
    Screen.drag(bar, false, 67f);
    assertEquals("00:10", text(cutter, R.id.time_start_textView).substring(0, 5));
    assertEquals("00:20", text(cutter, R.id.time_end_textView).substring(0, 5));
    if (useButtons) {
      String start = text(cutter, R.id.time_start_textView);
      // Two taps up and two taps down must return the start to exactly the text the drag left, so
      // no rounding builds up.
      tap(cutter, R.id.increase_start_time_imageView, 2);
      tap(cutter, R.id.reduce_start_time_imageView, 2);
      assertEquals(start, text(cutter, R.id.time_start_textView));
      // One tap on the end adds a tenth of a second, and the selected duration must still read
      // 00:10 and a fraction.
      tap(cutter, R.id.increase_end_time_imageView, 1);
      assertTrue(text(cutter, R.id.selected_duration_textView).startsWith("00:10"));
    }
    // The format and bitrate spinners are in the advanced settings section, which is opened first.
    cutter.findViewById(R.id.advanced_setting_layout).performClick();
    Screen.select(cutter.findViewById(R.id.format_spinner), format);
    Screen.select(cutter.findViewById(R.id.bitrate_spinner), bitrate);
    cutter.findViewById(R.id.submit_layout).performClick();

    // Submitting starts the progress screen; the task item in its intent carries the task id and
    // the output path.
    Intent next = shadowOf(cutter).getNextStartedActivity();
    FFmpegTaskItem item = (FFmpegTaskItem) next.getSerializableExtra("fFmpegTaskItem");
    AudioCutterProgressActivity progress = Robolectric.buildActivity(AudioCutterProgressActivity.class, next).setup().get();
    View finished = progress.findViewById(R.id.button_group_when_finished);
    // Waiting for the finished button group is how the test knows the conversion has ended; the
    // stored row must then hold status 3.
    assertTrue(Screen.waitFor(finished::isShown, 60));
    assertEquals(3, new FFmpegTaskDAOImpl(progress).queryAudioConvertTaskById(item.getTaskId()).getConvertStatus());
    File out = new File(item.getOutputFilePath());
    // The WAV run returns here, so play, share, open-with and set-as are only exercised on the
    // MP3.
    if (!useButtons) {
      return out;
    }
    progress.findViewById(R.id.ic_play_imageView).performClick();
    Intent play = shadowOf(progress).getNextStartedActivity();
    assertEquals(MusicPlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals(out.getPath(), ((MediaAudioInfo) play.getSerializableExtra("mediaAudioInfo")).getPath());
    progress.findViewById(R.id.share_imageView).performClick();
    // The share button starts a chooser, and the SEND intent is inside its EXTRA_INTENT.
    Intent share = shadowOf(progress).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
    // The stream uri's path must end in the Music folder and the output file name.
    assertTrue(shared.getPath().endsWith("/Music/" + out.getName()));
    progress.findViewById(R.id.open_with_imageView).performClick();
    Intent open = shadowOf(progress).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    // Open-with must give the viewer the same uri that share handed out.
    assertEquals(shared, open.getData());

    // Writing the default ringtone needs WRITE_SETTINGS, so it is granted before the set-as tap.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
    progress.findViewById(R.id.ic_set_as_imageView).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.findViewById(R.id.set_as_ringtone_radioButton).performClick();
    dialog.findViewById(R.id.button_save).performClick();
    // The system default ringtone must now point at a media store row whose _data is the cut file
    // and whose is_ringtone flag is 1.
    Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(progress, RingtoneManager.TYPE_RINGTONE);
    try (Cursor c = progress.getContentResolver().query(ringtone, new String[]{"_data", "is_ringtone"}, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals(out.getPath(), c.getString(0));
      assertEquals(1, c.getInt(1));
    }
    assertFalse(dialog.isShowing());
    return out;
  }

  /**
   * All the clicks run first and the looper is idled once after them, so posted updates from the
   * whole batch settle before labels are read.
   */
  private static void tap(Activity a, int id, int times) {
    for (int i = 0; i < times; i++) {
      a.findViewById(id).performClick();
    }
    Screen.idle();
  }


  private static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * Reads the name label of a laid-out row, so i must be below the list's child count.
   */
  private static String rowName(ListView list, int i) {
    return ((TextView) list.getChildAt(i).findViewById(R.id.output_name_text_view)).getText().toString();
  }

  /**
   * Searches the view tree depth first in child order and returns the first view of the given
   * type, or null when there is none; the test uses it to reach the SearchView from the decor
   * view.
   */
  private static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) {
      return type.cast(v);
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T found = find(((ViewGroup) v).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

}
