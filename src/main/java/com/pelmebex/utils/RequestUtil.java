/*
 * Integer request codes kept in one place so callers and result handlers agree.
 */
package com.pelmebex.utils;

public class RequestUtil {

    //选择音频转换的请求码
    public static final int REQUEST_VIDEO_CONVERT_TO_AUDIO = 1;

    public static final int REQUEST_AUDIO_CUT = 5;
    public static final int REQUEST_AUDIO_MERGER = 6;

    public static final int BATCH_CONVERT_EDIT_ITEM_REQUEST_CODE = 17;

}
