/*
 * Converts the sound of generated videos to MP3 through FFmpegService.trimAudioFromVideo and
 * follows the task rows through FFmpegTaskDAOImpl. Each task is inserted with status 2, converted,
 * then polled until it reaches status 3 with progress 100. The second task checks that a sound
 * track shorter than the requested range still lets its row finish.
 */
package com.pelmebex.service;

import android.app.Application;

import com.pelmebex.DeviceHost;
import com.pelmebex.Screen;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.model.FFmpegTaskItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FFmpegServiceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void convertsVideoAudioToMp3AndFinishesTheTaskRow() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File video = DeviceHost.video(new File(tmp.getRoot(), "clip.mp4"), 3, 440);
    DeviceHost.setUp(app, tmp.getRoot(), true);
    FFmpegTaskItem item = new FFmpegTaskItem();
    item.setInputFilePath(video.getPath());
    item.setOutputFilePath(new File(tmp.getRoot(), "clip.mp3").getPath());
    item.setOutputName("clip.mp3");
    item.setTargetFormat("MP3");
    item.setBitrate(FFmpegTaskItem.AAC_BITRATE_CBR_128);
    item.setStartMs(0);
    item.setEndMs(3000);
    item.setTaskType(1);
    item.setConvertStatus(2);
    FFmpegTaskDAOImpl dao = new FFmpegTaskDAOImpl(app);
    String id = dao.insertConvertTask(item);

    FFmpegService.trimAudioFromVideo(app, item, true, false);

    assertTrue(Screen.waitFor(() -> dao.queryAudioConvertTaskById(id).getConvertStatus() == 3, 60));
    assertEquals(100, dao.queryAudioConvertTaskById(id).getProgressStatus());
    // The 0 to 3000 ms range should give an MP3 whose probed duration begins with 3.0, that is,
    // just over three seconds.
    assertTrue(DeviceHost.probe(item.getOutputFilePath()).get("duration").startsWith("3.0"));

    // a video whose sound stops a second before its picture: ffmpeg's last time stays short of
    // the whole range, and the row still finishes once ffmpeg ends well
    File shortSound = DeviceHost.make(new File(tmp.getRoot(), "short-sound.mp4"), "-f", "lavfi", "-i",
        "testsrc=size=160x120:rate=10:duration=4", "-f", "lavfi", "-i", "sine=frequency=440:duration=3",
        "-pix_fmt", "yuv420p");
    // The same item object is reused, so the id, paths, end, status and progress left by the first
    // run are reset before the second insert.
    item.setTaskId(null);
    item.setInputFilePath(shortSound.getPath());
    item.setOutputFilePath(new File(tmp.getRoot(), "short-sound.mp3").getPath());
    // 4000 ms covers the whole four-second picture, while the sound lasts only three seconds.
    item.setEndMs(4000);
    item.setConvertStatus(2);
    item.setProgressStatus(0);
    String longer = dao.insertConvertTask(item);
    FFmpegService.trimAudioFromVideo(app, item, true, false);
    assertTrue(Screen.waitFor(() -> dao.queryAudioConvertTaskById(longer).getConvertStatus() == 3, 60));
    assertEquals(100, dao.queryAudioConvertTaskById(longer).getProgressStatus());
  }
}
