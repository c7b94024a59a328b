package com.pelmebex;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part, which Robolectric lacks: granted storage permission, a media store filled
 * from real files, a media scanner, and a media player / metadata retriever that know each file's
 * duration (read with ffprobe), and a download service (HostDownloadManager, given to a test class
 * with @Config(shadows = ...)). Used by the start command and the tests, never by the app.
 */
public class DeviceHost {

  /**
   * Grants storage access, registers free storage, the media store, media scanner and player
   * durations, and scans mediaDir.
   */
  public static void setUp(Application app, File mediaDir, boolean grantStorage) {
    // When grantStorage is false, the two storage permissions are left ungranted for the rest of
    // the run.
    if (grantStorage) {
      shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    // the device's free storage: this machine's, in StatFs blocks
    int blocks = (int) Math.min(Integer.MAX_VALUE, new File(".").getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
    // The same count is given for total, free and available blocks. Dividing the usable bytes by
    // BLOCK_SIZE and capping the result at Integer.MAX_VALUE keeps the int cast from overflowing
    // on a large disk.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
    // a device has one external storage; Robolectric gives each test another, which FileProvider's cache misses
    try {
      // The static cache is reached by reflection. A missing field surfaces as
      // ReflectiveOperationException, which is rethrown unchecked so that setUp fails at once.
      Field cache = FileProvider.class.getDeclaredField("sCache");
      cache.setAccessible(true);
      ((Map<?, ?>) cache.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
    // as on a device, the public folders (Download...) lie in the external storage root
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    // Every MediaPlayer data source gets its duration in milliseconds from durationOf, with a
    // preparation delay of 0.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationOf(ds), 0));
    // Matches only scan broadcasts whose data URI has the file scheme. The receiver rescans the
    // file at that path, so a file that is written and announced this way enters the store.
    IntentFilter scanner = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    scanner.addDataScheme("file");
    app.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        scan(context, new File(intent.getData().getPath()));
      }
    }, scanner);
    // listFiles gives null for a missing folder or a non-directory, so that case and a null
    // mediaDir both scan nothing. Only the folder's direct entries are passed to scan, with no
    // recursion.
    File[] files = mediaDir == null ? null : mediaDir.listFiles();
    if (files != null) {
      for (File f : files) {
        scan(app, f);
      }
    }
  }

  /** Adds a file to the media store as a device's scanner does: video or audio row by its streams. */
  public static void scan(Context context, File f) {
    // If ffprobe reports no duration, the method returns before it registers any metadata or
    // writes any row.
    Map<String, String> p = probe(f.getAbsolutePath());
    if (!p.containsKey("duration")) {
      return;
    }
    // ffprobe reports seconds as a decimal string, and the cast truncates. For example, 3.024000
    // becomes 3024 ms.
    long durationMs = (long) (Double.parseDouble(p.get("duration")) * 1000);
    // an audio file's cover picture has a width too: the file type decides
    boolean video = p.containsKey("width") && !f.getName().matches("(?i).*\\.(mp3|m4a|wav|flac|wma|aac|ogg)");
    String path = f.getAbsolutePath();
    // Retriever metadata is keyed by the absolute path, which is the same string stored in the
    // row's _data column.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, p.get("bit_rate"));
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, mime(f, video));
    if (video) {
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, p.get("width"));
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, p.get("height"));
    }
    // With the default=nw=1 output, format tags appear as TAG:name=value. Each tag that is present
    // is mapped to its retriever key, and absent tags add nothing.
    for (String tag : new String[]{"title", "artist", "album", "album_artist"}) {
      if (p.containsKey("TAG:" + tag)) {
        int key = tag.equals("title") ? MediaMetadataRetriever.METADATA_KEY_TITLE
            : tag.equals("artist") ? MediaMetadataRetriever.METADATA_KEY_ARTIST
            : tag.equals("album") ? MediaMetadataRetriever.METADATA_KEY_ALBUM
            : MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
        ShadowMediaMetadataRetriever.addMetadata(path, key, p.get("TAG:" + tag));
      }
    }
    // The provider chooses its table by whether the URI contains a video segment, so these two
    // URIs land in the video and audio tables.
    Uri table = video ? android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        : android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    // Any earlier row with the same path is deleted first, so rescanning a file (for example after
    // a scan broadcast) replaces its row instead of adding a second one.
    context.getContentResolver().delete(table, "_data=?", new String[]{path});
    ContentValues v = new ContentValues();
    String name = f.getName();
    v.put("_data", path);
    v.put("_display_name", name);
    // The title is the name up to its last dot, so clip.final.mp4 gives clip.final. A name with no
    // dot is kept whole.
    v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
    v.put("_size", f.length());
    v.put("duration", durationMs);
    v.put("date_modified", f.lastModified() / 1000);
    v.put("date_added", f.lastModified() / 1000);
    v.put("mime_type", mime(f, video));
    // When the tags are missing, the artist falls back to <unknown> and the album to the parent
    // folder's name.
    v.put("artist", p.containsKey("TAG:artist") ? p.get("TAG:artist") : "<unknown>");
    v.put("album", p.containsKey("TAG:album") ? p.get("TAG:album") : f.getParentFile().getName());
    // Only video rows fill width, height and resolution, which reads, for example, 320x240.
    if (video) {
      v.put("width", p.get("width"));
      v.put("height", p.get("height"));
      v.put("resolution", p.get("width") + "x" + p.get("height"));
    }
    context.getContentResolver().insert(table, v);
  }

  /**
   * mp3 and m4a get fixed types. Any other extension is lower-cased and prefixed, so CLIP.MKV
   * scanned as video gives video/mkv. A name with no dot makes lastIndexOf return -1, so the whole
   * name is used as the extension.
   */
  private static String mime(File f, boolean video) {
    String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
    if (ext.equals("mp3")) {
      return "audio/mpeg";
    }
    if (ext.equals("m4a")) {
      return "audio/mp4";
    }
    return (video ? "video/" : "audio/") + ext;
  }

  /** Makes a media file with the machine's ffmpeg, e.g. make(f, "-f", "lavfi", "-i", "sine=frequency=440", "-t", "3"). */
  public static File make(File out, String... args) {
    // -v error limits ffmpeg's output to errors, and -y overwrites out. The caller's arguments
    // come first and the output path last.
    java.util.List<String> cmd = new java.util.ArrayList<>(java.util.Arrays.asList("ffmpeg", "-v", "error", "-y"));
    cmd.addAll(java.util.Arrays.asList(args));
    cmd.add(out.getAbsolutePath());
    try {
      out.getParentFile().mkdirs();
      // inheritIO sends ffmpeg's messages to this process's console. A non-zero exit throws
      // IllegalStateException, which the catch below wraps in RuntimeException along with any IO
      // or interrupt failure.
      if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
        throw new IllegalStateException("ffmpeg failed: " + cmd);
      }
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return out;
  }

  /** A video with a test picture and a tone. */
  public static File video(File out, int seconds, int frequency) {
    // Uses two lavfi inputs, a 320x240 test pattern at 25 fps and a sine tone. -t caps the length
    // at the given seconds, and -shortest ends the file with the shorter stream.
    return make(out, "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i",
        "sine=frequency=" + frequency, "-t", "" + seconds, "-pix_fmt", "yuv420p", "-shortest");
  }

  /** ffmpeg's format and stream fields (duration, bit_rate, width, height, TAG:title ...). */
  public static Map<String, String> probe(String path) {
    Map<String, String> m = new HashMap<>();
    try {
      // Requests the format's duration, bit rate and tags plus each stream's width and height,
      // printed one key=value per line without section headers.
      Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
          "format=duration,bit_rate:format_tags:stream=width,height", "-of", "default=nw=1", path)
          .redirectErrorStream(true).start();
      // stderr is merged into this stream, so error lines are read here too. They are kept only if
      // they look like key=value.
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        String line;
        while ((line = r.readLine()) != null) {
          int i = line.indexOf('=');
          // A line is kept only if its = comes after at least one character and its value is not
          // N/A. putIfAbsent keeps the first value seen, so with several streams the first stream
          // that reports a width wins.
          if (i > 0 && !line.endsWith("=N/A")) {
            m.putIfAbsent(line.substring(0, i), line.substring(i + 1));
          }
        }
      }
      // The wait comes after the output has been fully read. The exit code is ignored, so an
      // unreadable file simply yields a map without duration, which callers treat as not media.
      p.waitFor();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return m;
  }

  private static int durationOf(DataSource ds) {
    try {
      // Reads the private dataSource field of Robolectric's DataSource by reflection and turns a
      // file: URI into its plain path before probing.
      Field f = DataSource.class.getDeclaredField("dataSource");
      f.setAccessible(true);
      String s = String.valueOf(f.get(ds));
      String path = s.startsWith("file:") ? Uri.parse(s).getPath() : s;
      Map<String, String> p = probe(path);
      // A duration of 12.5 s gives 12500 ms. With no duration the result is 0.
      return p.containsKey("duration") ? (int) (Double.parseDouble(p.get("duration")) * 1000) : 0;
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /** content://media: one SQLite table each for video and audio, as MediaStore's external volume. */
  public static class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
      // A null database name makes SQLiteOpenHelper open an in-memory database, so each provider
      // instance starts with empty tables.
      db = new SQLiteOpenHelper(getContext(), null, null, 1) {
        @Override public void onCreate(SQLiteDatabase d) {
          // Both tables share one schema named after MediaStore's columns. The defaults make
          // inserted rows count as music and not as ringtones, notifications or alarms.
          for (String t : new String[]{"video", "audio"}) {
            d.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, _size INTEGER, duration INTEGER, date_modified INTEGER, date_added INTEGER,"
                + " mime_type TEXT, artist TEXT, album TEXT, album_artist TEXT, album_id INTEGER DEFAULT 0,"
                + " width INTEGER, height INTEGER,"
                + " resolution TEXT, bucket_display_name TEXT, is_ringtone INTEGER DEFAULT 0,"
                + " is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1)");
          }
        }

        // The version is fixed at 1 and the database lives only in memory, so there is never an
        // older schema to upgrade.
        @Override public void onUpgrade(SQLiteDatabase d, int o, int n) {
        }
      }.getWritableDatabase();
      return true;
    }

    private static String table(Uri uri) {
      return uri.getPathSegments().contains("video") ? "video" : "audio";
    }

    private static String where(Uri uri, String selection) {
      String last = uri.getLastPathSegment();
      // A numeric last segment selects a single row. For example, .../audio/media/7 with the
      // selection artist=? becomes _id=7 AND (artist=?).
      if (last != null && last.matches("\\d+")) {
        return "_id=" + last + (selection == null ? "" : " AND (" + selection + ")");
      }
      return selection;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      return db.query(table(uri), projection, where(uri, selection), args, null, null, sort);
    }

    /** A row's MIME type (RingtoneManager asks it before it sets a default sound). */
    @Override public String getType(Uri uri) {
      // Returns the first matching row's mime_type, or null when no row matches, and the try block
      // closes the cursor.
      try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
        return c.moveToFirst() ? c.getString(0) : null;
      }
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
      // The new row id is appended to the table URI, so .../audio/media with id 7 gives
      // .../audio/media/7.
      return Uri.withAppendedPath(uri, "" + db.insert(table(uri), null, values));
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return db.delete(table(uri), where(uri, selection), args);
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return db.update(table(uri), values, where(uri, selection), args);
    }
  }

  /**
   * The device's download service, which Robolectric lacks (it only records requests): each
   * enqueued request is fetched to its destination on a thread of its own, and a query answers
   * with the status and bytes at that moment, a snapshot as the device's cursor is.
   */
  @Implements(DownloadManager.class)
  public static class HostDownloadManager extends ShadowDownloadManager {

    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
      // The request's shadow is taken before enqueue so that both this method and the fetch thread
      // can report status on it.
      ShadowRequest shadow = Shadow.extract(request);
      long id;
      // Enqueueing and the first PENDING report happen under the same lock that query takes, so a
      // snapshot never shows the new request without a status.
      synchronized (ShadowDownloadManager.class) {
        id = super.enqueue(request);
        report(shadow, DownloadManager.STATUS_PENDING, -1, 0);
      }
      // Each request gets a thread of its own, and the id is returned while the fetch is still
      // running.
      new Thread(() -> fetch(shadow)).start();
      return id;
    }

    private static void report(ShadowRequest shadow, int status, long total, long bytes) {
      synchronized (ShadowDownloadManager.class) {
        shadow.setStatus(status);
        shadow.setTotalSize(total);
        shadow.setBytesSoFar(bytes);
      }
    }

    private static void fetch(ShadowRequest shadow) {
      // total stays -1 until the response arrives. On failure, the last known total and byte count
      // are the ones reported.
      long total = -1;
      long bytes = 0;
      try {
        HttpURLConnection c = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
        File dest = new File(shadow.getDestination().getPath());
        dest.getParentFile().mkdirs();
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
          // getContentLengthLong gives -1 when the server sends no length, and that -1 is reported
          // as the total while running.
          total = c.getContentLengthLong();
          report(shadow, DownloadManager.STATUS_RUNNING, total, 0);
          byte[] buf = new byte[8192];
          // Progress is reported after each chunk of up to 8192 bytes that is written.
          for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            bytes += n;
            report(shadow, DownloadManager.STATUS_RUNNING, total, bytes);
          }
        }
        // On success the total is set to the bytes actually written, so a response without a
        // length still ends with matching total and downloaded sizes.
        report(shadow, DownloadManager.STATUS_SUCCESSFUL, bytes, bytes);
      } catch (Exception e) {
        // Any exception, whether from the URL, an HTTP error in getInputStream or an IO failure,
        // marks the request FAILED.
        e.printStackTrace();
        report(shadow, DownloadManager.STATUS_FAILED, total, bytes);
      }
    }

    @Override
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
      String[] columns = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
          DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
          DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TITLE};
      // Rows are copied into a MatrixCursor while the lock is held. The returned cursor therefore
      // keeps this moment's values while fetch threads go on reporting.
      MatrixCursor snapshot = new MatrixCursor(columns);
      synchronized (ShadowDownloadManager.class) {
        try (Cursor live = super.query(query)) {
          while (live.moveToNext()) {
            snapshot.addRow(new Object[]{live.getLong(live.getColumnIndex(columns[0])),
                live.getInt(live.getColumnIndex(columns[1])), live.getLong(live.getColumnIndex(columns[2])),
                live.getLong(live.getColumnIndex(columns[3])), live.getString(live.getColumnIndex(columns[4])),
                live.getString(live.getColumnIndex(columns[5])), live.getString(live.getColumnIndex(columns[6]))});
          }
        }
      }
      return snapshot;
    }
  }
}
