/*
 * Runs the app under Robolectric against a local server process and checks what the app sends it
 * in the background. Each test writes a trimmed copy of the server's data file, starts the server
 * on it and points HttpUtils.API_BASE_PROPERTY at the server's address. It then opens MainActivity
 * and polls the server's logs, the database or the views until the expected state appears. The
 * @After method clears the property and stops the server. The tests cover the access and convert
 * logs after one conversion, the upload and deletion of stored error logs, and the promotion rule
 * that keeps the Home banner hidden.
 */
package com.pelmebex.net;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelmebex.DeviceHost;
import com.pelmebex.R;
import com.pelmebex.Screen;
import com.pelmebex.database.ErrorLogDAOImpl;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.features.home.MainActivity;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.service.FFmpegService;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.ExceptionUtils;
import com.pelmebex.utils.HttpUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 16: background reports reach the app service (the stand-in server here). */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private StandInServer server;
  private final Application app = RuntimeEnvironment.getApplication();

  private void startServer(File data) throws Exception {
    server = StandInServer.start(data);
    // Set before any activity opens, so the requests the tests wait for are addressed to this
    // server.
    System.setProperty(HttpUtils.API_BASE_PROPERTY, server.base());
  }

  @After
  public void stopServer() throws Exception {
    // Cleared first so a later test that starts no server does not inherit this address; server is
    // still null when a test fails before starting it.
    System.clearProperty(HttpUtils.API_BASE_PROPERTY);
    if (server != null) {
      server.stop();
    }
  }

  private MainActivity openApp() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screen.idle();
    return activity;
  }

  @Test
  public void startAndOneConversionSendAccessAndConvertLogsAndTheBannerShows() throws Exception {
    startServer(data(null));
    File video = DeviceHost.video(new File(tmp.getRoot(), "clip.mp4"), 3, 440);
    DeviceHost.setUp(app, tmp.getRoot(), true);
    // Registers 1000 blocks in total, 300 free and 200 available; with ShadowStatFs's 4096-byte
    // block the total is 4,096,000 bytes, the totalRomSize checked below.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 200); // the device's storage
    MainActivity activity = openApp();

    FFmpegTaskItem item = new FFmpegTaskItem();
    item.setInputFilePath(video.getPath());
    item.setOutputFilePath(new File(tmp.getRoot(), "clip.mp3").getPath());
    item.setOutputName("clip.mp3");
    item.setTargetFormat("MP3");
    item.setBitrate(FFmpegTaskItem.AAC_BITRATE_CBR_128);
    item.setStartMs(0);
    item.setEndMs(3000);
    item.setTaskType(1);
    FFmpegTaskDAOImpl dao = new FFmpegTaskDAOImpl(app);
    String taskId = dao.insertConvertTask(item);
    FFmpegService.trimAudioFromVideo(activity, item, true, false);
    // Waits for the task row to reach status 3 before looking for the logs that the conversion
    // should produce.
    assertTrue(Screen.waitFor(() -> dao.queryAudioConvertTaskById(taskId).getConvertStatus() == 3, 60));

    // Both logs are polled in one condition because they are sent separately; log returns null
    // while an entry has not been received yet.
    assertTrue(Screen.waitFor(() -> server.log("sendConvertLog", "taskId", taskId) != null
        && server.log("sendAccessLog", "actionKey", "10_0_0_0_1") != null, 20));
    JSONObject access = server.log("sendAccessLog", "actionKey", "10_0_0_0_1");
    assertEquals("HuaWei-has-ads", access.getString("channel"));
    assertEquals("1.2", access.getString("appVersion"));
    assertEquals(Build.BRAND, access.getString("deviceBrand"));
    assertEquals(Build.MODEL, access.getString("deviceModel"));
    assertEquals(CommonUtils.getUserId(), access.getString("userId"));
    assertEquals(1000L * 4096, access.getLongValue("totalRomSize"));
    JSONObject convert = server.log("sendConvertLog", "taskId", taskId);
    assertEquals(video.getPath(), convert.getString("inputFilePath"));
    assertEquals(item.getOutputFilePath(), convert.getString("outputFilePath"));
    assertEquals("MP3", convert.getString("targetFormat"));
    // getString turns whatever the log holds into text, so these numbers are compared as strings.
    assertEquals("3000", convert.getString("endMs"));
    assertEquals("1", convert.getString("taskType"));
    assertEquals(CommonUtils.getUserId(), convert.getString("userId"));

    // the promotion list holds no "-stop-show-ads": the Home banner is shown
    assertTrue(Screen.waitFor(() -> activity.findViewById(R.id.app_index_adView).getVisibility() == View.VISIBLE, 10));
  }

  @Test
  public void aStoredErrorLogIsDeletedAfterA200AndKeptWhileTheServerIsDown() throws Exception {
    // Setup runs and the error row is stored before the server starts, so the row is already in
    // the database when the app opens.
    DeviceHost.setUp(app, null, true);
    ErrorLogDAOImpl errors = new ErrorLogDAOImpl(app);
    ExceptionUtils.saveToDatabase(app, new IllegalStateException("first failure"), "ReportsJobTest", "one");
    startServer(data(null));
    openApp();
    // An empty list means the server took the upload and the app then deleted the stored row.
    assertTrue(Screen.waitFor(() -> errors.queryErrorLogList().isEmpty(), 20));
    JSONObject sent = server.log("sendErrorLog", "errorFrom", "ReportsJobTest");
    assertTrue(sent.getString("errorMsg").contains("IllegalStateException: first failure"));
    assertEquals("one", sent.getString("remark"));

    // With the server gone the second upload cannot succeed, so its row must stay; the first row
    // is already deleted, which leaves exactly one.
    server.stop();
    ExceptionUtils.saveToDatabase(app, "second failure", "ReportsJobTest", "two");
    openApp();
    // The result is ignored: the call just waits out its whole limit, because the condition never
    // holds.
    Screen.waitFor(() -> false, 4); // the upload is tried meanwhile
    assertEquals(1, errors.queryErrorLogList().size());
    assertEquals("second failure", errors.queryErrorLogList().get(0).getErrorMsg());
  }

  @Test
  public void aPromotionWithStopShowAdsKeepsTheBannerHidden() throws Exception {
    startServer(data("https://downloads.app-service.example/pelmebex-stop-show-ads.apk"));
    DeviceHost.setUp(app, null, true);
    MainActivity activity = openApp();
    Screen.waitFor(() -> false, 4); // the promotion list is read meanwhile
    // Checked once after the wait rather than polled, since the banner must stay hidden rather
    // than become hidden.
    assertFalse(activity.findViewById(R.id.app_index_adView).getVisibility() == View.VISIBLE);
  }

  /** The server's data file without ringtones and posts (no media to make), apkUrl (if given) first. */
  private File data(String apkUrl) throws Exception {
    // The path is resolved against the working directory, so the tests expect to run from the
    // project root.
    JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
    if (apkUrl != null) {
      // Only the first promotion entry gets the new apkUrl; with null, the file's own promotions
      // are kept as they are.
      data.getJSONArray("promotion").getJSONObject(0).put("apkUrl", apkUrl);
    }
    data.getJSONArray("ringtones").clear();
    data.getJSONArray("posts").clear();
    File file = tmp.newFile();
    Files.write(file.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
