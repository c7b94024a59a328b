/*
 * Holds the action strings that broadcast senders and receivers share for conversion, merging,
 * renaming, player, gallery, metadata, temp-video, retry and batch-convert events.
 */
package com.pelmebex.utils;

public class BroadcastUtils {
    // audio
    public static final String AUDIO_CONVERT_MSG = "com.pelmebex.converter.audio.converting_msg";
    public static final String AUDIO_MERGER_MSG = "com.pelmebex.converter.audio.merger_msg";
    public static final String AUDIO_MANAGER_RENAME_MSG = "com.pelmebex.audio.manager_rename_msg";
    public static final String AUDIO_MERGER_PLAYER_MSG = "com.pelmebex.converter.audio.merger_player_msg";
    public static final String AUDIO_MERGER_GALLERY_PLAYER_MSG = "com.pelmebex.audio.merger_gallery_player_msg";

    public static final String RINGTONE_GALLERY_LISTVIEW_MSG = "com.pelmebex.home.ringtoneGalleryListView_msg";

    public static final String FFMPEG_RETRY_MSG = "com.pelmebex.ffmpeg_retry_msg";
    /**
     * Intents match on the exact string, so changing a value here stops delivery to receivers
     * registered with the old one, and each value must stay distinct from the rest.
     */
    public static final String AUDIO_META_BROADCAST_ID = "com.beer.audioMetaBroadcastIdx1";
    public static final String VIDEO_META_BROADCAST_ID = "com.beer.videoMetaBroadcastIdx1";
    public static final String MUSIC_PLAYER_NOTIFICATION_BROADCAST_ID = "com.beer.musicPlayerNotifyBroadcastIdx1";
    public static final String GENERATE_TEMP_VIDEO_BROADCAST_ID = "com.beer.generateTempVideoBroadcastIdx1";

    // batch convert audio
    public static final String BATCH_AUDIO_CONVERT_BROADCAST_ID = "com.pelmebex.converter.audio.batchConvertBroadcastId";

}
