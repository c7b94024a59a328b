/*
 * Starts the Mobile Ads SDK and decides whether a banner is shown. showAds fetches a promotion
 * list on a new thread and, unless an entry's apkUrl contains the stop marker, passes the AdView
 * to a static Handler that makes it visible and loads an ad. initAds times the SDK initialization
 * and prints the elapsed milliseconds.
 */
package com.pelmebex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.pelmebex.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsUtils {

    public static final String TEST_DEVICE_ID = "E1D19A40CCC11521DC48F041ED6765F5";

    /**
     * Built with no Looper argument, so it handles messages on the looper of the thread that first
     * loads AdsUtils; the view is changed there, not on the network thread.
     */
    private static Handler subHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                AdView mAdView = (AdView) msg.obj;
                mAdView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }

        }
    };

    public static void initAds(Context context) {
        long startMs = System.currentTimeMillis();
        MobileAds.initialize(context, context.getString(R.string.app_id));
        long endMs = System.currentTimeMillis();
        System.out.println("initAds total waste time: " + (endMs - startMs));
    }

    public static void showAds(AdView mAdView) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts true, so a failed request, a null array or bad JSON still ends in the ad
                // being shown.
                boolean showAds = true;
                try {
                    JSONArray jsonArray = HttpUtils.getJSONArrayFromURL("https://api.app-service.example/app/getPromotion");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject j = (JSONObject) jsonArray.get(i);
                            // A missing apkUrl throws JSONException, which ends the scan with the
                            // flag as it stood.
                            String apkUrl = j.getString("apkUrl");
                            // One entry with the marker is enough; later entries cannot turn ads
                            // back on.
                            if(!CommonUtils.isEmpty(apkUrl) && apkUrl.indexOf("-stop-show-ads") > 0){
                                showAds = false;
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (showAds) {
                    Message message = subHandler.obtainMessage();
                    message.what = 1;
                    message.obj = mAdView;
                    subHandler.sendMessage(message);
                }

            }
        }).start();

    }
}
