/*
 * Confirmation screen shown after a task is submitted, with a banner ad that is loaded through
 * adsHandler once onCreate has returned. The run-in-background button finishes the activity, while
 * the back icon and the system back key both show the rating dialog.
 */
package com.pelmebex.features.converter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.RateUtil;
import com.google.android.gms.ads.AdView;

public class TaskSubmitSuccessActivity extends BaseActivity {
    private Button runInBackgroundButton;
    private ImageView iconBack;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batch_task_submit_success);
        DeviceUtil.fullScreen(TaskSubmitSuccessActivity.this);
        findView();
        setOnClickListener();
        startAdsThread();
    }

    private void findView() {
        runInBackgroundButton = findViewById(R.id.run_in_background_button);
        iconBack = findViewById(R.id.ic_icon_back);
        mAdView = findViewById(R.id.ads_view_banner);
    }

    private void setOnClickListener() {
        runInBackgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TaskSubmitSuccessActivity.this.finish();
            }
        });
        iconBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateUtil.showRatingDialog(TaskSubmitSuccessActivity.this, 1);
            }
        });
    }

    /**
     * Because super is not called, the back key never finishes the activity here on its own.
     */
    @Override
    public void onBackPressed() {
        RateUtil.showRatingDialog(this, 1);
    }


    /**
     * Posts message 1 instead of loading the ad directly, so showAds runs on a later main-thread
     * pass after the layout is set.
     */
    private void startAdsThread() {
        Message m = adsHandler.obtainMessage();
        m.what = 1;
        adsHandler.sendMessage(m);
    }


    /**
     * Created on the main thread, so its messages are handled there, and only what 1 does
     * anything.
     */
    private Handler adsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    AdsUtils.showAds(mAdView);
                    break;
                default:
                    break;

            }
        }
    };
}
