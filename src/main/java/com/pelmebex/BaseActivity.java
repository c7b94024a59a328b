/*
 * Every activity extending this class attaches with the context returned by
 * MultiLanguageUtil.attachBaseContext instead of the raw base context.
 */
package com.pelmebex;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmebex.features.common.language.MultiLanguageUtil;

/**
 * 多语言切换Base Activity
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
    }
}
