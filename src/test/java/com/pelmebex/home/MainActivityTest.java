/*
 * Checks MainActivity's start and navigation under Robolectric. It opens on the home fragment, the
 * bottom bar holds four tabs, and each tab places its fragment in fl_content with a shown view. A
 * second test sets DeviceHost's flag false, denies permissions and checks that the dialog's
 * positive button finishes the activity.
 */
package com.pelmebex.home;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.chaychan.library.BottomBarLayout;
import com.pelmebex.DeviceHost;
import com.pelmebex.R;
import com.pelmebex.Screen;
import com.pelmebex.features.downloader.DiscoverFragment;
import com.pelmebex.features.downloader.DownloaderFragment;
import com.pelmebex.features.home.HomeFragment;
import com.pelmebex.features.home.MainActivity;
import com.pelmebex.features.me.MeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsOnHomeAndEachOfTheFourTabsOpensItsScreen() {
    DeviceHost.setUp(RuntimeEnvironment.getApplication(), null, true);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screen.idle();
    assertTrue(current(activity) instanceof HomeFragment);
    assertEquals("Video to audio",
        ((TextView) activity.findViewById(R.id.single_convert_textView)).getText().toString());
    BottomBarLayout bar = activity.findViewById(R.id.bbl);
    assertEquals(4, bar.getChildCount());
    Class<?>[] tabs = {HomeFragment.class, DownloaderFragment.class, DiscoverFragment.class, MeFragment.class};
    // Tabs are clicked from last to first, so the final click returns to Home from another tab
    // rather than reselecting the tab shown at start.
    for (int i = tabs.length - 1; i >= 0; i--) {
      bar.getChildAt(i).performClick();
      Screen.idle();
      assertTrue(tabs[i].isInstance(current(activity)));
      assertTrue(current(activity).getView().isShown());
    }
  }

  @Test
  public void deniedStoragePermissionShowsTheDialogAndOkClosesTheApp() {
    DeviceHost.setUp(RuntimeEnvironment.getApplication(), null, false);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The denial comes after setup. The dialog checked is the latest one shown, and
    // android.R.id.button1 is its positive button.
    Screen.denyPermissions(activity);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.findViewById(android.R.id.button1).performClick();
    Screen.idle();
    assertTrue(activity.isFinishing());
  }

  /**
   * The fragment currently in fl_content, the container that tab clicks swap.
   */
  private static Fragment current(MainActivity activity) {
    return activity.getSupportFragmentManager().findFragmentById(R.id.fl_content);
  }
}
