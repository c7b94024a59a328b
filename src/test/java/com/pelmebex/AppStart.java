package com.pelmebex;

import android.app.Application;
import android.app.Dialog;

import com.chaychan.library.BottomBarLayout;
import com.pelmebex.features.home.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start command: MainActivity under Robolectric, the app's host here, with the device's part
 * set up by DeviceHost from the folder given as -Dmedia. Prints what each tab shows; with
 * -Ddeny=true the storage permission is refused and the no-permission dialog is shown and confirmed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceHost.HostDownloadManager.class)
public class AppStart {

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(AppStart.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void start() {
    Application app = RuntimeEnvironment.getApplication();
    boolean deny = Boolean.getBoolean("deny");
    String media = System.getProperty("media", "");
    DeviceHost.setUp(app, media.isEmpty() ? null : new File(media), !deny);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screen.idle();
    if (deny) {
      Screen.denyPermissions(activity);
      Dialog dialog = ShadowDialog.getLatestDialog();
      System.out.println("== dialog");
      System.out.print(Screen.dump(dialog.getWindow().getDecorView()));
      dialog.findViewById(android.R.id.button1).performClick();
      Screen.idle();
      System.out.println("== after OK, MainActivity finishing: " + activity.isFinishing());
      return;
    }
    BottomBarLayout bar = activity.findViewById(R.id.bbl);
    for (int i = 0; i < bar.getChildCount(); i++) {
      bar.getChildAt(i).performClick();
      Screen.idle();
      System.out.println("== tab " + i);
      System.out.print(Screen.dump(activity.findViewById(R.id.fl_content)));
    }
    bar.getChildAt(0).performClick();
    Screen.idle();
  }
}
