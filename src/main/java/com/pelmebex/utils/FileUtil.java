package com.pelmebex.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.pelmebex.R;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.GridItem;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.model.MetaData;
import com.pelmebex.model.VideoItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Media store lists, file metadata and path helpers.
 */
public class FileUtil {

    /**
     * Folder fragments of the apps whose videos are listed apart (VideoGalleryByAppActivity's
     * "target_app"); "Others" are the videos under none of them.
     */
    public static final String[] APP_VIDEO_FOLDERS = {"/WhatsApp/", "/IMO/", "/Telegram/", "/Instagram/",
            "/Facebook/", "/Messenger/"};

    private static final String[] VIDEO_SUFFIXES = {"mp4", "3gp", "3gpp", "mkv", "webm", "wmv", "mpeg", "mpg",
            "mov", "avi", "flv", "m4v", "rmvb", "ts"};

    private static final AtomicInteger integerId = new AtomicInteger((int) (System.currentTimeMillis() % 100000000L));
    private static long lastNameMillis = 0;

    // ------------------------------------------------------------------ media store lists

    /**
     * Every video in the media store, or those whose file name contains query (any case).
     * limit caps the number of items; 0 means no cap.
     */
    public static ArrayList<GridItem> getVideoList(Context context, String query, int limit) {
        ArrayList<GridItem> videoList = new ArrayList<>();
        for (GridItem gridItem : queryVideos(context, query)) {
            if (limit > 0 && videoList.size() >= limit) {
                break;
            }
            videoList.add(gridItem);
        }
        return videoList;
    }

    /**
     * Videos whose path holds targetApp's folder fragment (e.g. "/WhatsApp/", any case).
     */
    public static ArrayList<GridItem> getVideoListByApp(Context context, String targetApp, String query) {
        ArrayList<GridItem> videoList = new ArrayList<>();
        for (GridItem gridItem : queryVideos(context, query)) {
            if (pathHasFolder(gridItem.getPath(), targetApp)) {
                videoList.add(gridItem);
            }
        }
        return videoList;
    }

    /**
     * Videos under none of the APP_VIDEO_FOLDERS.
     */
    public static ArrayList<GridItem> getVideoListUnknownApp(Context context, String query) {
        ArrayList<GridItem> videoList = new ArrayList<>();
        for (GridItem gridItem : queryVideos(context, query)) {
            boolean known = false;
            for (String folder : APP_VIDEO_FOLDERS) {
                if (pathHasFolder(gridItem.getPath(), folder)) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                videoList.add(gridItem);
            }
        }
        return videoList;
    }

    /**
     * Every audio file in the media store, or those whose file name contains keyword (any case).
     * limit caps the number of items; 0 means no cap.
     */
    public static ArrayList<MediaAudioInfo> getAudioListByContentUrl(Context context, String keyword, int limit) {
        ArrayList<MediaAudioInfo> audioList = new ArrayList<>();
        Cursor cursor = queryAudio(context, null, null);
        if (cursor == null) {
            return audioList;
        }
        try {
            while (cursor.moveToNext()) {
                if (limit > 0 && audioList.size() >= limit) {
                    break;
                }
                MediaAudioInfo audio = readAudio(cursor);
                if (audio.getPath() != null && nameMatches(audio.getDisplayName(), keyword)) {
                    audioList.add(audio);
                }
            }
        } finally {
            cursor.close();
        }
        return audioList;
    }

    /**
     * The media store entry for path, or, for a file the media store does not hold yet (e.g. a
     * fresh conversion output), the same facts read from the file itself.
     */
    public static MediaAudioInfo getMediaAudioInfo(Context context, String path) {
        Cursor cursor = queryAudio(context, MediaStore.Audio.Media.DATA + " = ?", new String[]{path});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return readAudio(cursor);
                }
            } finally {
                cursor.close();
            }
        }

        File file = new File(path);
        MediaAudioInfo audio = new MediaAudioInfo();
        audio.setPath(path);
        audio.setDisplayName(file.getName());
        audio.setTitle(getFileNameNoSuffix(path));
        audio.setType(getFileSuffix(path, false));
        audio.setSize(file.length());
        audio.setSizeString(StorageUtil.getFileSize(file.length()));
        String modified = DateUtil.paserTimeMillisToYMHM(file.lastModified());
        audio.setLastModified(modified);
        audio.setDateAdd(modified);
        MediaMetadataRetriever retriever = openRetriever(path);
        if (retriever != null) {
            audio.setDuration(parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            audio.setBitrate(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (!CommonUtils.isEmpty(title)) {
                audio.setTitle(title);
            }
            audio.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            audio.setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            audio.setAlbumArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
            releaseRetriever(retriever);
        }
        return audio;
    }

    private static ArrayList<GridItem> queryVideos(Context context, String query) {
        ArrayList<GridItem> videoList = new ArrayList<>();
        String[] projection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.DATE_MODIFIED};
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        if (cursor == null) {
            return videoList;
        }
        try {
            while (cursor.moveToNext()) {
                String path = getString(cursor, MediaStore.Video.Media.DATA);
                if (path == null) {
                    continue;
                }
                String displayName = getString(cursor, MediaStore.Video.Media.DISPLAY_NAME);
                if (CommonUtils.isEmpty(displayName)) {
                    displayName = getFileName(path);
                }
                if (!nameMatches(displayName, query)) {
                    continue;
                }
                long size = getLong(cursor, MediaStore.Video.Media.SIZE);
                long duration = getLong(cursor, MediaStore.Video.Media.DURATION);

                GridItem gridItem = new GridItem();
                gridItem.setPath(path);
                gridItem.setDisplayName(displayName);
                gridItem.setSize(size);
                gridItem.setSizeString(StorageUtil.getFileSize(size));
                gridItem.setDuration(duration);
                gridItem.setLastModified(getLong(cursor, MediaStore.Video.Media.DATE_MODIFIED));
                // Average bitrate of the whole file: bytes * 8 over the seconds.
                gridItem.setBitrate(duration > 0 ? (size * 8 / duration) + "kb/s" : "");

                // The task this video turns into: the whole video, from this path.
                FFmpegTaskItem fFmpegTaskItem = new FFmpegTaskItem();
                fFmpegTaskItem.setInputFilePath(path);
                fFmpegTaskItem.setStartMs(0);
                fFmpegTaskItem.setEndMs(duration);
                fFmpegTaskItem.setOriginDuration(duration);
                gridItem.setfFmpegTaskItem(fFmpegTaskItem);

                videoList.add(gridItem);
            }
        } finally {
            cursor.close();
        }
        return videoList;
    }

    private static Cursor queryAudio(Context context, String selection, String[] selectionArgs) {
        String[] projection = {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_MODIFIED,
                MediaStore.Audio.Media.DATE_ADDED,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.AudioColumns.ALBUM_ARTIST};
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                selection, selectionArgs, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
    }

    private static MediaAudioInfo readAudio(Cursor cursor) {
        MediaAudioInfo audio = new MediaAudioInfo();
        String path = getString(cursor, MediaStore.Audio.Media.DATA);
        audio.setPath(path);
        String displayName = getString(cursor, MediaStore.Audio.Media.DISPLAY_NAME);
        if (CommonUtils.isEmpty(displayName) && path != null) {
            displayName = getFileName(path);
        }
        audio.setDisplayName(displayName);
        audio.setTitle(getString(cursor, MediaStore.Audio.Media.TITLE));
        audio.setType(path == null ? "" : getFileSuffix(path, false));
        long size = getLong(cursor, MediaStore.Audio.Media.SIZE);
        audio.setSize(size);
        audio.setSizeString(StorageUtil.getFileSize(size));
        audio.setDuration(getLong(cursor, MediaStore.Audio.Media.DURATION));
        // The media store keeps dates in seconds.
        audio.setLastModified(DateUtil.paserTimeMillisToYMHM(getLong(cursor, MediaStore.Audio.Media.DATE_MODIFIED) * 1000));
        audio.setDateAdd(DateUtil.paserTimeMillisToYMHM(getLong(cursor, MediaStore.Audio.Media.DATE_ADDED) * 1000));
        audio.setArtist(getString(cursor, MediaStore.Audio.Media.ARTIST));
        audio.setAlbum(getString(cursor, MediaStore.Audio.Media.ALBUM));
        audio.setAlbumArtist(getString(cursor, MediaStore.Audio.AudioColumns.ALBUM_ARTIST));
        return audio;
    }

    private static boolean nameMatches(String name, String query) {
        if (CommonUtils.isEmpty(query)) {
            return true;
        }
        return name != null && name.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    private static boolean pathHasFolder(String path, String folder) {
        return path != null && folder != null
                && path.toLowerCase(Locale.ROOT).contains(folder.toLowerCase(Locale.ROOT));
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 ? 0 : cursor.getLong(index);
    }

    // ------------------------------------------------------------------ file metadata

    /**
     * Duration (ms) and bitrate of a video file. Both stay empty when the file cannot be read.
     */
    public static VideoItem getVideoItem(Context context, String path) {
        VideoItem videoItem = new VideoItem();
        MediaMetadataRetriever retriever = openRetriever(path);
        if (retriever != null) {
            videoItem.setDuration((int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            videoItem.setBitrate(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            releaseRetriever(retriever);
        }
        return videoItem;
    }

    /**
     * Mime type, bitrate (bit/s, null when the file does not tell), duration and album artist.
     */
    public static MetaData getMetadata(Context context, String path) {
        MetaData metaData = new MetaData();
        MediaMetadataRetriever retriever = openRetriever(path);
        if (retriever != null) {
            metaData.setMimeType(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            metaData.setBitrate(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            long duration = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            metaData.setDuration(DateUtil.formatInterval(duration, false));
            metaData.setAlbumArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST));
            releaseRetriever(retriever);
        }
        return metaData;
    }

    /**
     * As getMetadata, for the audio info lines: the mime type falls back to the one of the
     * extension, and the bitrate is always a number (the file's average when the file does not
     * name one, "0" when that is unknown too).
     */
    public static MetaData getAudioMetaData(Context context, String path) {
        MetaData metaData = getMetadata(context, path);
        if (CommonUtils.isEmpty(metaData.getMimeType())) {
            metaData.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    getFileSuffix(path, false).toLowerCase(Locale.ROOT)));
        }
        if (CommonUtils.isEmpty(metaData.getBitrate())) {
            long bitrate = 0;
            MediaMetadataRetriever retriever = openRetriever(path);
            if (retriever != null) {
                long duration = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                if (duration > 0) {
                    bitrate = new File(path).length() * 8 * 1000 / duration;
                }
                releaseRetriever(retriever);
            }
            metaData.setBitrate(String.valueOf(bitrate));
        }
        return metaData;
    }

    /**
     * The file's tags (album artist and the rest of getMetadata).
     */
    public static MetaData getAudioMeta(Context context, String path) {
        return getMetadata(context, path);
    }

    /**
     * Shows the file's embedded cover art, or the default cover when it has none.
     */
    public static void loadingCover(Context context, String path, ImageView imageView) {
        Bitmap cover = null;
        MediaMetadataRetriever retriever = openRetriever(path);
        if (retriever != null) {
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture != null) {
                cover = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            }
            releaseRetriever(retriever);
        }
        if (cover != null) {
            imageView.setImageBitmap(cover);
        } else {
            imageView.setImageResource(R.drawable.albumcover);
        }
    }

    /**
     * Icon for a file type (extension without the dot, any case). With typeColour the icon of
     * that very format is shown; without, the plain audio or video icon.
     */
    public static void setFileTypeIcon(ImageView imageView, String type, boolean typeColour) {
        String suffix = type == null ? "" : type.toLowerCase(Locale.ROOT);
        boolean isVideo = false;
        for (String videoSuffix : VIDEO_SUFFIXES) {
            if (videoSuffix.equals(suffix)) {
                isVideo = true;
                break;
            }
        }
        int icon;
        if (isVideo) {
            icon = R.drawable.ic_type_video;
        } else if (!typeColour) {
            icon = R.drawable.ic_type_audio;
        } else if ("mp3".equals(suffix)) {
            icon = R.drawable.ic_type_mp3;
        } else if ("m4a".equals(suffix) || "aac".equals(suffix)) {
            icon = R.drawable.ic_type_m4a;
        } else if ("wav".equals(suffix)) {
            icon = R.drawable.ic_type_wav;
        } else if ("flac".equals(suffix)) {
            icon = R.drawable.ic_type_flac;
        } else if ("wma".equals(suffix)) {
            icon = R.drawable.ic_type_wma;
        } else {
            icon = R.drawable.ic_type_audio;
        }
        imageView.setImageResource(icon);
    }

    private static MediaMetadataRetriever openRetriever(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever;
        } catch (RuntimeException e) {
            // Not a readable media file.
            releaseRetriever(retriever);
            return null;
        }
    }

    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static long parseLong(String value) {
        if (CommonUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ paths

    /**
     * A file system path for a picked Uri (file, media store, downloads or external storage
     * document). A document with no path behind it is copied into the app folder first, since
     * ffmpeg needs a real file.
     */
    public static String getAbsolutePath(Context context, Uri uri) {
        String path = null;
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":", 2);
            if ("com.android.externalstorage.documents".equals(authority)) {
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    path = Environment.getExternalStorageDirectory() + File.separator + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                if (docId.startsWith("raw:")) {
                    path = docId.substring("raw:".length());
                } else {
                    try {
                        Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                Long.parseLong(docId));
                        path = queryDataColumn(context, downloadUri, null, null);
                    } catch (NumberFormatException e) {
                        path = null;
                    }
                }
            } else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                Uri contentUri;
                if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                path = queryDataColumn(context, contentUri, MediaStore.MediaColumns._ID + " = ?", new String[]{split[1]});
            }
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            path = queryDataColumn(context, uri, null, null);
        }
        if (path == null) {
            path = copyToAppDir(context, uri);
        }
        return path;
    }

    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                    selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return getString(cursor, MediaStore.MediaColumns.DATA);
            }
        } catch (RuntimeException e) {
            // The provider has no _data column.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Copies the Uri's content into the app folder under its display name. Returns the Uri text
     * when it cannot be read.
     */
    private static String copyToAppDir(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = getString(cursor, OpenableColumns.DISPLAY_NAME);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (CommonUtils.isEmpty(name)) {
            name = generateAudioFileName();
        }
        File target = new File(StorageUtil.getAppDataDir(), name);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return uri.toString();
            }
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            return target.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return uri.toString();
        }
    }

    /**
     * A content:// Uri other apps can be given for the file (FileProvider, authority
     * CommonUtils.CONTENT_PROVIDER_KEY).
     */
    public static Uri getFileUri(Context context, String path) {
        return FileProvider.getUriForFile(context, CommonUtils.CONTENT_PROVIDER_KEY, new File(path));
    }

    /**
     * The folder holding the file, ending with a separator: "/sdcard/Movies/a.mp4" gives
     * "/sdcard/Movies/".
     */
    public static String getFileFolder(String path) {
        int index = path.lastIndexOf(File.separator);
        return index < 0 ? "" : path.substring(0, index + 1);
    }

    /**
     * The last path segment with its extension: "/sdcard/Music/a.mp3" gives "a.mp3".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf(File.separator) + 1);
    }

    /**
     * The file name without its extension: "/sdcard/Music/a.b.mp3" gives "a.b".
     */
    public static String getFileNameNoSuffix(String path) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The extension of the file name, "mp4", or ".mp4" withDot; "" when it has none.
     */
    public static String getFileSuffix(String path, boolean withDot) {
        String name = getFileName(path);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        return withDot ? name.substring(dot) : name.substring(dot + 1);
    }

    /**
     * The extension (no dot) of a path or URL, without any query; "" for null.
     */
    public static String getTypeByUrl(String url) {
        if (url == null) {
            return "";
        }
        int query = url.indexOf('?');
        if (query >= 0) {
            url = url.substring(0, query);
        }
        return getFileSuffix(url, false);
    }

    /**
     * Where the stream copy of a video that ffmpeg could not convert goes: "temp_" + its name,
     * beside it. The same input always gives the same path, so an existing copy is reused, and
     * outputs made from the copy land beside the original.
     */
    public static String getFileCachePath(String inputFilePath) {
        return getFileFolder(inputFilePath) + "temp_" + getFileName(inputFilePath);
    }

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * File length in bytes, 0 when missing.
     */
    public static long getFileSize(String path) {
        if (path == null) {
            return 0;
        }
        return new File(path).length();
    }

    // ------------------------------------------------------------------ names and ids

    /**
     * A new base name for an output file, without extension: the time to the millisecond, e.g.
     * "20240131_142501_123". Each call gives a later time than the last, so names never repeat.
     */
    public static synchronized String generateAudioFileName() {
        long now = System.currentTimeMillis();
        if (now <= lastNameMillis) {
            now = lastNameMillis + 1;
        }
        lastNameMillis = now;
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(now));
    }

    /**
     * A new int id for each call (notification ids).
     */
    public static int generateIntegerId() {
        return integerId.incrementAndGet();
    }

    /**
     * Renames the file on disk and moves its media store entry to the new path and name.
     */
    public static void renameAudioFile(Context context, String oldPath, String newPath) {
        if (!new File(oldPath).renameTo(new File(newPath))) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, newPath);
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, getFileName(newPath));
        values.put(MediaStore.Audio.Media.TITLE, getFileNameNoSuffix(newPath));
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{oldPath});
    }
}
