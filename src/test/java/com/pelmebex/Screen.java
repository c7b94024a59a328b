package com.pelmebex;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

/** What a user sees and does on a screen: the visible views with their texts, taps, waiting. */
public class Screen {

  /** Runs the main looper until nothing due is left. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper (as the device's UI thread would) until the condition holds or time runs out. */
  public static boolean waitFor(java.util.function.BooleanSupplier condition, int seconds) {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
      if (condition.getAsBoolean()) {
        return true;
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
    return false;
  }

  /** Answers the pending permission request with a refusal, as a user tapping "Deny". */
  public static void denyPermissions(Activity activity) {
    org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
        shadowOf(activity).getLastRequestedPermission();
    int[] results = new int[request.requestedPermissions.length];
    java.util.Arrays.fill(results, -1);
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    idle();
  }

  /** One line a visible view: class, id name and text, indented by depth. */
  public static String dump(View root) {
    StringBuilder sb = new StringBuilder();
    dump(root, 0, sb);
    return sb.toString();
  }

  private static void dump(View v, int depth, StringBuilder sb) {
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    String id = "";
    if (v.getId() > 0) {
      try {
        id = " #" + v.getResources().getResourceEntryName(v.getId());
      } catch (Resources.NotFoundException e) {
        id = "";
      }
    }
    String text = v instanceof TextView && ((TextView) v).getText().length() > 0
        ? " \"" + ((TextView) v).getText() + "\"" : "";
    if (!id.isEmpty() || !text.isEmpty()) {
      sb.append(new String(new char[depth]).replace("\0", "  "))
          .append(v.getClass().getSimpleName()).append(id).append(text).append('\n');
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        dump(((ViewGroup) v).getChildAt(i), depth + 1, sb);
      }
    }
  }
}
