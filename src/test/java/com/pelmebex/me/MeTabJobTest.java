/*
 * Tests the Me tab's task list against two tables, conversion tasks and download tasks, filled
 * directly through their DAOs before MainActivity is built. The first test stores three finished
 * tasks and one running conversion a few milliseconds apart and checks the newest-first order
 * across both tables. It watches the running row's percentage rise, then deletes rows through the
 * row tools and the delete dialog, checking table, file, process and a rebuilt list. The second
 * test opens a finished row's tools and checks the intents and the info dialog they produce. Media
 * files are generated by DeviceHost from ffmpeg lavfi sine arguments.
 */
package com.pelmebex.me;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmebex.DeviceHost;
import com.pelmebex.R;
import com.pelmebex.Screen;
import com.pelmebex.database.DownloadTaskDAOImpl;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.home.MainActivity;
import com.pelmebex.features.music.MusicPlayerActivity;
import com.pelmebex.model.DownloadItem;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.model.TaskItem;
import com.pelmebex.service.FFmpegService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the Me tab's task list, its live progress, its row tools and delete. */
@RunWith(RobolectricTestRunner.class)
public class MeTabJobTest {
  /**
   * Holds the generated inputs; JUnit deletes it after each test.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Both DAOs write the tables the Me list is loaded from, so rows inserted here appear as tasks.
   */
  private final FFmpegTaskDAOImpl ffmpegDao = new FFmpegTaskDAOImpl(app);
  private final DownloadTaskDAOImpl downloadDao = new DownloadTaskDAOImpl(app);
  /** Outputs live on external storage, as beside the inputs on a device (the FileProvider shares from there). */
  private final File music = new File(Environment.getExternalStorageDirectory(), "Music");

  @Test
  public void listsTasksNewestFirstWithLiveProgressAndDeletesThem() throws Exception {
    DeviceHost.setUp(app, null, true);
    FFmpegTaskItem done = finishedConversion("done.mp3");
    // The pauses give each stored task a later moment than the one before. The expected list order
    // is the exact reverse of insertion.
    Thread.sleep(20);
    finishedConversion("other.m4a");
    Thread.sleep(20);
    // A finished download row with source type 2 in the Music folder; no file is written for it.
    DownloadItem download = new DownloadItem();
    download.setUrl("http://127.0.0.1/p.png");
    download.setSourceType(2);
    download.setOutputName("p.png");
    download.setOutputFilePath(new File(music, "p.png").getPath());
    download.setProgressStatus(100);
    downloadDao.insertDownloadTask(download);
    Thread.sleep(20);
    // 30 minutes of sound: the conversion runs for several seconds.
    File longWav = DeviceHost.make(tmp.newFile("long.wav"), "-f", "lavfi", "-i", "sine=frequency=440", "-t", "1800");
    FFmpegTaskItem running = conversion(longWav, new File(music, "long.mp3"), 1800000);
    // Stored as processing before the conversion starts, so the list loads it as a running row
    // with a live percentage.
    running.setConvertStatus(FFmpegTaskItem.CONVERT_STATUS_PROCESSING);
    ffmpegDao.insertConvertTask(running);
    FFmpegService.trimAudioFromVideo(app, running, true, false);

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screen.idle();
    meTab(main);
    ListView list = main.findViewById(R.id.audio_convert_task_list_view);
    // Four rows across both tables, with at least two laid out so that name() can read positions 0
    // and 1. Positions 2 and 3 are read from the adapter because they may have no views.
    assertTrue(Screen.waitFor(() -> list.getCount() == 4 && list.getChildCount() > 1, 10));
    assertEquals("long.mp3", name(list, 0));
    assertEquals("p.png", name(list, 1));
    assertEquals("other.m4a", ((TaskItem) list.getItemAtPosition(2)).getOutputName());
    assertEquals("done.mp3", ((TaskItem) list.getItemAtPosition(3)).getOutputName());

    // the running conversion's percentage rises on screen, from the one-second poller
    assertTrue(Screen.waitFor(() -> percent(list, 0) >= 0, 10));
    int first = percent(list, 0);
    // A later, strictly higher value shows the row being updated. The value must still be under
    // 100 with the process alive, so the delete hits a conversion in progress.
    assertTrue(Screen.waitFor(() -> percent(list, 0) > first, 20));
    assertTrue("still running: " + percent(list, 0), percent(list, 0) < 100 && ffmpegRunning(running));

    // delete it with the file: row, file and ffmpeg process go
    delete(list, 0, true);
    assertTrue(Screen.waitFor(() -> !ffmpegRunning(running), 10));
    // The condition never holds, so this only lets about two seconds pass with the main thread
    // running, giving any late write a chance to recreate the row or the file before the checks.
    Screen.waitFor(() -> false, 2); // nothing writes the row or the file again
    assertNull(ffmpegDao.queryAudioConvertTaskById(running.getTaskId()));
    assertFalse(new File(running.getOutputFilePath()).exists());
    assertEquals("p.png", name(list, 0));

    // the image row's tools offer no play and no set-as
    View image = list.getChildAt(0);
    // Clicking the row toggles its tools: this click opens them and the one below closes them,
    // because delete() clicks the row once more to open them.
    image.findViewById(R.id.grid_item_relativeLayout).performClick();
    assertEquals(View.VISIBLE, image.findViewById(R.id.audio_tools_relativeLayout).getVisibility());
    assertEquals(View.GONE, image.findViewById(R.id.play_layout).getVisibility());
    assertEquals(View.GONE, image.findViewById(R.id.set_as_layout).getVisibility());
    image.findViewById(R.id.grid_item_relativeLayout).performClick();

    // the download row leaves t_download_task
    delete(list, 0, false);
    assertNull(downloadDao.queryDownloadTaskById(download.getTaskId()));
    assertEquals(2, list.getCount());
    assertTrue(new File(done.getOutputFilePath()).exists());

    // and stays gone when the tab is built again
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    meTab(main);
    ListView again = main.findViewById(R.id.audio_convert_task_list_view);
    assertTrue(Screen.waitFor(() -> again.getCount() == 2 && again.getChildCount() == 2, 10));
    assertEquals("other.m4a", name(again, 0));
  }

  @Test
  public void rowToolsActOnTheOutputFile() throws Exception {
    DeviceHost.setUp(app, null, true);
    FFmpegTaskItem done = finishedConversion("done.mp3");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    meTab(main);
    ListView list = main.findViewById(R.id.audio_convert_task_list_view);
    assertTrue(Screen.waitFor(() -> list.getCount() == 1 && list.getChildCount() == 1, 10));
    View row = list.getChildAt(0);
    row.findViewById(R.id.grid_item_relativeLayout).performClick();
    assertEquals(View.VISIBLE, row.findViewById(R.id.audio_tools_relativeLayout).getVisibility());
    // The content URI the share and open-with intents must carry for Music/done.mp3 on external
    // storage.
    Uri uri = Uri.parse("content://com.beer.mp3converter.provider/external/Music/done.mp3");

    row.findViewById(R.id.play_layout).performClick();
    // getNextStartedActivity hands back started intents one at a time, so each tool's intent is
    // read right after its click.
    Intent play = shadowOf(main).getNextStartedActivity();
    assertEquals(MusicPlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals(done.getOutputFilePath(), ((MediaAudioInfo) play.getSerializableExtra("mediaAudioInfo")).getPath());

    row.findViewById(R.id.share_layout).performClick();
    // Share starts a chooser; the ACTION_SEND intent travels as its EXTRA_INTENT.
    Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));

    row.findViewById(R.id.open_with_layout).performClick();
    Intent open = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals(uri, open.getData());
    assertEquals("audio/*", open.getType());
    // The viewer must be granted read access to the content URI.
    assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    row.findViewById(R.id.info_layout).performClick();
    AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(done.getOutputFilePath(), text(info, R.id.file_output_value));
    assertEquals("done.mp3", text(info, R.id.output_name_value));
  }

  private FFmpegTaskItem finishedConversion(String name) {
    // Makes a 2-second video input in the temp folder and a 2-second tone output in Music, then
    // stores the task as finished at 100 percent.
    File video = DeviceHost.video(new File(tmp.getRoot(), name + ".mp4"), 2, 440);
    FFmpegTaskItem item = conversion(video, DeviceHost.make(new File(music, name), "-f", "lavfi", "-i",
        "sine=frequency=440", "-t", "2"), 2000);
    item.setProgressStatus(100);
    item.setConvertStatus(FFmpegTaskItem.CONVERT_STATUS_FINISHED);
    ffmpegDao.insertConvertTask(item);
    ffmpegDao.updateFFmpegTask(item);
    return item;
  }

  private static FFmpegTaskItem conversion(File input, File output, long endMs) {
    FFmpegTaskItem item = new FFmpegTaskItem();
    item.setInputFilePath(input.getPath());
    item.setOutputFilePath(output.getPath());
    item.setOutputName(output.getName());
    // Takes the text after the first dot, upper-cased: "done.mp3" gives "MP3". A name with no dot
    // yields the whole name, because indexOf gives -1 and substring(0) follows.
    item.setTargetFormat(output.getName().substring(output.getName().indexOf('.') + 1).toUpperCase());
    item.setBitrate(FFmpegTaskItem.AAC_BITRATE_CBR_128);
    item.setEndMs(endMs);
    // This is the output's length now, which is 0 when the file does not exist yet, as for
    // long.mp3.
    item.setFileSize(output.length());
    item.setTaskType(TaskItem.TASK_TYPE_SINGLE_VIDEO_TO_AUDIO);
    return item;
  }

  private static void meTab(MainActivity main) {
    ((android.view.ViewGroup) main.findViewById(R.id.bbl)).getChildAt(3).performClick();
    Screen.idle();
  }

  private static String name(ListView list, int i) {
    return ((TextView) list.getChildAt(i).findViewById(R.id.output_name_text_view)).getText().toString();
  }

  private static int percent(ListView list, int i) {
    TextView t = list.getChildAt(i).findViewById(R.id.audio_converting_percentage_text_view);
    // Reads row i's percentage after dropping "%", so "42%" gives 42. It is -1 while the label is
    // not VISIBLE.
    return t.getVisibility() == View.VISIBLE ? Integer.parseInt(t.getText().toString().replace("%", "")) : -1;
  }

  private static String text(AlertDialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /** Row -> tools -> delete -> (tick the box) -> delete. */
  private static void delete(ListView list, int i, boolean withFile) {
    View row = list.getChildAt(i);
    row.findViewById(R.id.grid_item_relativeLayout).performClick();
    row.findViewById(R.id.delete_layout).performClick();
    // The dialog opened by the delete tool is the most recent one shown.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    if (withFile) {
      dialog.findViewById(R.id.delete_file_checkBox3).performClick();
    }
    dialog.findViewById(R.id.submit_delete_textView).performClick();
    Screen.idle();
  }

  private static boolean ffmpegRunning(FFmpegTaskItem task) {
    // True while any live process on the machine has the task's output path in its command line. A
    // command line that cannot be read counts as empty and never matches.
    return ProcessHandle.allProcesses().anyMatch(p -> p.isAlive()
        && p.info().commandLine().orElse("").contains(task.getOutputFilePath()));
  }
}
