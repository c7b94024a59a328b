/*
 * Drives the batch job end to end under Robolectric: the test puts videos in the Movies folder,
 * ticks them in the batch gallery, confirms them, edits one row's bitrate and tags, and submits.
 * It then waits on the task table until the conversions finish and checks each output with ffprobe
 * through the helpers statically imported from SingleConvertJobTest. The `@Before` method creates
 * a fresh Movies folder. The `videos` helper fills it before `gallery` builds MainActivity, and
 * `gallery` stores MainActivity in `main` so the first test can later open its Me tab.
 */
package com.pelmebex.converter;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.chaychan.library.BottomBarLayout;
import com.pelmebex.R;
import com.pelmebex.Screen;
import com.pelmebex.DeviceHost;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.converter.BatchConverterConfirmActivity;
import com.pelmebex.features.converter.BatchConverterGalleryActivity;
import com.pelmebex.features.converter.SingleConverterActivity;
import com.pelmebex.features.converter.TaskSubmitSuccessActivity;
import com.pelmebex.features.home.MainActivity;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.GridItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.pelmebex.converter.SingleConvertJobTest.audio;
import static com.pelmebex.converter.SingleConvertJobTest.choose;
import static com.pelmebex.converter.SingleConvertJobTest.converter;
import static com.pelmebex.converter.SingleConvertJobTest.editTags;
import static com.pelmebex.converter.SingleConvertJobTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: batch-convert several videos to audio. */
@RunWith(RobolectricTestRunner.class)
public class BatchConvertJobTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private File dir;
  private MainActivity main;

  @Test
  public void threeVideosBecomeThreeMp3sOneWithAnEditedBitrate() throws Exception {
    videos(3);
    BatchConverterGalleryActivity gallery = gallery();
    GridView grid = gallery.findViewById(R.id.video_grid_view);
    for (int i = 0; i < 3; i++) {
      // Each click passes the same index as position and id, so the first three cells are ticked
      // in order.
      grid.performItemClick(grid.getChildAt(i), i, i);
    }
    assertEquals("( 3 )", ((TextView) gallery.findViewById(R.id.selected_video_amount)).getText().toString());
    gallery.findViewById(R.id.submit_task_imageView).performClick();
    // The confirm screen is built from the intent the gallery just started, so it receives the
    // gallery's ticked list.
    BatchConverterConfirmActivity confirm = Robolectric.buildActivity(BatchConverterConfirmActivity.class, next(gallery)).setup().get();
    Screen.idle();
    choose(confirm, R.id.format_spinner, "MP3");
    choose(confirm, R.id.bitrate_spinner, "128kb/s CBR");

    ListView rows = confirm.findViewById(R.id.batch_convert_list_view);
    // Opens the editor for the first row, and the next started intent is that edit request.
    rows.getChildAt(0).findViewById(R.id.edit_convert_item_button).performClick();
    Intent toEdit = next(confirm);
    SingleConverterActivity edit = converter(toEdit);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the spinners' posted listeners run
    // the row's stored format and bitrate are shown, then the user picks another bitrate
    assertEquals("MP3", ((Spinner) edit.findViewById(R.id.format_spinner)).getSelectedItem());
    assertEquals("128kb/s CBR", ((Spinner) edit.findViewById(R.id.bitrate_spinner)).getSelectedItem());
    choose(edit, R.id.bitrate_spinner, "64kb/s CBR");
    editTags(edit, "edited", "Artist A", "", "");
    edit.findViewById(R.id.submit_layout).performClick();
    // Activities built separately are not linked, so the editor's result code and intent are
    // handed to the confirm screen by hand.
    shadowOf(confirm).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    assertEquals(app.getString(R.string.audio_info_has_been_updated), ShadowToast.getTextOfLatestToast());
    TextView artist = rows.getChildAt(0).findViewById(R.id.output_audio_artist_value_textView);
    assertEquals("Artist A", artist.getText().toString());
    // the row's view, taken for another item, shows that item's tags: none
    rows.getAdapter().getView(1, rows.getChildAt(0), rows);
    assertEquals("", artist.getText().toString());
    // The edited row's input path comes from the gridItem extra. Later it tells which output
    // should be 64 kb/s rather than 128 kb/s.
    String edited = ((GridItem) toEdit.getSerializableExtra("gridItem")).getPath();

    confirm.findViewById(R.id.submit_task_imageView).performClick();
    Intent success = next(confirm);
    assertEquals(TaskSubmitSuccessActivity.class.getName(), success.getComponent().getClassName());
    TaskSubmitSuccessActivity done = Robolectric.buildActivity(TaskSubmitSuccessActivity.class, success).setup().get();
    done.findViewById(R.id.run_in_background_button).performClick();
    assertTrue(done.isFinishing());

    FFmpegTaskDAOImpl dao = new FFmpegTaskDAOImpl(app);
    // Polls for up to 60 seconds until three rows carry convert status 3, the value a finished
    // single conversion also carries.
    assertTrue(Screen.waitFor(() -> dao.queryAudioConvertTaskList().stream().filter(t -> t.getConvertStatus() == 3).count() == 3, 60));
    Set<String> outputs = new HashSet<>();
    for (FFmpegTaskItem task : dao.queryAudioConvertTaskList()) {
      File out = new File(task.getOutputFilePath());
      // Combines three checks: the name is new to the set, so no two tasks share an output file;
      // it ends in .mp3; and it lies directly in the Movies folder.
      assertTrue(outputs.add(out.getName()) && out.getName().endsWith(".mp3") && dir.equals(out.getParentFile()));
      assertEquals("mp3", audio(out.getPath()).get("codec_name"));
      // For example, the row whose input equals `edited` must report a bit_rate of 64000, and the
      // other two must report 128000.
      assertEquals(task.getInputFilePath().equals(edited) ? "64000" : "128000", audio(out.getPath()).get("bit_rate"));
    }

    // the Me tab lists the three tasks
    ((BottomBarLayout) main.findViewById(R.id.bbl)).getChildAt(3).performClick();
    assertTrue(Screen.waitFor(() -> {
      ListView tasks = main.findViewById(R.id.audio_convert_task_list_view);
      return tasks != null && tasks.isShown() && tasks.getAdapter().getCount() == 3;
    }, 10));
  }

  @Test
  public void nothingTickedIsRefusedAndMoreThanThreeGoOnWithoutALoadedAd() throws Exception {
    videos(4);
    BatchConverterGalleryActivity gallery = gallery();
    gallery.findViewById(R.id.submit_task_imageView).performClick();
    assertEquals(app.getString(R.string.no_item_selected), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(gallery).getNextStartedActivity());

    GridView grid = gallery.findViewById(R.id.video_grid_view);
    // Ticks cells 3, 2 and 1, leaving cell 0 unticked for the reuse check below.
    for (int i = 3; i > 0; i--) {
      grid.performItemClick(grid.getChildAt(i), i, i);
    }
    // a ticked row's view, taken for the unticked first item, shows no cover
    View reused = grid.getAdapter().getView(0, grid.getChildAt(1), grid);
    assertEquals(View.GONE, reused.findViewById(R.id.grid_item_cover).getVisibility());
    grid.performItemClick(grid.getChildAt(0), 0, 0);
    gallery.findViewById(R.id.submit_task_imageView).performClick();
    // With four ticked, no dialog comes up before the confirm screen is started.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    Intent confirm = next(gallery);
    assertEquals(BatchConverterConfirmActivity.class.getName(), confirm.getComponent().getClassName());
    // All four ticked videos travel in the selectedVideoList extra.
    assertEquals(4, ((List<?>) confirm.getSerializableExtra("selectedVideoList")).size());
  }

  /** n short videos in the device's video folder: one made by ffmpeg, the rest copies of it. */
  private void videos(int n) throws Exception {
    // Only v0 is generated. The others are byte copies named v1 to v(n-1), and setUp runs after
    // every file exists.
    File first = DeviceHost.video(new File(dir, "v0.mp4"), 2, 440);
    for (int i = 1; i < n; i++) {
      Files.copy(first.toPath(), new File(dir, "v" + i + ".mp4").toPath());
    }
    DeviceHost.setUp(app, dir, true);
  }

  /** Home: batch convert, the grid with its videos shown. */
  private BatchConverterGalleryActivity gallery() {
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screen.idle();
    main.findViewById(R.id.batch_convert_textView).performClick();
    BatchConverterGalleryActivity gallery =
        Robolectric.buildActivity(BatchConverterGalleryActivity.class, next(main)).setup().get();
    GridView grid = gallery.findViewById(R.id.video_grid_view);
    // Waits up to 20 seconds until every adapter item has a laid-out child and there is at least
    // one. Otherwise index-based clicks could hit missing cells.
    assertTrue(Screen.waitFor(() -> grid.getChildCount() == grid.getAdapter().getCount() && grid.getChildCount() > 0, 20));
    return gallery;
  }

  @Before
  public void moviesFolder() {
    dir = new File(Environment.getExternalStorageDirectory(), "Movies");
    // `mkdirs` must return true, so the test fails if the folder already exists.
    assertTrue(dir.mkdirs());
  }
}
