/*
 * Holds app-wide constants and static helpers that other code calls directly, with no instances.
 * The mutable statics userId and fFTaskMap are shared by every caller for the life of the process.
 * getUserId fills userId once, from a file on external storage or from a new random UUID. The
 * share, open and MediaStore-delete helpers act on an absolute path. The delete helpers first go
 * through checkAndRequestPermissions, and openWith picks its intent type through getMIMEType and
 * MIME_MapTable.
 */
package com.pelmebex.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelmebex.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import nl.bravobit.ffmpeg.FFtask;

public class CommonUtils {
    public static final String VERSION = "1.2";
    public static final String CHANNEL = "HuaWei-has-ads";
    public static final boolean isRelease = true;
    public static final boolean showAds = true;
    /**
     * Cached result of getUserId. An empty value means it is not loaded yet, so the next call
     * reads the file again.
     */
    public static String userId = "";
    /**
     * Static and mutable, so every caller in the process reads and changes the same map of FFtask
     * objects by string key.
     */
    public static HashMap<String, FFtask> fFTaskMap = new HashMap<String, FFtask>();
    /**
     * Request code passed to ActivityCompat.requestPermissions; the grant result comes back to the
     * Activity's permission callback under this number.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 45;
    public static final int CONVERT_TASK_THREAD_POOL_SIZE = 1;
    public static final String API_SERVER  = "https://api.service.example/api/";

    public static final String FLAC_FORMAT_SUFFIX = ".flac";
    public static final String WAV_FORMAT_SUFFIX = ".wav";
    public static final String MP3_FORMAT_SUFFIX = ".mp3";
    public static final String WMA_FORMAT_SUFFIX = ".wma";
    public static final String AAC_FORMAT_SUFFIX = ".m4a";
    public static final String CONTENT_PROVIDER_KEY = "com.beer.mp3converter.provider";
    public static final String BATCH_CONVERT = "batch";
    public static final String SINGLE_CONVERT = "single";

    public static String[] AUDIO_TYPE_SPINNER_ITEMS = {"AAC", "MP3", "WAV", "FLAC", "WMA"};
    /**
     * Starts with "Copy (fast)", so each bitrate here sits one index later than in
     * BITRATE_SPINNER_ITEMS: "32kb/s CBR" is index 1 here and index 0 there.
     */
    public static String[] BITRATE_AAC_SPINNER_ITEMS = {"Copy (fast)", "32kb/s CBR", "64kb/s CBR", "96kb/s CBR",
            "128kb/s CBR", "192kb/s CBR", "256kb/s CBR", "320kb/s CBR", "130kb/s VBR", "190kb/s VBR", "245kb/s VBR"};
    public static String[] BITRATE_SPINNER_ITEMS = {"32kb/s CBR", "64kb/s CBR", "96kb/s CBR",
            "128kb/s CBR", "192kb/s CBR", "256kb/s CBR", "320kb/s CBR", "130kb/s VBR", "190kb/s VBR", "245kb/s VBR"};
    public static String[] RESOLUTION_SPINNER_ITEMS = {"160x120", "240x160", "320x180", "320x240", "480x270",
            "640x360", "640x480", "960x720", "1280x720", "1920x1080", "2560x1440", "3840x2160"};
    public static String[] VOLUME_SPINNER_ITEMS = {"-30%", "-50%", "-80%", "Copy", "+100%", "+200%", "+300%"};
    public static String[] VIDEO_FORMAT_SPINNER_ITEMS = {"mp4", "3gp", "mkv", "webm", "wmv",
            "mpeg", "mpg", "mov"};
    public static final String VIDEO_TOTAL_DURATION = "VIDEO_TOTAL_DURATION";
    public static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";

    public static int longToInt(long value){
        // The narrowing keeps only the low 32 bits, so 4294967297L becomes 1 and 2147483648L
        // becomes -2147483648.
        return new Long(value).intValue();
    }
    public static String longToString(long value){
        return String.valueOf(value);
    }
    public  static int stringToInt(String value) {
        // Throws NumberFormatException for null, empty or non-numeric text such as "12a".
        return Integer.parseInt(value);
    }
    public static boolean isEmpty(String value){
        // Only null and "" count as empty; a string of spaces does not.
        return value == null || "".equalsIgnoreCase(value);
    }
    /**
     * Returns the cached id when set. Otherwise it reads user_id.txt from the external storage
     * root, or creates that file with a new random UUID when it is absent. On an IOException the
     * stack trace is printed and the current value, possibly "", is returned.
     */
    public static String getUserId(){
        if(!"".equalsIgnoreCase(userId)){
            return userId;
        }
        try {
            File file = new File(Environment.getExternalStorageDirectory(), "user_id.txt");
            if(file.exists()){
                InputStream fis = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(fis, "UTF-8");
                BufferedReader br = new BufferedReader(inputStreamReader);
                String line = null;
                // Each line overwrites userId, so the last line of the file wins. An empty file
                // leaves userId at "", and the file is read again on the next call.
                while((line = br.readLine()) != null) {
                    userId = line;
                }
                fis.close();
            } else {
                // Mode "rwd" creates the file and writes its content synchronously to storage. The
                // file is new, so the seek lands on offset 0.
                RandomAccessFile raf = new RandomAccessFile(file, "rwd");
                raf.seek(file.length());
                userId = UUID.randomUUID().toString();
                raf.write(userId.getBytes());
                raf.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return userId;
    }


    /**
     * Sends the file through a chooser as an EXTRA_STREAM of any type; a missing file shows a
     * short toast instead.
     */
    public static void shareWith(Context context, String absolutePath){
        Intent audioIntent = new Intent(android.content.Intent.ACTION_SEND);
        audioIntent.setType("*/*");
        File file = new File(absolutePath);
        if(file.exists()){
            audioIntent.putExtra(Intent.EXTRA_STREAM, FileUtil.getFileUri(context, absolutePath));
            context.startActivity(Intent.createChooser(audioIntent, context.getResources().getString(R.string.share_with_text)));
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    public static void openWith(Context context, String absolutePath){
        Intent intent = new Intent(Intent.ACTION_VIEW, FileUtil.getFileUri(context, absolutePath));
        // Lets the activity start from a context that is not an Activity, such as an application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The viewer may read the FileProvider URI only with this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(FileUtil.getFileUri(context, absolutePath), getMIMEType(absolutePath));

        File file = new File(absolutePath);
        if(file.exists()){
            context.startActivity(intent);
        }else{
            Toast.makeText(context, context.getResources().getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    public static void refreshMediaStore(Context context, String absolutePath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(absolutePath)));
        context.sendBroadcast(intent);
    }

    public static void deleteAudioFromMediaStore(Context context, String absolutePath){
        String where = MediaStore.Audio.Media.DATA + " = ?";
        // The context must be an Activity, or the cast throws ClassCastException. Without read
        // permission the request dialog is shown and nothing is deleted on this call. With
        // permission, rows whose DATA column equals the exact path are removed.
        if (CommonUtils.checkAndRequestPermissions((Activity) context, true)) {
            context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where, new String[]{absolutePath});
        }
    }

    public static void deleteVideoFromMediaStore(Context context, String absolutePath){
        String where = MediaStore.Video.Media.DATA + " = ?";
        if (CommonUtils.checkAndRequestPermissions((Activity) context, true)) {
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, where, new String[]{absolutePath});
        }

    }

    /**
     * Checks only READ_EXTERNAL_STORAGE, but when it is missing it requests read and write
     * together. Returns true only when read is already granted. needAsk decides whether the system
     * dialog is raised, and the call returns false either way while the grant is pending.
     */
    public static boolean checkAndRequestPermissions(Activity context, boolean needAsk) {
        int read = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (read != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            if(needAsk){
                ActivityCompat.requestPermissions(context, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                return false;
            }else{
                return false;
            }
        }
        return true;
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch; its OK button closes the
     * dialog and finishes the Activity.
     */
    public static void showNoPermissionDialog(final Activity context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.info_text)
                .setMessage(context.getString(R.string.write_setting_text))
                .setPositiveButton(R.string.lable_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        context.finish();
                    }
                }).setCancelable(false).show();
    }

    public static final String[][] MIME_MapTable = {
            {".3gp", "video/*"},
            {".3gpp", "video/*"},
            {".aac", "audio/*"},
            {".avi", "video/*"},
            {".flv", "video/*"},
            {".m4a", "audio/*"},
            {".m4u", "video/*"},
            {".m4v", "video/*"},
            {".mov", "video/*"},
            {".mp2", "audio/*"},
            {".mp3", "audio/*"},
            {".mp4", "video/*"},
            {".rmvb", "video/*"},
            {".wav", "audio/*"},
            {".wma", "audio/*"},
            {".wmv", "video/*"},
            {".jpg", "image/*"},
            {".png", "image/*"},
            {"", "*/*"}
    };

    public static String getMIMEType(String file)
    {
        String type = "*/*";
        int dotIndex = file.lastIndexOf(".");
        if(dotIndex < 0){
            return type;
        }
        String end = file.substring(dotIndex, file.length()).toLowerCase();
        if (end == "") return type;

        for (int i = 0; i < MIME_MapTable.length; i++) {
            if (end.equals(MIME_MapTable[i][0]))
                type = MIME_MapTable[i][1];
        }
        return type;
    }

    public static   int  dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10dp at density
        // 2.75 is 27.5 + 0.5 = 28px.
        return (int) (dpValue * scale + 0.5f);
    }
}
