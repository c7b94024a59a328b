/*
 * Drives the music player from Home through the gallery into MusicPlayerActivity and its
 * notification, with the Choreographer paused and the main looper advanced by hand. Tone files are
 * generated into external Music. Every check goes to the one MediaPlayer held in
 * MusicStatusSaver's static field, read by reflection, so the screen's buttons and the
 * notification's buttons are seen to act on the same player. Activities are chained by building
 * each one from the intent the previous one started. The second test checks a lone paused track
 * restarting on next and its clock under a half-hour zone offset.
 */
package com.pelmebex.music;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.pelmebex.DeviceHost;
import com.pelmebex.R;
import com.pelmebex.Screen;
import com.pelmebex.features.home.MainActivity;
import com.pelmebex.features.music.MusicPlayerActivity;
import com.pelmebex.features.music.MusicPlayerGalleryActivity;
import com.pelmebex.features.music.MusicStatusSaver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: Home -> music player -> gallery (sort, search) -> row -> MusicPlayerActivity and its notification. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerJobTest {

  @Test
  public void playsTrackOneAndTheNotificationDrivesTheSamePlayer() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // frames come as the clock runs, as on a device: the disc's endless animation must not move time on
    ShadowChoreographer.setPaused(true);
    File dir = new File(Environment.getExternalStorageDirectory(), "Music");
    File one = DeviceHost.make(new File(dir, "one.mp3"), "-f", "lavfi", "-i", "sine=frequency=440", "-t", "3");
    File two = DeviceHost.make(new File(dir, "two.mp3"), "-f", "lavfi", "-i", "sine=frequency=660", "-t", "2");
    // one.mp3 is set 60 s older than two.mp3, and the gallery's first listing is expected newest
    // first. setLastModified reports failure by returning false, hence the assert.
    assertTrue(one.setLastModified(two.lastModified() - 60_000));
    DeviceHost.setUp(app, dir, true);

    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screen.idle();
    main.findViewById(R.id.music_player_imageView).performClick();
    MusicPlayerGalleryActivity gallery = Robolectric.buildActivity(MusicPlayerGalleryActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    ListView list = gallery.findViewById(R.id.audio_list_view);
    // The search item comes with the options menu, so the wait covers both the rows and the menu.
    assertTrue(Screen.waitFor(() -> list.getChildCount() == 2 && gallery.findViewById(R.id.menu_search) != null, 10));
    assertEquals("two.mp3 one.mp3", names(list));

    SearchView search = gallery.findViewById(R.id.menu_search);
    // A capitalised query still matches two.mp3, so the filter ignores case; clearing the query
    // brings back both rows.
    search.setQuery("TWO", false);
    assertTrue(Screen.waitFor(() -> names(list).equals("two.mp3"), 5));
    search.setQuery("", false);
    assertTrue(Screen.waitFor(() -> list.getChildCount() == 2, 5));
    // Order by duration lists the 3-second one.mp3 before the 2-second two.mp3, longest first.
    gallery.findViewById(R.id.ic_order_imageView).performClick();
    shadowOf(app).getLatestPopupWindow().getContentView()
        .findViewById(R.id.order_by_duration_button).performClick();
    assertTrue(Screen.waitFor(() -> names(list).equals("one.mp3 two.mp3"), 5));

    list.getChildAt(0).findViewById(R.id.grid_item_relativeLayout).performClick();
    Intent open = shadowOf(gallery).getNextStartedActivity();
    // playIndex is the clicked row's position, 0 after the sort, which is one.mp3.
    assertEquals(0, open.getIntExtra("playIndex", -1));
    MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class, open).setup().get();
    frame();
    assertPlaying(one, State.STARTED);
    assertEquals("one.mp3", ((TextView) player.findViewById(R.id.music_title_textView)).getText().toString());
    // The open screen is kept in MusicStatusSaver's static field.
    assertEquals(player, MusicStatusSaver.savedMusicPlayerActivity);

    // the screen's controls: pause, play, seek by touch on the bar, next, previous
    player.findViewById(R.id.music_player_pause_img).performClick();
    assertPlaying(one, State.PAUSED);
    player.findViewById(R.id.music_player_pause_img).performClick();
    assertPlaying(one, State.STARTED);
    SeekBar bar = player.findViewById(R.id.music_play_progress_bar);
    assertTrue(Screen.waitFor(() -> bar.getWidth() > 0, 2));
    assertEquals(3, bar.getMax());
    // x lies two thirds of the way along the track between the paddings. With a max of 3 for the
    // 3-second track that is 2, so the player should sit at 2000 ms within 150 ms.
    float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3f;
    long t = SystemClock.uptimeMillis();
    // A down and an up at the same point, 50 ms apart, make a tap that moves the thumb there.
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    frame();
    assertEquals(2000, player().getCurrentPosition(), 150);
    player.findViewById(R.id.music_player_next_img).performClick();
    frame();
    assertPlaying(two, State.STARTED);
    player.findViewById(R.id.music_player_back_img).performClick();
    frame();
    assertPlaying(one, State.STARTED);

    // the notification's buttons: pause, play, next (track 2), close
    ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    assertEquals("one.mp3", notificationText(app, notifications, R.id.music_title_textView));
    tapNotification(app, notifications, R.id.music_player_pause_img);
    assertPlaying(one, State.PAUSED);
    tapNotification(app, notifications, R.id.music_player_pause_img);
    assertPlaying(one, State.STARTED);
    tapNotification(app, notifications, R.id.music_player_next_img);
    assertPlaying(two, State.STARTED);
    assertEquals("two.mp3", ((TextView) player.findViewById(R.id.music_title_textView)).getText().toString());
    assertEquals("two.mp3", notificationText(app, notifications, R.id.music_title_textView));
    // the last track ends: it is played again (the list is not wrapped) and the screen stays
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertPlaying(two, State.STARTED);
    assertTrue(player().getCurrentPosition() < 1000);
    assertFalse(player.isFinishing());

    // Kept before close so that the released player itself can be checked for END.
    MediaPlayer last = player();
    tapNotification(app, notifications, R.id.music_player_close_img);
    assertEquals(State.END, shadowOf(last).getState());
    // Close must remove the notification, finish the screen and set MusicStatusSaver.isThreadStop.
    assertEquals(0, notifications.size());
    assertTrue(player.isFinishing());
    assertTrue(MusicStatusSaver.isThreadStop);
  }

  @Test
  public void aLoneTrackPausedRestartsOnNextWithItsClockInMinutesWhateverTheZone() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    // The default zone is swapped here and restored in finally so other tests keep their own. The
    // clock must still read 00:01 under this half-hour offset.
    TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30
    try {
      Application app = RuntimeEnvironment.getApplication();
      ShadowChoreographer.setPaused(true);
      File dir = new File(Environment.getExternalStorageDirectory(), "Music");
      File lone = DeviceHost.make(new File(dir, "lone.mp3"), "-f", "lavfi", "-i", "sine=frequency=440", "-t", "3");
      DeviceHost.setUp(app, dir, true);
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      Screen.idle();
      main.findViewById(R.id.music_player_imageView).performClick();
      MusicPlayerGalleryActivity gallery = Robolectric.buildActivity(MusicPlayerGalleryActivity.class,
          shadowOf(main).getNextStartedActivity()).setup().get();
      ListView list = gallery.findViewById(R.id.audio_list_view);
      assertTrue(Screen.waitFor(() -> list.getChildCount() == 1, 10));
      list.getChildAt(0).findViewById(R.id.grid_item_relativeLayout).performClick();
      MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class,
          shadowOf(gallery).getNextStartedActivity()).setup().get();
      frame();
      ImageView button = player.findViewById(R.id.music_player_pause_img);
      // Pausing the only track and pressing next restarts it, and the button must show the pause
      // drawable again.
      button.performClick();
      assertPlaying(lone, State.PAUSED);
      player.findViewById(R.id.music_player_next_img).performClick();
      frame();
      assertPlaying(lone, State.STARTED);
      assertEquals(R.drawable.pause, shadowOf(button.getDrawable()).getCreatedFromResId());
      TextView clock = player.findViewById(R.id.music_player_current_time);
      // After about a second of play the clock reads minutes and seconds.
      assertTrue(clock.getText().toString(), Screen.waitFor(() -> clock.getText().toString().equals("00:01"), 5));
    } finally {
      TimeZone.setDefault(zone);
      MusicStatusSaver.reset(); // the shared player goes, as the notification's close does
    }
  }

  /** Lets one frame's time pass (20 ms): layout runs, and the main thread's messages held behind it. */
  private static void frame() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
  }

  private static String names(ListView list) {
    StringBuilder sb = new StringBuilder();
    // Joins the names of the laid-out rows with single spaces in screen order, for example
    // "two.mp3 one.mp3"; rows without views are not read.
    for (int i = 0; i < list.getChildCount(); i++) {
      sb.append(i == 0 ? "" : " ")
          .append(((TextView) list.getChildAt(i).findViewById(R.id.output_name_text_view)).getText());
    }
    return sb.toString();
  }

  /** The player the screens share (MusicStatusSaver keeps it). */
  private static MediaPlayer player() {
    try {
      // The field is private and static, hence the reflection and the null receiver.
      Field f = MusicStatusSaver.class.getDeclaredField("savedMediaPlayer");
      f.setAccessible(true);
      return (MediaPlayer) f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits (up to 3 s, as the main thread runs) for the shared player to be on that file in that state. */
  private static void assertPlaying(File file, State state) {
    DataSource source = DataSource.toDataSource(file.getPath());
    // The wait's result is ignored; the asserts after it still fail with the expected and actual
    // source or state if the wait ran out.
    Screen.waitFor(() -> source.equals(shadowOf(player()).getDataSource()) && shadowOf(player()).getState() == state, 3);
    assertEquals(source, shadowOf(player()).getDataSource());
    assertEquals(state, shadowOf(player()).getState());
  }

  /** The music notification as the status bar shows it: its content view built from its RemoteViews. */
  private static View notificationView(Application app, ShadowNotificationManager notifications) {
    Notification n = notifications.getNotification(1);
    // Notification id 1 is inflated into a new FrameLayout on every call, so each read or tap
    // works on a fresh view.
    return n.contentView.apply(app, new FrameLayout(app));
  }

  private static String notificationText(Application app, ShadowNotificationManager notifications, int id) {
    return ((TextView) notificationView(app, notifications).findViewById(id)).getText().toString();
  }

  /** Taps a button of the notification: its PendingIntent is sent and the broadcasts run. */
  private static void tapNotification(Application app, ShadowNotificationManager notifications, int id) {
    notificationView(app, notifications).findViewById(id).performClick();
    // Three frames let the broadcast sent by the tap reach its receiver and the player change
    // before the caller checks.
    for (int i = 0; i < 3; i++) {
      frame();
    }
  }
}
