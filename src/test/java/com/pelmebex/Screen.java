package com.pelmebex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelmebex.widget.RangeSeekBarView;

import org.robolectric.Robolectric;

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

  /** Opens the activity that the given one started last, as the system does. */
  public static Activity start(Activity from) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    try {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      Activity a = Robolectric.buildActivity(c, intent).setup().get();
      idle();
      return a;
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /** A finger on a range thumb's handle, moved to the value (percent of the track) and lifted. */
  public static void drag(RangeSeekBarView bar, boolean startThumb, float value) {
    int thumb = bar.getResources().getDimensionPixelSize(R.dimen.widget_thumb_width);
    float track = bar.getWidth() - 2 * thumb;
    float x = startThumb ? thumb / 2f : bar.getWidth() - thumb / 2f;
    float to = thumb + track * value / 100f + (startThumb ? -thumb / 2f : thumb / 2f);
    long t = SystemClock.uptimeMillis();
    for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
      MotionEvent ev = MotionEvent.obtain(t, t, e[0], e[1] == 0 ? x : to, bar.getHeight() / 2f, 0);
      bar.dispatchTouchEvent(ev);
      ev.recycle();
    }
    idle();
  }

  /** Picks the spinner item with that label. */
  public static void select(Spinner spinner, String label) {
    for (int i = 0; i < spinner.getCount(); i++) {
      if (label.equals(spinner.getItemAtPosition(i).toString())) {
        spinner.setSelection(i, false);
      }
    }
    idle();
  }
}
