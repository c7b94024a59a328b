/*
 * Stand-in for com.google.android.gms.ads.AdView of Google Mobile Ads (play-services-ads, old API),
 * written for this project with only the members the app calls. No ad network is reached: a
 * request never fills, so the banner stays empty (zero height) wherever it is shown.
 * The XML attributes ads:adSize / ads:adUnitId (res/values/ads_attrs.xml) are accepted and kept.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.pelmebex.R;

public class AdView extends FrameLayout {

    private static final String TAG = "AdView";

    private String adSize;
    private String adUnitId;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AdsAttrs);
        adSize = a.getString(R.styleable.AdsAttrs_adSize);
        adUnitId = a.getString(R.styleable.AdsAttrs_adUnitId);
        a.recycle();
    }

    /**
     * Requests a banner. There is no ad server here, so the request ends without fill and nothing
     * is added to the view.
     */
    public void loadAd(AdRequest adRequest) {
        Log.i(TAG, "loadAd " + adUnitId + " (" + adSize + "): no fill");
    }
}
