/*
 * Reads device facts: data-partition storage, ANDROID_ID, screen size, language and OS release. It
 * also changes device state: full-screen window flags and the default ringtone, notification or
 * alarm sound. setAs finds the audio file's MediaStore row by path and builds flags for the chosen
 * SET_AS_TYPE_* value. If the app may write system settings, it passes them to the private
 * overload, which updates the row and points RingtoneManager at it. Otherwise it only opens the
 * write-settings screen.
 */
package com.pelmebex.utils;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Locale;

/**
 * 手机工具类
 */

public final class DeviceUtil {

    /**
     * The values setAs understands; any other string adds no flags and sets no default sound.
     */
    public final static String SET_AS_TYPE_ALL = "all";
    public final static String SET_AS_TYPE_RINGTONE = "ringtone";
    public final static String SET_AS_TYPE_NOTIFICATION = "notification";
    public final static String SET_AS_TYPE_ALARM = "alarm";

    /**
     * 获取手机可用内存空间
     */
    public static long getAvailableRomSize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long availableBlocks = statFs.getAvailableBlocksLong();

        // Free bytes are the available blocks times the block size on the data partition, e.g.
        // 1,000 blocks of 4,096 bytes is 4,096,000.
        return availableBlocks * blockSize;
    }

    /**
     * 获取手机总内存空间
     */
    public static long getTotalRomSize() {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSizeLong();
        long totalBlocks = statFs.getBlockCountLong();

        // Total bytes of the data partition, counted the same way from all blocks.
        return totalBlocks * blockSize;
    }

    /**
     * 获取ANDROID_ID
     *
     * @return String
     */
    public static String getAndroidId(Context context) {
        return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * 获取手机屏幕宽度
     *
     * @return int
     */
    public static int getDeviceWidth() {
        // Pixel size from the current display metrics, which follows the current orientation.
        return BaseUtils.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 获取手机屏幕高度
     *
     * @return int
     */
    public static int getDeviceHeight() {
        return BaseUtils.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 全屏
     */
    public static void fullScreen(Activity activity) {
        // Below KitKat nothing changes. Lollipop and later let the layout draw under a transparent
        // status bar, while KitKat gets only the translucent-status flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = activity.getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                Window window = activity.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                Window window = activity.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(attributes);
            }
        }
    }

    public static void setAs(Context context, String filePath, String setType) {
        ContentValues contentValues = new ContentValues();
        // Picks the internal or external audio table from the path, then looks up the row whose
        // DATA column equals filePath.
        Uri base = MediaStore.Audio.Media.getContentUriForPath(filePath);
        Cursor cursor = context.getContentResolver().query(base, null, MediaStore.MediaColumns.DATA + "=?", new String[]{filePath}, null);
        // With no matching row nothing is changed. Otherwise the first column of the row is taken
        // as its id.
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            String _id = cursor.getString(0);
            // Each case sets all four flags, so the file is marked for only the chosen uses and no
            // longer as music.
            switch (setType) {
                case SET_AS_TYPE_ALL:
                    contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
                    contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
                case SET_AS_TYPE_RINGTONE:
                    contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
                    contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
                case SET_AS_TYPE_NOTIFICATION:
                    contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    contentValues.put(MediaStore.Audio.Media.IS_ALARM, false);
                    contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
                case SET_AS_TYPE_ALARM:
                    contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                    contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                    contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
                    contentValues.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    break;
            }
            // From Marshmallow, changing the default sounds needs the write-settings grant.
            // Without it, the settings screen for this package opens and nothing is applied on
            // this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean settingsCanWrite = Settings.System.canWrite(context);
                if (!settingsCanWrite) {
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    setAs(context, contentValues, base, null, filePath, _id, setType);
                }
            } else {
                setAs(context, contentValues, base, null, filePath, _id, setType);
            }

        }
        cursor.close();
    }

    /**
     * Writes the flags to every row matching filePath. It then replaces newUri with base plus the
     * id, e.g. id 42 gives base/42, and sets that URI as the default for each chosen type.
     */
    private static void setAs(Context context, ContentValues contentValues, Uri base, Uri newUri, String filePath, String _id, String setType) {
        context.getContentResolver().update(base, contentValues, MediaStore.MediaColumns.DATA + "=?", new String[]{filePath});
        newUri = ContentUris.withAppendedId(base, Long.valueOf(_id));
        switch (setType) {
            case SET_AS_TYPE_ALL:
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, newUri);
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newUri);
                break;
            case SET_AS_TYPE_RINGTONE:
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
                break;
            case SET_AS_TYPE_NOTIFICATION:
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, newUri);
                break;
            case SET_AS_TYPE_ALARM:
                RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newUri);
                break;
        }
    }

    /**
     * 获取设备语言
     */
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 获取设备系统版本
     */
    public static String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }


}
