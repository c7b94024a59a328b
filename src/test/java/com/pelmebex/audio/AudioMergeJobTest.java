/*
 * Runs the merge flow. Four generated tones are listed in the merger gallery, and the selection is
 * checked against the minimum of two files and against the shown count. Three files go to the
 * confirm screen, are reordered by a simulated drag on a grabber, and are submitted to the
 * progress screen. The result is read back from the stored task row and its duration is probed.
 * The file is then decoded to PCM and the pitch measured in each part, which shows the order the
 * parts were joined in. decode and frequencyAround share the sample rate RATE.
 */
package com.pelmebex.audio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmebex.DeviceHost;
import com.pelmebex.R;
import com.pelmebex.Screen;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.audio.AudioMergerConfirmActivity;
import com.pelmebex.features.audio.AudioMergerGalleryActivity;
import com.pelmebex.features.audio.AudioProgressActivity;
import com.pelmebex.features.home.MainActivity;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.widget.TouchListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: Home -> audio merger -> tick -> confirm (drag to reorder) -> submit -> AudioProgressActivity. */
@RunWith(RobolectricTestRunner.class)
public class AudioMergeJobTest {

  @Test
  public void threeTonesMergeIntoOneFileInTheDraggedOrder() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // on external storage, as a device keeps music (Robolectric's temporary folder)
    File dir = new File(Environment.getExternalStorageDirectory(), "Music");
    // Distinct pitches (440, 660, 880 and 1320 Hz) let each part be told apart in the output, and
    // the lengths (1, 2, 3 and 1 s) place the parts on its timeline.
    tone(dir, "a440.mp3", 440, 1);
    tone(dir, "b660.mp3", 660, 2);
    tone(dir, "c880.mp3", 880, 3);
    tone(dir, "d1320.mp3", 1320, 1);
    DeviceHost.setUp(app, dir, true);

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screen.idle();
    main.findViewById(R.id.audio_merger_imageView).performClick();
    AudioMergerGalleryActivity gallery = Robolectric.buildActivity(AudioMergerGalleryActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    ListView list = gallery.findViewById(R.id.audio_list_view);
    // Four laid-out rows are needed before tapping, because tap only searches the visible
    // children.
    assertTrue(Screen.waitFor(() -> list.getChildCount() == 4, 10));

    tap(list, "a440.mp3");
    gallery.findViewById(R.id.submit_task_imageView).performClick();
    // One file is not enough to merge, so a toast appears and no screen starts.
    assertEquals(app.getString(R.string.no_two_item_selected), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(gallery).getNextStartedActivity());

    // past the free count (3): the rewarded ad is asked for; none is loaded, so it goes on without a dialog
    tap(list, "b660.mp3");
    tap(list, "c880.mp3");
    tap(list, "d1320.mp3");
    // The counter shows the number of ticked rows in the form "( n )".
    assertEquals("( 4 )", ((TextView) gallery.findViewById(R.id.selected_files_amount_textView)).getText().toString());
    gallery.findViewById(R.id.submit_task_imageView).performClick();
    Intent four = shadowOf(gallery).getNextStartedActivity();
    assertEquals(AudioMergerConfirmActivity.class.getName(), four.getComponent().getClassName());
    assertEquals(4, ((List<?>) four.getSerializableExtra("selectedAudioList")).size());
    assertNull(ShadowDialog.getLatestDialog());

    // Tapping a ticked row again unticks it, leaving the first three files.
    tap(list, "d1320.mp3");
    gallery.findViewById(R.id.submit_task_imageView).performClick();
    Intent three = shadowOf(gallery).getNextStartedActivity();
    List<MediaAudioInfo> picked = (List<MediaAudioInfo>) three.getSerializableExtra("selectedAudioList");
    assertEquals(3, picked.size());
    long sum = picked.get(0).getDuration() + picked.get(1).getDuration() + picked.get(2).getDuration();
    // The extra must carry the summed durations of the picked files, here about 1000 + 2000 + 3000
    // = 6000, which is later compared with the output as sum / 1000 seconds.
    assertEquals(sum, three.getLongExtra("selectedDuration", 0));

    // confirm screen: drag the last row (c880) by its grabber to the top
    Activity confirm = Robolectric.buildActivity(AudioMergerConfirmActivity.class, three).setup().get();
    Screen.idle();
    TouchListView rows = confirm.findViewById(R.id.touch_listview);
    // The confirm list starts in the order the files were ticked.
    assertEquals("a440.mp3 b660.mp3 c880.mp3", labels(rows));
    // preview a row in the mini player
    rows.getChildAt(1).findViewById(R.id.play_imageView).performClick();
    View mini = confirm.findViewById(R.id.player_relativeLayout);
    View loading = confirm.findViewById(R.id.player_loading_progressBar);
    assertTrue(Screen.waitFor(() -> mini.isShown() && !loading.isShown(), 5));
    assertEquals("b660", ((TextView) confirm.findViewById(R.id.player_title_textView)).getText().toString());
    View last = rows.getChildAt(2);
    View grabber = last.findViewById(R.id.grabber);
    // Touch points are in list coordinates: x is the grabber's centre, fromY adds the last row's
    // top to the grabber's centre within that row, and toY sits 5 px inside the first row.
    float x = grabber.getLeft() + grabber.getWidth() / 2f;
    float fromY = last.getTop() + grabber.getTop() + grabber.getHeight() / 2f;
    float toY = rows.getChildAt(0).getTop() + 5;
    long t = SystemClock.uptimeMillis();
    // A down, a move and an up at t, t+100 and t+200 ms form the drag, all sent through the list's
    // own dispatch.
    rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
    rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
    rows.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, toY, 0));
    Screen.idle();
    // The dragged row now leads and the other two keep their order.
    assertEquals("c880.mp3 a440.mp3 b660.mp3", labels(rows));

    confirm.findViewById(R.id.submit_task_imageView).performClick();
    // Submitting must close the mini player.
    assertFalse(mini.isShown());
    Intent progressIntent = shadowOf(confirm).getNextStartedActivity();
    assertEquals(AudioProgressActivity.class.getName(), progressIntent.getComponent().getClassName());
    Activity progress = Robolectric.buildActivity(AudioProgressActivity.class, progressIntent).setup().get();
    ProgressBar bar = progress.findViewById(R.id.audio_convert_progress_bar);
    // The bar reaching 100 marks the end of the merge, and the finished buttons must then be
    // visible.
    assertTrue(Screen.waitFor(() -> bar.getProgress() >= 100, 60));
    assertEquals(View.VISIBLE, progress.findViewById(R.id.button_group_when_finished).getVisibility());

    String taskId = ((FFmpegTaskItem) progressIntent.getSerializableExtra("fFmpegTaskItem")).getTaskId();
    FFmpegTaskItem row = new FFmpegTaskDAOImpl(app).queryAudioConvertTaskById(taskId);
    // The stored row must show status 3 and an output file in the same Music folder.
    assertEquals(3, row.getConvertStatus());
    assertEquals(new File(dir, row.getOutputName()).getPath(), row.getOutputFilePath());
    double seconds = Double.parseDouble(DeviceHost.probe(row.getOutputFilePath()).get("duration"));
    // The merged file must last as long as its parts together, 6.0 s here, within 0.15 s.
    assertEquals(sum / 1000.0, seconds, 0.15);
    // the parts in the dragged order: 880 Hz for 3 s, then 440 Hz for 1 s, then 660 Hz for 2 s
    short[] pcm = decode(row.getOutputFilePath());
    // The times 1.5, 3.5 and 5.0 s lie in the middle of the 0–3 s, 3–4 s and 4–6 s parts, so each
    // 0.5 s window stays inside one part; 20 Hz of slack absorbs the error of counting crossings.
    assertEquals(880, frequencyAround(pcm, 1.5), 20);
    assertEquals(440, frequencyAround(pcm, 3.5), 20);
    assertEquals(660, frequencyAround(pcm, 5.0), 20);
  }

  private static File tone(File dir, String name, int hz, int seconds) {
    return DeviceHost.make(new File(dir, name), "-f", "lavfi", "-i", "sine=frequency=" + hz, "-t", "" + seconds);
  }

  /** Taps the gallery row showing that file name. */
  private static void tap(ListView list, String name) {
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (name.equals(((TextView) row.findViewById(R.id.output_name_text_view)).getText().toString())) {
        row.findViewById(R.id.grid_item_relativeLayout).performClick();
        Screen.idle();
        return;
      }
    }
    throw new AssertionError("no row " + name);
  }

  private static String labels(ListView list) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < list.getChildCount(); i++) {
      sb.append(i == 0 ? "" : " ").append(((TextView) list.getChildAt(i).findViewById(R.id.label)).getText());
    }
    return sb.toString();
  }

  /**
   * At 8000 samples per second, RATE is used both for decoding and for turning a time into a
   * sample index; it is more than twice the highest tone in the output (880 Hz).
   */
  private static final int RATE = 8000;

  /** The file as mono 16-bit samples at 8 kHz, decoded by ffmpeg. */
  private static short[] decode(String path) throws Exception {
    // ffmpeg writes raw signed 16-bit little-endian mono samples at RATE to standard output ("-")
    // and logs errors only.
    Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", path, "-f", "s16le", "-ac", "1",
        "-ar", "" + RATE, "-").start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Standard output is drained before waitFor so the process cannot stall on a full pipe.
    try (InputStream in = p.getInputStream()) {
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
    }
    p.waitFor();
    byte[] b = out.toByteArray();
    // Two bytes make one sample, and an odd trailing byte is dropped.
    short[] s = new short[b.length / 2];
    for (int i = 0; i < s.length; i++) {
      // The low byte is masked to stay unsigned and the high byte keeps its sign: bytes 0x34, 0x12
      // give 0x1234 = 4660, and bytes 0x00, 0xFF give -256.
      s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
    }
    return s;
  }

  /** Frequency from the zero crossings in the half second around the given time. */
  private static double frequencyAround(short[] pcm, double second) {
    // The window reaches 0.25 s each side, so at 1.5 s it spans samples 10000 to 14000; the time
    // must be at least 0.25 s from either end of the audio, or the indexes leave the array.
    int from = (int) ((second - 0.25) * RATE);
    int to = (int) ((second + 0.25) * RATE);
    int crossings = 0;
    for (int i = from + 1; i < to; i++) {
      // A crossing is a change of sign between neighbouring samples, and zero counts as
      // non-negative.
      if ((pcm[i - 1] < 0) != (pcm[i] < 0)) {
        crossings++;
      }
    }
    // Each cycle crosses zero twice and the window is 0.5 s long, so 880 crossings give 880 / 2 /
    // 0.5 = 880 Hz.
    return crossings / 2.0 / 0.5;
  }
}
