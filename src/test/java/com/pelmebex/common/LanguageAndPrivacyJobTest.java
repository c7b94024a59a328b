/*
 * Checks the language setting and the privacy page through the real screens. A language is picked
 * on the settings screen reached from the Me tab, and known labels are then looked for on the
 * restarted home screen. The privacy link is followed into the browser screen, and the shipped
 * asset it loads is read. CommSharedUtil keeps its preferences in a static field, so setUp and
 * resetLanguage clear it; each test and the simulated restart then read the stored choice again.
 */
package com.pelmebex.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelmebex.DeviceHost;
import com.pelmebex.R;
import com.pelmebex.Screen;
import com.pelmebex.features.common.AppSettingActivity;
import com.pelmebex.features.common.BrowserActivity;
import com.pelmebex.features.common.language.CommSharedUtil;
import com.pelmebex.features.common.language.MultiLanguageUtil;
import com.pelmebex.features.home.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: the app's language setting and the privacy page. */
@RunWith(RobolectricTestRunner.class)
public class LanguageAndPrivacyJobTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    forgetSharedCopy();
    DeviceHost.setUp(app, null, true);
  }

  @After
  public void resetLanguage() throws Exception {
    // Removing the saved choice keeps one test's language from reaching the next.
    CommSharedUtil.getInstance(app).remove(MultiLanguageUtil.SAVE_LANGUAGE);
    forgetSharedCopy();
  }

  @Test
  public void traditionalChineseIsShownKeptAcrossARestartAndEnglishComesBack() throws Exception {
    MainActivity main = launch(null);
    assertHome(main, "Media tools", "Video to audio", "Home", "Me");

    main = choose(main, R.id.traditional_chinese_radioButton);
    assertHome(main, "媒體工具", "影片轉音訊", "首頁", "我的");
    // The choice is stored as an int under SAVE_LANGUAGE in the app_info preferences; reading -1
    // would mean nothing was saved.
    assertEquals("traditional Chinese stored in app_info", 3,
        app.getSharedPreferences("app_info", 0).getInt(MultiLanguageUtil.SAVE_LANGUAGE, -1));

    // a restart: a new process reads the stored choice again
    forgetSharedCopy();
    // Applies the stored language to the application again, as a new process would at start.
    MultiLanguageUtil.setApplicationLanguage(app);
    main = launch(null);
    assertHome(main, "媒體工具", "影片轉音訊", "首頁", "我的");

    main = choose(main, R.id.english_radioButton);
    assertHome(main, "Media tools", "Video to audio", "Home", "Me");
  }

  @Test
  @Config(qualifiers = "zh-rCN")
  public void followSystemTakesTheDeviceLanguageAgain() {
    MainActivity main = choose(launch(null), R.id.english_radioButton);
    assertHome(main, "Media tools", "Video to audio", "Home", "Me");
    main = choose(main, R.id.follow_system_radioButton);
    assertHome(main, "媒体工具", "视频转音频", "首页", "我的");
  }

  @Test
  public void privacyLinkShowsTheShippedPolicyPage() throws Exception {
    MainActivity main = launch(null);
    main.findViewById(R.id.privacy_textView).performClick();
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
    BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, next).setup().get();
    String url = shadowOf((WebView) browser.findViewById(R.id.privacy_webView)).getLastLoadedUrl();
    assertEquals("file:///android_asset/privacy.html", url);
    String page;
    try (InputStream in = browser.getAssets().open(url.substring("file:///android_asset/".length()))) {
      page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    // Style blocks are removed first (across lines, shortest match), then every tag becomes a
    // space, leaving the visible text.
    String text = page.replaceAll("(?s)<style.*?</style>", "").replaceAll("<[^>]+>", " ").trim();
    // More than 500 characters of text rules out an empty or near-empty page.
    assertTrue(text, text.contains("Privacy Policy") && text.length() > 500);
    assertEquals("Privacy policy", browser.getSupportActionBar().getTitle().toString());
  }

  /** Me tab -> settings icon -> AppSettingActivity -> the language's button; returns the restarted MainActivity. */
  private static MainActivity choose(MainActivity main, int button) {
    ((ViewGroup) main.findViewById(R.id.bbl)).getChildAt(3).performClick();
    Screen.idle();
    main.findViewById(R.id.setting_imageView).performClick();
    Intent settings = shadowOf(main).getNextStartedActivity();
    assertEquals(AppSettingActivity.class.getName(), settings.getComponent().getClassName());
    AppSettingActivity setting = Robolectric.buildActivity(AppSettingActivity.class, settings).setup().get();
    setting.findViewById(button).performClick();
    Screen.idle();
    // Choosing a language must close the settings screen and start MainActivity again; that intent
    // is then launched.
    assertTrue(setting.isFinishing());
    Intent restart = shadowOf(setting).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    return launch(restart);
  }

  private static MainActivity launch(Intent intent) {
    // A null intent uses Robolectric's default launch intent.
    MainActivity main = (intent == null ? Robolectric.buildActivity(MainActivity.class)
        : Robolectric.buildActivity(MainActivity.class, intent)).setup().get();
    Screen.idle();
    return main;
  }

  /** Home tab title and first tool label, and the Home and Me labels of the bottom bar. */
  private static void assertHome(Activity main, String title, String tool, String home, String me) {
    String screen = Screen.dump(main.findViewById(android.R.id.content));
    for (String label : new String[]{title, tool, home, me}) {
      // The failure message carries the whole dump, so a missing label can be seen next to what
      // was actually shown.
      assertTrue(label + " missing in\n" + screen, screen.contains("\"" + label + "\""));
    }
  }

  /** CommSharedUtil keeps its preferences in a static field across tests: forget it. */
  private static void forgetSharedCopy() throws Exception {
    Field helper = CommSharedUtil.class.getDeclaredField("helper");
    helper.setAccessible(true);
    // The field is static, so set is given null as the instance.
    helper.set(null, null);
  }
}
