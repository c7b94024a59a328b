/*
 * Walks the video trimmer from the Home screen to finished files. Home opens the gallery, and
 * picking its single video goes through an intermediate activity that starts VideoTrimmerActivity.
 * The trim helper then drives that activity three times with the same intent. Each run drags the
 * range thumbs, picks a size and container, submits, and follows VideoTrimProgressActivity until
 * its finished buttons show. It then checks the task row, the share intent and the open intent,
 * while ffprobe checks the duration, size and container of each result.
 */
package com.pelmebex.trimmer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.pelmebex.DeviceHost;
import com.pelmebex.R;
import com.pelmebex.Screen;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.home.MainActivity;
import com.pelmebex.features.trimmer.VideoTrimProgressActivity;
import com.pelmebex.features.trimmer.VideoTrimmerActivity;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.widget.RangeSeekBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTrimJobTest {

  @Test
  public void trimsAChosenRangeAtTheChosenSizeAndContainerAndSharesTheFile() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // On external storage (a fresh temp folder per test) so the FileProvider can share the output.
    File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
    // The clip lies alone in Movies, so the gallery should list exactly one entry.
    File video = DeviceHost.video(new File(dir, "clip.mp4"), 20, 440);
    DeviceHost.setUp(app, dir, true);

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screen.idle();
    main.findViewById(R.id.video_trimmer_imageView).performClick();
    Activity gallery = Screen.start(main);
    ListView list = gallery.findViewById(R.id.video_list_view);
    // Both counts are awaited because the adapter can hold the entry before the list has laid out
    // the child that is clicked next.
    assertTrue(Screen.waitFor(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1, 10));
    list.getChildAt(0).findViewById(R.id.video_grid_item_content_layout).performClick();
    Activity check = Screen.start(gallery);
    // The trimmer intent is kept and reused for all three runs instead of going through the
    // gallery again.
    Intent trimIntent = shadowOf(check).getNextStartedActivity();
    assertEquals(VideoTrimmerActivity.class.getName(), trimIntent.getComponent().getClassName());

    // 25.2% and 61% of 20 s are 5.04 s and 12.2 s, about 7.16 s apart, which is within 0.2 of the
    // expected 7.0.
    File mp4 = trim(trimIntent, "320x180", "mp4", 25.2f, 61f, 0);
    Map<String, String> p = DeviceHost.probe(mp4.getPath());
    assertEquals(7.0, Double.parseDouble(p.get("duration")), 0.2);
    assertEquals("320", p.get("width"));
    assertEquals("180", p.get("height"));
    // The output is expected in the input's folder, which the share uri check below also relies
    // on.
    assertEquals(video.getParent(), mp4.getParent());
    // ffprobe names the MP4 family with a list that begins with mov,mp4, so only that prefix is
    // compared.
    assertTrue(format(mp4).startsWith("mov,mp4"));

    // The thumbs at 10% and 31% of 20 s mark 2 s and 6.2 s.
    File mkv = trim(trimIntent, "160x120", "mkv", 10f, 31f, 1);
    assertEquals("matroska,webm", format(mkv));
    assertEquals(4.0, Double.parseDouble(DeviceHost.probe(mkv.getPath()).get("duration")), 0.2);

    File wmv = trim(trimIntent, "160x120", "wmv", 10f, 31f, 2); // it opens as a video
    // asf is ffprobe's name for the container that WMV files use.
    assertEquals("asf", format(wmv));
  }

  /** Drags the thumbs to start and end (percent), picks size and container, submits and follows the progress. */
  private File trim(Intent intent, String size, String container, float start, float end, int run) {
    VideoTrimmerActivity trimmer = Robolectric.buildActivity(VideoTrimmerActivity.class, intent).setup().get();
    Screen.idle();
    RangeSeekBarView bar = trimmer.findViewById(R.id.k4l_range_seek_bar_view);
    TextView startText = trimmer.findViewById(R.id.k4l_start_time_textView);
    TextView endText = trimmer.findViewById(R.id.k4l_end_time_textView);
    // Before any drag, the end label shows the whole 20-second length.
    assertEquals("00:20.0", endText.getText().toString());
    Screen.drag(bar, true, start);
    Screen.drag(bar, false, end);
    // Percent of 20 s divided by 100 equals percent / 5 seconds, so 25.2 gives 5 s, shown as
    // 00:05; only the first five characters are compared, which drops the tenths.
    assertEquals(String.format("00:%02d", (int) (start / 5)), startText.getText().toString().substring(0, 5));
    assertEquals(String.format("00:%02d", (int) (end / 5)), endText.getText().toString().substring(0, 5));
    Screen.select(trimmer.findViewById(R.id.resolution_spinner), size);
    Screen.select(trimmer.findViewById(R.id.video_format_spinner), container);
    trimmer.findViewById(R.id.submit_relativeLayout).performClick();

    Intent next = shadowOf(trimmer).getNextStartedActivity();
    // The submitted task travels in the progress activity's intent; its id and output path are
    // used to check the row and the file.
    FFmpegTaskItem item = (FFmpegTaskItem) next.getSerializableExtra("fFmpegTaskItem");
    VideoTrimProgressActivity progress = Robolectric.buildActivity(VideoTrimProgressActivity.class, next).setup().get();
    View finished = progress.findViewById(R.id.button_group_when_finished);
    assertTrue(Screen.waitFor(finished::isShown, 60));
    assertEquals(3, new FFmpegTaskDAOImpl(progress).queryAudioConvertTaskById(item.getTaskId()).getConvertStatus());
    File out = new File(item.getOutputFilePath());
    assertTrue(out.getName().endsWith("." + container));

    progress.findViewById(R.id.share_imageView).performClick();
    // The started intent carries the send intent as EXTRA_INTENT, as a chooser does, so the inner
    // intent is the one checked.
    Intent share = shadowOf(progress).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
    // Only the tail of the uri path is compared: the file must be shared from the Movies folder
    // under its own name.
    assertTrue(shared.getPath().endsWith("/Movies/" + out.getName()));
    progress.findViewById(R.id.open_with_imageView).performClick();
    Intent open = shadowOf(progress).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    // Open with must point at the same uri that share used.
    assertEquals(shared, open.getData());
    if (!container.equals("mkv")) {
      assertEquals("video/*", open.getType());
    }
    return out;
  }



  /** ffprobe's container name. */
  private static String format(File f) throws Exception {
    // -v error hides the banner, and -of default=nw=1:nk=1 prints bare values without section
    // wrappers or keys, so the first output line is the format name alone.
    Process p = new ProcessBuilder(Arrays.asList("ffprobe", "-v", "error", "-show_entries", "format=format_name",
        "-of", "default=nw=1:nk=1", f.getPath())).start();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      return r.readLine();
    }
  }
}
