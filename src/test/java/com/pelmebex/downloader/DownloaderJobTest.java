/*
 * Drives the Downloader tab and the ringtone list end to end under Robolectric, with one HTTP
 * server started for the whole class and its base URL published through a system property. Each
 * test builds MainActivity through openTab and then pastes a post URL or taps ringtone rows. It
 * waits with Screen.waitFor until the screen, the download-task table and the server's recorded
 * sendDownloadLog calls all agree. Saved files are compared byte for byte with what the server
 * serves, so a pass covers fetching, saving and recording together. row and finishedLog are the
 * lookups that tie a saved path or a post URL back to its stored task and its completion log.
 */
package com.pelmebex.downloader;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.chaychan.library.BottomBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.pelmebex.DeviceHost;
import com.pelmebex.R;
import com.pelmebex.Screen;
import com.pelmebex.database.DownloadTaskDAOImpl;
import com.pelmebex.features.home.MainActivity;
import com.pelmebex.model.DownloadItem;
import com.pelmebex.model.Ringtone;
import com.pelmebex.model.TaskItem;
import com.pelmebex.net.StandInServer;
import com.pelmebex.utils.DateUtil;
import com.pelmebex.utils.HttpUtils;
import com.pelmebex.utils.StorageUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 and 13: the Downloader tab and the ringtone page, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.HostDownloadManager.class)
public class DownloaderJobTest {

  /**
   * Static because it is started once in startServer and stopped once in stopServer, so every test
   * in the class talks to the same server instance.
   */
  private static StandInServer server;
  /**
   * The Robolectric application of the running test; toasts and labels are compared against its
   * string resources.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @BeforeClass
  public static void startServer() throws Exception {
    server = StandInServer.start(null);
    // Set before any test builds an activity, so that requests based on the property named by
    // HttpUtils.API_BASE_PROPERTY reach this server.
    System.setProperty(HttpUtils.API_BASE_PROPERTY, server.base());
  }

  @AfterClass
  public static void stopServer() throws Exception {
    // Cleared before the server stops so that later test classes in the same JVM do not inherit a
    // base URL that no longer answers.
    System.clearProperty(HttpUtils.API_BASE_PROPERTY);
    server.stop();
  }

  /**
   * Builds a fresh MainActivity with DeviceHost's flag true, the setting under which
   * MainActivityTest sees no permission dialog. It then taps bottom-bar child tab, where 1 is the
   * Downloader, 2 Discover and 3 Me, as MainActivityTest maps them.
   */
  private MainActivity openTab(int tab) {
    DeviceHost.setUp(app, null, true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Lets the launch's queued main-thread work run before the tab is clicked; the second idle
    // lets the new fragment attach before callers look up its views.
    Screen.idle();
    ((BottomBarLayout) activity.findViewById(R.id.bbl)).getChildAt(tab).performClick();
    Screen.idle();
    return activity;
  }

  /**
   * isShown is false if the view or any ancestor is not visible, so a hidden parent panel also
   * counts as not shown.
   */
  private static boolean shown(MainActivity activity, int id) {
    return activity.findViewById(id).isShown();
  }

  /**
   * The result arrives asynchronously, so callers follow this with Screen.waitFor rather than a
   * single idle.
   */
  private void paste(MainActivity activity, String url) {
    ((EditText) activity.findViewById(R.id.url_editText)).setText(url);
    activity.findViewById(R.id.button_go).performClick();
  }

  /**
   * Scans every download-task row for an exact output-path match and returns null when none
   * matches; that is why the ringtone test checks for null before reading progress.
   */
  private static DownloadItem row(String path) {
    for (DownloadItem item : new DownloadTaskDAOImpl(RuntimeEnvironment.getApplication()).queryAll()) {
      if (path.equals(item.getOutputFilePath())) {
        return item;
      }
    }
    return null;
  }

  /**
   * Returns the first sendDownloadLog call recorded for this source URL whose progressStatus is
   * the string "100", the completion report; reports at lower progress are skipped, and both
   * fields are compared as strings.
   */
  private static JSONObject finishedLog(String fromUrl) {
    for (JSONObject log : server.logs("sendDownloadLog")) {
      if (fromUrl.equals(log.getString("fromUrl")) && "100".equals(log.getString("progressStatus"))) {
        return log;
      }
    }
    return null;
  }

  @Test
  public void emptyUrlAndAPageWithoutMediaShowTheCodesMessages() {
    MainActivity activity = openTab(1);
    // An empty URL is rejected at once with the please-input toast.
    paste(activity, "");
    assertEquals(app.getString(R.string.please_input_url), ShadowToast.getTextOfLatestToast());
    // The server serves this page without media; the flow must end in the connection-error toast
    // with neither the video nor the image panel shown.
    paste(activity, server.base() + "/p/text-notes/");
    assertTrue(Screen.waitFor(() -> app.getString(R.string.label_connection_error).equals(ShadowToast.getTextOfLatestToast()), 30));
    assertTrue(!shown(activity, R.id.insta_video_RelativeLayout) && !shown(activity, R.id.insta_image_RelativeLayout));
  }

  @Test
  public void twoVideoPostsInARowThenAnImagePostDownloadAndShow() throws Exception {
    MainActivity activity = openTab(1);
    TextView savedPath = activity.findViewById(R.id.save_folder_value);
    VideoView videoView = activity.findViewById(R.id.video_loader);
    // Each pair holds a post name and its expected mm:ss length. The second pass runs on the same
    // activity, so state left by the first download must not block it.
    for (String[] post : new String[][]{{"clip-harbour", "00:03"}, {"clip-market", "00:02"}}) {
      String postUrl = server.base() + "/p/" + post[0] + "/";
      paste(activity, postUrl);
      // A video post first shows the download panel, and only clicking it starts the download. The
      // content panel appears once the file is saved.
      assertTrue(Screen.waitFor(() -> shown(activity, R.id.video_download_RelativeLayout), 30));
      activity.findViewById(R.id.video_download_RelativeLayout).performClick();
      assertTrue(Screen.waitFor(() -> shown(activity, R.id.video_content_relativeLayout), 60));

      // The save-folder label holds the saved file's full path, the key into the file system, the
      // task table and row().
      String path = savedPath.getText().toString();
      assertArrayEquals(server.get("/media/" + post[0] + ".mp4"), Files.readAllBytes(new File(path).toPath()));
      assertEquals(100, row(path).getProgressStatus());
      // The completion log may arrive after the file is written, so it is waited for separately.
      // Its fileSize must equal the saved length written as a decimal string.
      assertTrue(Screen.waitFor(() -> finishedLog(postUrl) != null, 20));
      assertEquals("" + new File(path).length(), finishedLog(postUrl).getString("fileSize"));

      // the device's video view prepares the saved file: its duration is shown
      ShadowVideoView video = shadowOf(videoView);
      assertTrue(video.getVideoURIString().endsWith(new File(path).getName()));
      // ShadowVideoView does no decoding, so the real duration is probed from the file in seconds,
      // scaled and truncated to ms (2.5 gives 2500), and fed to the shadow before onPrepared is
      // fired by hand.
      int ms = (int) (Double.parseDouble(DeviceHost.probe(path).get("duration")) * 1000);
      video.setDuration(ms);
      video.getOnPreparedListener().onPrepared(null);
      // The info label must read the post's expected mm:ss, and the duration label must match
      // DateUtil.formatTime on the same milliseconds.
      assertEquals(post[1], ((TextView) activity.findViewById(R.id.file_info_textView)).getText().toString());
      assertEquals(DateUtil.formatTime(ms), ((TextView) activity.findViewById(R.id.duration_text_view)).getText().toString());
    }
    activity.findViewById(R.id.share_imageView).performClick();
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    activity.findViewById(R.id.open_with_imageView).performClick();
    Intent open = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("video/*", open.getType());

    String imagePost = server.base() + "/p/photo-garden/";
    // An image post needs no download click. Its 640x480 file is the one saved, as a PNG, and the
    // info label starts with Image_640x480_.
    paste(activity, imagePost);
    assertTrue(Screen.waitFor(() -> shown(activity, R.id.insta_image_RelativeLayout), 60));
    String path = savedPath.getText().toString();
    assertTrue(path.endsWith(".png"));
    assertArrayEquals(server.get("/media/photo-garden-640x480.png"), Files.readAllBytes(new File(path).toPath()));
    assertEquals(100, row(path).getProgressStatus());
    assertTrue(((TextView) activity.findViewById(R.id.file_info_textView)).getText().toString().startsWith("Image_640x480_"));
    ImageView image = activity.findViewById(R.id.image_content_imageView);
    // The preview drawable is set after the panel shows, so it is waited for.
    assertTrue(Screen.waitFor(() -> image.getDrawable() != null, 20));
    assertTrue(Screen.waitFor(() -> finishedLog(imagePost) != null, 20));

    // a post with a single image size downloads that one
    String benchPost = server.base() + "/p/photo-bench/";
    // path still holds the previous image's path. Waiting for the label to change ensures the
    // 320x240 bench image has replaced it before its bytes are read.
    paste(activity, benchPost);
    assertTrue(Screen.waitFor(() -> finishedLog(benchPost) != null, 60));
    assertTrue(Screen.waitFor(() -> !path.equals(savedPath.getText().toString()), 20));
    assertArrayEquals(server.get("/media/photo-bench-320x240.png"),
        Files.readAllBytes(new File(savedPath.getText().toString()).toPath()));
  }

  @Test
  public void leavingTheTabWhileDownloadingLetsTheDownloadFinish() throws Exception {
    MainActivity activity = openTab(1);
    ViewGroup bar = activity.findViewById(R.id.bbl);
    TextView progress = activity.findViewById(R.id.progress_textView);
    // One video post and one image post, each paired with the media file the server must have
    // served for it.
    for (String[] post : new String[][]{{"clip-harbour", "clip-harbour.mp4"}, {"photo-garden", "photo-garden-640x480.png"}}) {
      paste(activity, server.base() + "/p/" + post[0] + "/");
      // Only video posts need the download-panel click; image posts start on their own.
      if (post[0].startsWith("clip")) {
        assertTrue(Screen.waitFor(() -> shown(activity, R.id.video_download_RelativeLayout), 30));
        activity.findViewById(R.id.video_download_RelativeLayout).performClick();
      }
      // The tab is left as soon as the progress label reads download_starting, while the download
      // is still underway. Child 3 of the bar is the Me tab.
      assertTrue(Screen.waitFor(() -> app.getString(R.string.download_starting).equals(progress.getText().toString()), 30));
      bar.getChildAt(3).performClick();
      // the Me tab's newest row follows the download to 100 and the file is saved
      Screen.idle();
      ListView list = activity.findViewById(R.id.audio_convert_task_list_view);
      // task(list) is the Me list's first adapter item, the newest row. It reaching 100 shows the
      // download kept running with the Downloader hidden.
      assertTrue(Screen.waitFor(() -> list.getCount() > 0 && task(list).getProgressStatus() == 100, 60));
      // The Me row is matched to the task table by task id to check the stored URL and output
      // file.
      DownloadItem saved = new DownloadTaskDAOImpl(app).queryAll().stream()
          .filter(item -> item.getTaskId().equals(task(list).getTaskId())).findFirst().get();
      assertEquals(server.base() + "/media/" + post[1], saved.getUrl());
      assertArrayEquals(server.get("/media/" + post[1]), Files.readAllBytes(new File(saved.getOutputFilePath()).toPath()));

      // Child 1 brings the Downloader back; its URL field and go button must be visible for the
      // next iteration's paste.
      bar.getChildAt(1).performClick();
      Screen.idle();
      assertTrue(shown(activity, R.id.button_go) && shown(activity, R.id.url_editText));
    }
  }

  @Test
  public void ringtonePageListsRefreshesLoadsMorePreviewsAndDownloads() throws Exception {
    MainActivity activity = openTab(2);
    TabLayout tabs = activity.findViewById(R.id.tab_layout);
    ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
    Screen.idle();
    View refresh = activity.findViewById(R.id.swipeRefresh);
    // The grid is found by position as child 0 of the refresh layout's second child. Child 1 of
    // that same container is the load-more footer checked below.
    GridView grid = (GridView) ((ViewGroup) ((ViewGroup) refresh).getChildAt(1)).getChildAt(0);
    // A page holds 8 ringtones. Waiting for child views as well ensures rows are laid out before
    // titles are read.
    assertTrue(Screen.waitFor(() -> grid.getCount() == 8 && grid.getChildCount() > 0, 30));
    assertEquals("Morning Bell", ((TextView) grid.getChildAt(0).findViewById(R.id.title_textView)).getText().toString());

    // scrolled to its end, the list loads page 2
    assertTrue(Screen.waitFor(() -> {
      grid.scrollListBy(200);
      return grid.getCount() == 16;
    }, 30));
    assertEquals("Blue Hour", ((Ringtone) grid.getAdapter().getItem(8)).getTitle());

    // page 3 comes back empty: the footer goes and loading stops
    ViewGroup content = (ViewGroup) ((ViewGroup) refresh).getChildAt(1);
    // The footer showing means page 3 was requested. It must hide when that page comes back empty,
    // and one more scroll must neither bring it back nor add items.
    assertTrue(Screen.waitFor(() -> {
      grid.scrollListBy(200);
      return content.getChildAt(1).isShown();
    }, 30));
    assertTrue(Screen.waitFor(() -> !content.getChildAt(1).isShown(), 30));
    grid.scrollListBy(200);
    Screen.idle();
    assertFalse(content.getChildAt(1).isShown());
    assertEquals(16, grid.getCount());

    // back at the top, a pull reloads page 1 and starts paging over
    assertTrue(Screen.waitFor(() -> {
      grid.scrollListBy(-400);
      return !grid.canScrollVertically(-1);
    }, 10));
    pullDown(refresh);
    // The refresh replaces the list with page 1's 8 items, and paging then works again up to 16.
    assertTrue(Screen.waitFor(() -> grid.getCount() == 8, 30));
    assertTrue(Screen.waitFor(() -> {
      grid.scrollListBy(200);
      return grid.getCount() == 16;
    }, 30));
    assertTrue(Screen.waitFor(() -> {
      grid.scrollListBy(-400);
      return !grid.canScrollVertically(-1);
    }, 10));

    // play previews the ringtone in the mini player
    grid.getChildAt(0).findViewById(R.id.ic_play_imageView).performClick();
    assertTrue(Screen.waitFor(() -> activity.findViewById(R.id.melody_gif_imageView).isShown(), 30));
    assertEquals("Morning Bell", ((TextView) activity.findViewById(R.id.player_title_textView)).getText().toString());
    // For this ringtone the mini player's progress bar has a max of 3.
    assertEquals(3, ((ProgressBar) activity.findViewById(R.id.player_progressBar)).getMax());

    // its download saves <title>.mp3 with its task row
    activity.findViewById(R.id.ic_download_imageView).performClick();
    // Downloading saves <title>.mp3 in StorageUtil's app data dir. Its row must reach 100 with a
    // source type of 3.
    File saved = new File(StorageUtil.getAppDataDir(), "Morning Bell.mp3");
    assertTrue(Screen.waitFor(() -> row(saved.getPath()) != null && row(saved.getPath()).getProgressStatus() == 100, 60));
    assertArrayEquals(server.get("/media/tone-1.mp3"), Files.readAllBytes(saved.toPath()));
    assertEquals(3, row(saved.getPath()).getSourceType());
  }

  /**
   * The first adapter item of the Me list, which the Me list shows newest first.
   */
  private static TaskItem task(ListView list) {
    return (TaskItem) list.getAdapter().getItem(0);
  }

  /** A finger pulling the list down from its top edge, far enough to start a refresh. */
  private static void pullDown(View view) {
    long t = SystemClock.uptimeMillis();
    // The touch starts 10 px below the top edge and makes ten moves 60 px and 16 ms apart. It is
    // released at y 610, 600 px lower.
    float x = view.getWidth() / 2f;
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
    for (int i = 1; i <= 10; i++) {
      view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 10 + i * 60, 0));
    }
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 610, 0));
    // The spinner then animates into place and the layout's listener runs from the spinner's
    // onAnimationEnd, which a device calls from the frame drawn at the animation's end. Robolectric
    // runs the animation but draws no frame: the host makes that call when the animation is over.
    View spinner = null;
    // The spinner is taken as the last ImageView child of the refresh layout, because a later
    // match overwrites an earlier one.
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      spinner = ((ViewGroup) view).getChildAt(i) instanceof ImageView ? ((ViewGroup) view).getChildAt(i) : spinner;
    }
    List<Animation> animations = shadowOf(spinner).getAnimations();
    // Waits for the spinner's most recent animation to end, so the end call lands after the
    // layout's animation is over.
    assertTrue(Screen.waitFor(animations.get(animations.size() - 1)::hasEnded, 5));
    try {
      // View.onAnimationEnd is protected, hence the reflection.
      Method end = View.class.getDeclaredMethod("onAnimationEnd");
      end.setAccessible(true);
      end.invoke(spinner);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
    // Runs the work queued by the refresh listener so the reload is underway when the helper
    // returns.
    Screen.idle();
  }
}
