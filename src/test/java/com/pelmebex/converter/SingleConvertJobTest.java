/*
 * Tests single-file conversion and its side screens under Robolectric while running the real
 * ffmpeg and ffprobe as external processes. These need to be on the PATH because `run` starts them
 * by bare name. Each test creates media in a fresh Movies folder before `DeviceHost.setUp`. It
 * then walks the screens the way a user would: the gallery, the check screen, the converter and
 * the progress screen. Results are read from the task table, the config table, started intents,
 * dialogs and toasts. Tests cover the converter, the folder picker, gallery sorting, search and
 * deletion, the per-app gallery, retries, rating prompts and cleanup on early close. The static
 * helpers `converter`, `choose`, `editTags`, `next` and `audio` are shared with
 * BatchConvertJobTest.
 */
package com.pelmebex.converter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.pelmebex.DeviceHost;
import com.pelmebex.R;
import com.pelmebex.Screen;
import com.pelmebex.database.BaseConfigDAOImpl;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.audio.AudioProgressActivity;
import com.pelmebex.features.converter.PopupVideoCheckActivity;
import com.pelmebex.features.converter.SingleConverterActivity;
import com.pelmebex.features.converter.SingleConverterGalleryActivity;
import com.pelmebex.features.home.MainActivity;
import com.pelmebex.features.home.VideoGalleryByAppActivity;
import com.pelmebex.features.music.MusicPlayerActivity;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.widget.RangeSeekBarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1 (convert one video's audio), 8 (gallery sort/search/delete), 14 (by app), 15 (retry), 17 (rating). */
@RunWith(RobolectricTestRunner.class)
public class SingleConvertJobTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /** The device's video folder on external storage, where the FileProvider shares from. */
  private File dir;

  @Test
  public void galleryRowThroughCheckScreenConvertsToMp3WithRangeBitrateVolumeTagsAndCover() throws Exception {
    File video = DeviceHost.video(new File(dir, "clip.mp4"), 6, 440);
    File cover = DeviceHost.make(new File(dir.getParentFile(), "Pictures/cover.png"),
        "-f", "lavfi", "-i", "color=red:size=32x32", "-frames:v", "1");
    DeviceHost.setUp(app, dir, true);
    SingleConverterGalleryActivity gallery = gallery();
    row(gallery, video).findViewById(R.id.video_grid_item_content_layout).performClick();
    PopupVideoCheckActivity check = Robolectric.buildActivity(PopupVideoCheckActivity.class, next(gallery)).setup().get();
    // The check screen starts the converter on its own, so the test polls up to 30 seconds for
    // that intent instead of taking it at once.
    SingleConverterActivity conv = converter(waitNext(check, 30));

    choose(conv, R.id.format_spinner, "MP3");
    choose(conv, R.id.bitrate_spinner, "64kb/s CBR");
    choose(conv, R.id.volume_spinner, "-80%");
    // The start thumb moves to 25 % and the end thumb to 75 % of the track, trimming the 6-second
    // clip.
    drag(conv.findViewById(R.id.k4l_range_seek_bar_view), 0, 25);
    drag(conv.findViewById(R.id.k4l_range_seek_bar_view), 1, 75);
    editTags(conv, "My Song", "Artist A", "Album B", "Album Artist C");
    conv.findViewById(R.id.set_cover_layout).performClick();
    // The cover picker's request is answered with a file Uri to the 32x32 PNG made above.
    shadowOf(conv).receiveResult(shadowOf(conv).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().setData(Uri.fromFile(cover)));
    conv.findViewById(R.id.submit_layout).performClick();

    // The converter's submit starts the progress screen, and the test waits up to 60 seconds for
    // its finished button group.
    AudioProgressActivity progress = Robolectric.buildActivity(AudioProgressActivity.class, next(conv)).setup().get();
    View done = progress.findViewById(R.id.button_group_when_finished);
    assertTrue(Screen.waitFor(() -> done.getVisibility() == View.VISIBLE, 60));
    assertEquals("converting...100%", ((TextView) progress.findViewById(R.id.progress_percentage_text_view)).getText().toString());
    List<FFmpegTaskItem> rows = new FFmpegTaskDAOImpl(app).queryAudioConvertTaskList();
    assertEquals(1, rows.size());
    FFmpegTaskItem row = rows.get(0);
    assertEquals(3, row.getConvertStatus());
    String out = new File(dir, "My Song.mp3").getPath();
    assertEquals(out, row.getOutputFilePath());
    // The bounds are loose: they only require the trimmed range to lie between 1 s and 5 s of the
    // 6 s clip.
    assertTrue(row.getStartMs() >= 1000 && row.getEndMs() <= 5000);
    Map<String, String> a = audio(out);
    assertEquals("mp3", a.get("codec_name"));
    assertEquals("64000", a.get("bit_rate"));
    // Integer division of the stored range is compared with the rounded probed duration. For
    // example, a 1500 to 4500 ms range gives 3, which must match a duration of about 3.0 s.
    assertEquals((row.getEndMs() - row.getStartMs()) / 1000, Math.round(Double.parseDouble(a.get("duration"))));
    assertEquals("Artist A", a.get("TAG:artist"));
    assertEquals("Album B", a.get("TAG:album"));
    assertEquals("Album Artist C", a.get("TAG:album_artist"));
    // `audio` files the second codec_name line, the attached picture stream, under "cover".
    assertEquals("png", a.get("cover"));
    // -80% is volume=0.2: about 14 dB quieter than the input
    assertTrue(meanVolume(video.getPath()) - meanVolume(out) > 12);

    progress.findViewById(R.id.ic_play_imageView).performClick();
    Intent play = next(progress);
    assertEquals(MusicPlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals(out, ((MediaAudioInfo) play.getSerializableExtra("mediaAudioInfo")).getPath());
    progress.findViewById(R.id.share_imageView).performClick();
    // Share starts a chooser, so the real ACTION_SEND intent is the chooser's EXTRA_INTENT.
    Intent share = next(progress).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The space in the title appears percent-encoded in the shared content Uri.
    assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("My%20Song.mp3"));
    progress.findViewById(R.id.open_with_imageView).performClick();
    Intent open = next(progress);
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("audio/*", open.getType());
    // Open-with must hand out the same Uri that share did.
    assertEquals(share.getParcelableExtra(Intent.EXTRA_STREAM), open.getData());
    progress.findViewById(R.id.ic_set_as_imageView).performClick();
    AlertDialog setAs = ShadowAlertDialog.getLatestAlertDialog();
    setAs.findViewById(R.id.set_as_ringtone_radioButton).performClick();
    setAs.findViewById(R.id.button_save).performClick();
    assertEquals(app.getString(R.string.label_set_successfully), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void folderPickerPathConvertsToEachOtherFormatWithItsCodec() throws Exception {
    File video = DeviceHost.video(new File(dir, "clip.mp4"), 2, 440);
    DeviceHost.setUp(app, dir, true);
    SingleConverterGalleryActivity gallery = gallery();
    gallery.findViewById(R.id.ic_folder_imageView).performClick();
    Intent chooser = shadowOf(gallery).getNextStartedActivity();
    assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    // The chooser is answered with a file Uri to the video, and the gallery then starts the
    // converter directly.
    shadowOf(gallery).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
    Intent toConverter = next(gallery);

    // Each entry holds the spinner label, the expected file extension and the codec ffprobe should
    // report.
    String[][] formats = {{"AAC", "m4a", "aac"}, {"WAV", "wav", "pcm_s16le"}, {"FLAC", "flac", "flac"},
        {"WMA", "wma", "wmav2"}};
    List<String> ids = new ArrayList<>();
    for (String[] f : formats) {
      // A fresh converter is built from the same intent for each format, so every submit creates
      // its own task.
      SingleConverterActivity conv = converter(toConverter);
      choose(conv, R.id.format_spinner, f[0]);
      conv.findViewById(R.id.submit_layout).performClick();
      ids.add(((FFmpegTaskItem) next(conv).getSerializableExtra("fFmpegTaskItem")).getTaskId());
    }
    FFmpegTaskDAOImpl dao = new FFmpegTaskDAOImpl(app);
    assertTrue(Screen.waitFor(() -> ids.stream().allMatch(id -> dao.queryAudioConvertTaskById(id).getConvertStatus() == 3), 60));
    for (int i = 0; i < formats.length; i++) {
      String out = dao.queryAudioConvertTaskById(ids.get(i)).getOutputFilePath();
      // no title given: the code names the file itself
      assertTrue(out, out.matches(dir + "/\\d{8}_\\d{6}_\\d{3}\\." + formats[i][1]));
      assertEquals(formats[i][2], audio(out).get("codec_name"));
    }
  }

  @Test
  public void gallerySortsSearchesAndSwipeDeletesAVideo() throws Exception {
    File longer = DeviceHost.make(new File(dir, "longer.mp4"), "-f", "lavfi", "-i",
        "testsrc=size=160x120:rate=10", "-t", "4", "-pix_fmt", "yuv420p");
    File bigger = DeviceHost.make(new File(dir, "bigger.mp4"), "-f", "lavfi", "-i",
        "testsrc=size=640x480:rate=25", "-t", "2", "-pix_fmt", "yuv420p");
    // Backdating bigger by a minute makes the three orders differ. By default longer comes first;
    // by size the 640x480 file comes first; by duration the 4-second file comes first.
    assertTrue(bigger.setLastModified(longer.lastModified() - 60_000));
    DeviceHost.setUp(app, dir, true);
    SingleConverterGalleryActivity gallery = gallery();
    ListView list = gallery.findViewById(R.id.video_list_view);
    assertEquals(Arrays.asList("longer.mp4", "bigger.mp4"), names(list));
    sort(gallery, R.id.order_by_size_button);
    assertEquals(Arrays.asList("bigger.mp4", "longer.mp4"), names(list));
    sort(gallery, R.id.order_by_duration_button);
    assertEquals(Arrays.asList("longer.mp4", "bigger.mp4"), names(list));

    SearchView search = search(gallery.getWindow().getDecorView());
    // Passing false sets the query without submitting it, and the idle lets the filter take effect
    // before rows are read.
    search.setQuery("bigg", false);
    Screen.idle();
    assertEquals(Arrays.asList("bigger.mp4"), names(list));
    search.setQuery("", false);
    Screen.idle();
    assertEquals(2, list.getAdapter().getCount());

    row(gallery, bigger).findViewById(R.id.swipe_delete_textView).performClick();
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("bigger.mp4", ((TextView) confirm.findViewById(R.id.desc_textView)).getText().toString());
    confirm.findViewById(R.id.submit_delete_textView).performClick();
    Screen.idle();
    assertEquals(Arrays.asList("longer.mp4"), names(list));
    assertFalse(bigger.exists());
    // Deletion must also remove the file's MediaStore entry, leaving one video.
    try (Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      assertEquals(1, c.getCount());
    }
    assertEquals(app.getString(R.string.delete_successfully), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void galleryByAppListsWhatsAppOrOtherVideosAndARowOpensTheConverter() throws Exception {
    File other = DeviceHost.video(new File(dir, "other.mp4"), 1, 440);
    // The copy lives outside the Movies folder under WhatsApp/Media, and `DeviceHost.scan` is
    // called on it separately.
    File wa = new File(dir.getParentFile(), "WhatsApp/Media/wa.mp4");
    assertTrue(wa.getParentFile().mkdirs());
    Files.copy(other.toPath(), wa.toPath());
    DeviceHost.setUp(app, dir, true);
    DeviceHost.scan(app, wa);
    // Each case pairs the target_app extra, which the header shows verbatim, with the one path
    // that list should open.
    String[][] cases = {{"/WhatsApp/", wa.getPath()}, {"Others", other.getPath()}};
    for (String[] c : cases) {
      Intent intent = new Intent(app, VideoGalleryByAppActivity.class).putExtra("target_app", c[0]);
      VideoGalleryByAppActivity byApp = Robolectric.buildActivity(VideoGalleryByAppActivity.class, intent).setup().get();
      ListView list = byApp.findViewById(R.id.video_list_view);
      assertTrue(Screen.waitFor(() -> list.getChildCount() > 0, 20));
      assertEquals(1, list.getAdapter().getCount());
      assertEquals(c[0], ((TextView) byApp.findViewById(R.id.target_app_name_textView)).getText().toString());
      list.getChildAt(0).findViewById(R.id.video_grid_item_content_layout).performClick();
      Intent open = next(byApp);
      assertEquals(SingleConverterActivity.class.getName(), open.getComponent().getClassName());
      assertEquals(c[1], open.getStringExtra("EXTRA_VIDEO_PATH"));
    }
  }

  @Test
  public void failedConversionRetriesFromARemuxedCopyOnTheSameRowElseGetsErrorCode2() throws Exception {
    // AAC "Copy (fast)" can't put PCM into .m4a (the remux keeps .mkv: muxer matroska); WMA can't take 6 channels
    File pcm = DeviceHost.make(new File(dir, "pcm.mkv"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
        "-f", "lavfi", "-i", "sine=frequency=440", "-t", "2", "-c:a", "pcm_s16le", "-shortest");
    File six = DeviceHost.make(new File(dir, "six.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
        "-f", "lavfi", "-i", "sine=frequency=440", "-t", "2", "-ac", "6", "-pix_fmt", "yuv420p", "-shortest");
    DeviceHost.setUp(app, dir, true);
    SingleConverterGalleryActivity gallery = gallery();
    // Both tasks are submitted through the check screen and run at the same time, and each returns
    // its task id.
    String pcmId = submitFromGallery(gallery, pcm, "AAC");
    String sixId = submitFromGallery(gallery, six, "WMA");

    FFmpegTaskDAOImpl dao = new FFmpegTaskDAOImpl(app);
    assertTrue(Screen.waitFor(() -> dao.queryAudioConvertTaskById(pcmId).getConvertStatus() == 3
        && dao.queryAudioConvertTaskById(sixId).getErrorCode() != 0, 60));
    FFmpegTaskItem retried = dao.queryAudioConvertTaskById(pcmId);
    // The retried row now points at a temp_ copy beside the original and has its error code
    // cleared.
    assertEquals(new File(dir, "temp_pcm.mkv").getPath(), retried.getInputFilePath());
    assertEquals(0, retried.getErrorCode());
    assertEquals("aac", audio(retried.getOutputFilePath()).get("codec_name"));
    assertEquals(2, dao.queryAudioConvertTaskById(sixId).getErrorCode());
    // Only two rows exist, so the retry reused the failed task's row rather than adding one.
    assertEquals(2, dao.queryAudioConvertTaskList().size());
  }

  @Test
  public void leavingAProgressScreenPromptsForRatingAtCounts1357And10UntilNoPrompt() {
    // The row is saved at 100 % progress, so the progress screen shows its finished buttons
    // without running ffmpeg.
    FFmpegTaskItem item = new FFmpegTaskItem(); // a finished conversion
    item.setOutputName("a.mp3");
    item.setOutputFilePath(new File(dir, "a.mp3").getPath());
    item.setProgressStatus(100);
    item.setTaskId(new FFmpegTaskDAOImpl(app).insertConvertTask(item));
    Intent intent = new Intent(app, AudioProgressActivity.class).putExtra("fFmpegTaskItem", item);
    StringBuilder prompts = new StringBuilder();
    for (int leave = 1; leave <= 14; leave++) {
      AudioProgressActivity progress = Robolectric.buildActivity(AudioProgressActivity.class, intent).setup().get();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // its first look at the row
      assertEquals(View.VISIBLE, progress.findViewById(R.id.button_group_when_finished).getVisibility());
      AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
      progress.onBackPressed();
      Screen.idle();
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // `dialog != before` keeps a dialog shown on an earlier leave from being counted again.
      // While a prompt is up, back does not finish the activity.
      if (dialog != null && dialog != before && dialog.isShowing()) {
        assertFalse(progress.isFinishing());
        prompts.append(leave).append(' ');
        // Leave 13 presses the no-prompt button, which stores no_prompt, so leave 14 gets no
        // dialog. The other prompts are cancelled.
        dialog.findViewById(leave == 13 ? R.id.no_prompt_button : R.id.cancel_imageView).performClick();
      }
      assertTrue(progress.isFinishing());
    }
    // the stored count before each leave: 1 is stored at the first, 11 wraps to 1 at the twelfth
    assertEquals("2 4 6 8 11 13 ", prompts.toString());
    assertEquals("no_prompt", new BaseConfigDAOImpl(app).queryBaseConfigById("rating_key_2019").getConfigValue());
  }

  @Test
  public void closingTheConverterOrItsProgressScreenEarlyEndsTheirPolls() {
    File video = DeviceHost.video(new File(dir, "clip.mp4"), 2, 440);
    DeviceHost.setUp(app, dir, true);
    // closed before ffmpeg has told what the video holds
    Intent open = new Intent(app, SingleConverterActivity.class).putExtra("EXTRA_VIDEO_PATH", video.getPath())
        .putExtra("VIDEO_TOTAL_DURATION", 2000);
    // The converter is set up and destroyed at once, before its audio check can report.
    SingleConverterActivity conv = Robolectric.buildActivity(SingleConverterActivity.class, open).setup().pause().stop().destroy().get();
    Handler handler = ReflectionHelpers.getField(conv, "handler");
    // The handler and runnable are private fields read by reflection. After destroy, hasAudioCheck
    // must no longer be queued.
    assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(conv, "hasAudioCheck")));
    // left while the conversion stands at 40 %
    FFmpegTaskItem item = new FFmpegTaskItem();
    item.setOutputName("a.mp3");
    item.setOutputFilePath(new File(dir, "a.mp3").getPath());
    item.setProgressStatus(40);
    item.setTaskId(new FFmpegTaskDAOImpl(app).insertConvertTask(item));
    Intent intent = new Intent(app, AudioProgressActivity.class).putExtra("fFmpegTaskItem", item);
    ActivityController<AudioProgressActivity> progress = Robolectric.buildActivity(AudioProgressActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // its first look at the row
    // Leaving at 40 % through run-in-background must finish the screen, and destroy must remove
    // the queued task runnable.
    progress.get().findViewById(R.id.run_in_background_button).performClick();
    assertTrue(progress.get().isFinishing());
    progress.pause().stop().destroy();
    handler = ReflectionHelpers.getField(progress.get(), "handler");
    assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(progress.get(), "task")));
  }

  // ------------------------------------------------------------------ the device and the user's steps

  @Before
  public void moviesFolder() {
    dir = new File(Environment.getExternalStorageDirectory(), "Movies");
    // `mkdirs` must return true, so each test starts without an existing Movies folder.
    assertTrue(dir.mkdirs());
  }

  /** Home: single convert, the gallery with its list shown. */
  private SingleConverterGalleryActivity gallery() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screen.idle();
    main.findViewById(R.id.single_convert_textView).performClick();
    SingleConverterGalleryActivity gallery =
        Robolectric.buildActivity(SingleConverterGalleryActivity.class, next(main)).setup().get();
    ListView list = gallery.findViewById(R.id.video_list_view);
    // Waits up to 20 seconds for at least one row, because the list fills after setup.
    assertTrue(Screen.waitFor(() -> list.getChildCount() > 0, 20));
    return gallery;
  }

  /**
   * Opens the video's row and lets the check screen start the converter. It then selects the
   * format, submits, and returns the task id carried by the progress intent.
   */
  private String submitFromGallery(SingleConverterGalleryActivity gallery, File video, String format) {
    row(gallery, video).findViewById(R.id.video_grid_item_content_layout).performClick();
    PopupVideoCheckActivity check = Robolectric.buildActivity(PopupVideoCheckActivity.class, next(gallery)).setup().get();
    SingleConverterActivity conv = converter(waitNext(check, 30));
    choose(conv, R.id.format_spinner, format);
    conv.findViewById(R.id.submit_layout).performClick();
    return ((FFmpegTaskItem) next(conv).getSerializableExtra("fFmpegTaskItem")).getTaskId();
  }

  /** SingleConverterActivity once ffmpeg has read the video and the screen is usable. */
  static SingleConverterActivity converter(Intent intent) {
    SingleConverterActivity conv = Robolectric.buildActivity(SingleConverterActivity.class, intent).setup().get();
    // The submit layout stays disabled until the screen is usable, so this waits up to 30 seconds
    // for it to be enabled.
    assertTrue(Screen.waitFor(() -> conv.findViewById(R.id.submit_layout).isEnabled(), 30));
    return conv;
  }

  static void choose(Activity activity, int spinnerId, String item) {
    Spinner spinner = activity.findViewById(spinnerId);
    // Every match is selected, so with duplicate labels the last one wins. A missing label leaves
    // the selection unchanged, and the assertion below fails.
    for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
      if (item.equals(spinner.getAdapter().getItem(i))) {
        spinner.setSelection(i);
      }
    }
    // The 500 ms idle lets the spinner's posted selection listener run before the check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(item, spinner.getSelectedItem());
  }

  /**
   * Expects exactly four tags in the order title, artist, album, album artist, and passes an empty
   * string to clear a field.
   */
  static void editTags(SingleConverterActivity conv, String... tags) {
    conv.findViewById(R.id.edit_meta_layout).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    int[] ids = {R.id.title, R.id.artist, R.id.album, R.id.album_artist};
    for (int i = 0; i < ids.length; i++) {
      ((EditText) dialog.findViewById(ids[i])).setText(tags[i]);
    }
    dialog.findViewById(R.id.save_textView).performClick();
    Screen.idle();
  }

  /** Drags a thumb of the range bar (0 start at 0 %, 1 end at 100 %) by its handle to a percentage. */
  private static void drag(RangeSeekBarView bar, int thumb, float percent) {
    // The track spans from w to width minus w. Thumb 0's handle sits w/2 to the left of its edge
    // and thumb 1's sits w/2 to the right.
    float w = bar.getResources().getDimensionPixelSize(R.dimen.widget_thumb_width);
    float handle = thumb == 0 ? -w / 2 : w / 2;
    float from = (thumb == 0 ? w : bar.getWidth() - w) + handle;
    // For example, with width 1000, w 40 and 25 % on thumb 0: from = 40 - 20 = 20, and to = 40 +
    // 920 * 0.25 - 20 = 250.
    float to = w + (bar.getWidth() - 2 * w) * percent / 100 + handle;
    long t = SystemClock.uptimeMillis();
    // Down, move and up share one downtime and are all sent at mid-height. The bar must consume
    // each of them.
    for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}}) {
      MotionEvent ev = MotionEvent.obtain(t, t, (int) e[0], e[1], bar.getHeight() / 2f, 0);
      assertTrue(bar.dispatchTouchEvent(ev));
      ev.recycle();
    }
  }

  private static void sort(Activity gallery, int button) {
    gallery.findViewById(R.id.ic_order_imageView).performClick();
    // The sort menu is the application's latest popup window, and the chosen button is clicked
    // inside its content view.
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
    Screen.idle();
  }

  private static View row(Activity gallery, File video) {
    ListView list = gallery.findViewById(R.id.video_list_view);
    // The row is found by file name among laid-out rows. A name not shown gives index -1, and
    // `getChildAt` then returns null.
    return list.getChildAt(names(list).indexOf(video.getName()));
  }

  /** The file names the list's rows show, in order. */
  private static List<String> names(ListView list) {
    // Idling first lets pending adapter changes lay out before the rows are read.
    Screen.idle();
    List<String> names = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      names.add(new File(((TextView) list.getChildAt(i).findViewById(R.id.path_textView)).getText().toString()).getName());
    }
    return names;
  }

  static Intent next(Activity activity) {
    // `getNextStartedActivity` removes the intent it returns, so repeated calls walk through the
    // started intents in order.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertNotNull(intent);
    return intent;
  }

  private static Intent waitNext(Activity activity, int seconds) {
    // A one-slot array carries the result out of the lambda, which can only capture effectively
    // final locals.
    Intent[] found = new Intent[1];
    assertTrue(Screen.waitFor(() -> (found[0] = shadowOf(activity).getNextStartedActivity()) != null, seconds));
    return found[0];
  }

  private static SearchView search(View v) {
    SearchView found = v instanceof SearchView ? (SearchView) v : null;
    // Depth-first search that stops at the first SearchView found and returns null if the tree
    // holds none.
    for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      found = search(((ViewGroup) v).getChildAt(i));
    }
    return found;
  }

  /** The first audio stream's codec_name and bit_rate, the format's duration and tags, the cover's codec. */
  static Map<String, String> audio(String path) {
    Map<String, String> m = new HashMap<>();
    for (String line : run("ffprobe", "-v", "error", "-show_entries",
        "stream=codec_name,bit_rate:format=duration:format_tags", "-of", "default=nw=1", path)) {
      int i = line.indexOf('=');
      // A codec_name seen after the first comes from a later stream and is filed as the cover.
      // Other keys keep their first value, so the first audio stream wins.
      if (line.startsWith("codec_name=") && m.containsKey("codec_name")) {
        m.put("cover", line.substring(i + 1));
      } else if (i > 0 && !line.endsWith("=N/A")) {
        m.putIfAbsent(line.substring(0, i), line.substring(i + 1));
      }
    }
    return m;
  }

  private static double meanVolume(String path) {
    // volumedetect logs a line like "mean_volume: -20.1 dB", and the regex keeps only the number.
    // Because stderr is merged into the stream that is read, ffmpeg's log is captured.
    return run("ffmpeg", "-i", path, "-map", "0:a:0", "-af", "volumedetect", "-f", "null", "-").stream()
        .filter(l -> l.contains("mean_volume:")).mapToDouble(l -> Double.parseDouble(l.replaceAll(".*: (\\S+) dB", "$1")))
        .findFirst().getAsDouble();
  }

  private static List<String> run(String... cmd) {
    try {
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      // The output is read to the end of the stream, so this returns once the process closes it.
      return new BufferedReader(new InputStreamReader(p.getInputStream())).lines().collect(Collectors.toList());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
