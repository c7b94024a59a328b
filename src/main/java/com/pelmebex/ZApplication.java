package com.pelmebex;

import android.app.Application;

import com.pelmebex.features.common.language.MultiLanguageUtil;
import com.pelmebex.thread.DownloadAsyncTask;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.BaseUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Application start: sets up the helpers the screens rely on before any of them is created.
 */
public class ZApplication extends Application {

    /**
     * Running downloads by task id, so a download row can find its task again to cancel it.
     */
    public Map<String, DownloadAsyncTask> threadIdHashMap = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // DeviceUtil and others read the context through BaseUtils.
        BaseUtils.init(this);
        // Strings read through the application context follow the language chosen in the settings.
        MultiLanguageUtil.setApplicationLanguage(this);
        // Runs on the main thread, so AdsUtils' handler is bound to the main looper.
        AdsUtils.initAds(this);
        ApiUtils.checkVersion(this);
    }
}
