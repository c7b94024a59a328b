/*
 * Builds one custom music player notification and turns taps on its buttons into broadcasts to the
 * player. initNotificationBar has to run first: it stores the manager, RemoteViews and
 * Notification in static fields that updateNotification and updateRemoteViews reuse, posting each
 * time under notifyId. Each button gets a broadcast PendingIntent aimed at NotificationBroadcast,
 * whose data URI carries the button's view id; the receiver parses that id back and sends a fixed
 * action with a target extra of playOrPause, playPrev, playNext or closePlayer. Tapping the
 * notification body opens MusicPlayerActivity with the track, the track list and the play index.
 */
package com.pelmebex.features.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.pelmebex.R;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.utils.ApiUtils;

import java.util.ArrayList;

public class MusicNotificationBar {

    private static Notification notification;
    private static RemoteViews remoteViews;
    private static NotificationManager notificationManager;
    /**
     * The one id is used both to post and to cancel, so each notify replaces the shown
     * notification instead of adding another.
     */
    private static int notifyId = 1;

    public static void initNotificationBar(Context context, MediaAudioInfo mediaAudioInfo,
                                           ArrayList<MediaAudioInfo> mediaAudioInfoList, int playIndex) {

        // 实例化通知管理器
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 为了版本兼容  使用NotificationCompat进行构造
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getPackageName());
        // 点击通知时打开播放页面所使用到的Intent
        Intent intent = new Intent(context, MusicPlayerActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtra("mediaAudioInfo", mediaAudioInfo);
        intent.putExtra("mediaAudioInfoList", mediaAudioInfoList);
        intent.putExtra("playIndex", playIndex);
        intent.putExtras(bundle);
        // 创建Pending Intents。所谓的PendingIntent就是一种将要执行的intent，在这里，表示一旦用户点击了通知，系统就会执行这个开启另一个页面的Intent
        PendingIntent pendIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // 实例化RemoteViews
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_music_player);
        remoteViews.setTextViewText(R.id.music_title_textView, mediaAudioInfo.getDisplayName());

        // 为按钮设置监听
        remoteViews.setOnClickPendingIntent(R.id.music_player_pause_img, getPendingIntent(context, R.id.music_player_pause_img));
        remoteViews.setOnClickPendingIntent(R.id.music_player_back_img, getPendingIntent(context, R.id.music_player_back_img));
        remoteViews.setOnClickPendingIntent(R.id.music_player_next_img, getPendingIntent(context, R.id.music_player_next_img));
        remoteViews.setOnClickPendingIntent(R.id.music_player_close_img, getPendingIntent(context, R.id.music_player_close_img));

        // 映射builder和remoteView
        // PendingIntent将要跳转的页面
        builder.setContentIntent(pendIntent)
                // 设置通知的具体内容
                .setContent(remoteViews)
                // 设置通知的创建时间
                .setWhen(System.currentTimeMillis())
                // 设置为非常驻通知
                .setOngoing(false)
                // 将消息的可见度设为公开
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSmallIcon(R.drawable.play_black)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.play_black));
        // Notification channels exist from Android O on; the channel id is the package name,
        // matching the id given to the Builder, and creating it again with the same id does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getPackageName();
            NotificationChannel channel = new NotificationChannel(channelId, "Beer", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            // 为通知指定渠道
            builder.setChannelId(channelId);
        }

        notification = builder.build();
        // This change comes after build, but it still shows because updateNotification assigns
        // remoteViews as the content view again before posting.
        remoteViews.setImageViewResource(R.id.album_cover_imageView, R.drawable.albumcover);
        // Assigning flags replaces every flag build set, leaving FLAG_ONGOING_EVENT as the only
        // one, so the posted notification is ongoing whatever setOngoing was given.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // 显示通知
        updateNotification();
    }

    public static void updateNotification() {
        // Assigning the content view again carries any RemoteViews changes made since build, such
        // as the cover or the play and pause icon, into the next notify.
        notification.contentView = remoteViews;
        notificationManager.notify(notifyId, notification);
    }

    public static class NotificationBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getData();
            // getPendingIntent stores the id as a URI with no scheme, so the scheme-specific part
            // is the whole string; a data string of 42 parses back to 42.
            int viewId = Integer.parseInt(intent.getData().getSchemeSpecificPart());
            Intent musicPlayerNotifyIntent = new Intent("com.beer.musicPlayerNotifyBroadcastIdx1");
            musicPlayerNotifyIntent.setPackage(context.getPackageName());
            switch (viewId) {
                case R.id.music_player_pause_img:
                    ApiUtils.sendAccessLog("15_0_0_0_4", context);
                    // Play and pause builds a separate intent with the same action and package as
                    // musicPlayerNotifyIntent, so the player receives it on the same channel as
                    // the other targets.
                    Intent playOrPauseIntent = new Intent("com.beer.musicPlayerNotifyBroadcastIdx1");
                    playOrPauseIntent.setPackage(context.getPackageName());
                    playOrPauseIntent.putExtra("target", "playOrPause");
                    context.sendBroadcast(playOrPauseIntent);
                    break;
                case R.id.music_player_back_img:
                    ApiUtils.sendAccessLog("15_0_0_0_5", context);
                    musicPlayerNotifyIntent.putExtra("target", "playPrev");
                    context.sendBroadcast(musicPlayerNotifyIntent);
                    System.out.println("prev ***********************************************************");
                    break;
                case R.id.music_player_next_img:
                    ApiUtils.sendAccessLog("15_0_0_0_6", context);
                    musicPlayerNotifyIntent.putExtra("target", "playNext");
                    context.sendBroadcast(musicPlayerNotifyIntent);
                    System.out.println("next ***********************************************************");
                    break;
                case R.id.music_player_close_img:
                    ApiUtils.sendAccessLog("15_0_0_0_7", context);
                    MusicStatusSaver.reset();
                    // Closing removes the notification before telling the player to close. The
                    // manager is asked for here, as a new process has no static one.
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
                    musicPlayerNotifyIntent.putExtra("target", "closePlayer");
                    context.sendBroadcast(musicPlayerNotifyIntent);
                    break;
            }
        }
    }

    /**
     * All four PendingIntents share request code 0, but their intents differ in data URI, so the
     * system treats them as distinct and each button keeps its own view id.
     */
    private static PendingIntent getPendingIntent(Context context, int viewId) {
        Intent intent = new Intent("action.view");
        intent.setClass(context, NotificationBroadcast.class);
        intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
        intent.setData(Uri.parse(viewId + ""));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * Relies on the static fields set by initNotificationBar; passing true shows the pause icon,
     * false the play icon, and the notification is posted again right away.
     */
    public static void updateRemoteViews(boolean isPlaying) {
        if (isPlaying) {
            remoteViews.setImageViewResource(R.id.music_player_pause_img, R.drawable.pause);
        } else {
            remoteViews.setImageViewResource(R.id.music_player_pause_img, R.drawable.play);
        }
        updateNotification();
    }



}
