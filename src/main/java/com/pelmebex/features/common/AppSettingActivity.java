/*
 * Lets the user pick the app language from a radio group and stores the pick through
 * MultiLanguageUtil. Two private helpers translate in opposite directions: getRadioButtonId turns
 * a stored LanguageType code into the button to check, and getLanguageType turns a checked button
 * back into a code. Both map anything they don't recognise to the follow-system choice. The stored
 * code is read twice, once to check the current button and once in changeLanguage to skip a pick
 * that equals it.
 */
package com.pelmebex.features.common;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.features.common.language.LanguageType;
import com.pelmebex.features.common.language.MultiLanguageUtil;
import com.pelmebex.features.home.MainActivity;

/**
 * App settings: the app language (follow system, English, simplified or traditional Chinese).
 * A new choice is stored and the app restarts at MainActivity, so every screen is built again in
 * that language.
 */
public class AppSettingActivity extends BaseActivity {

    private RadioGroup languageRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_setting_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() is not null here because setSupportActionBar was just given the
        // toolbar.
        getSupportActionBar().setTitle(R.string.label_setting);
        // The up arrow leads to onSupportNavigateUp, which only closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        languageRadioGroup = findViewById(R.id.language_radioGroup);
        // Checked before the listener is set, so showing the current choice changes nothing.
        RadioButton current = findViewById(getRadioButtonId(MultiLanguageUtil.getLanguageType(this)));
        // Inside a RadioGroup, checking a button also makes it the group's checked id, so the
        // other buttons show unchecked.
        current.setChecked(true);
        languageRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every change of the checked button arrives here, including taps on the button
                // that is already checked.
                changeLanguage(getLanguageType(checkedId));
            }
        });
    }

    /**
     * Returns early when the picked code equals the stored one, so nothing is saved and no restart
     * happens. For example, stored LANGUAGE_EN and English picked gives no action. Otherwise the
     * code is saved first and then MainActivity is started with NEW_TASK and CLEAR_TASK.
     * CLEAR_TASK removes every activity already in the task, so none built in the old language
     * stays on the back stack. finish() then ends this screen as well.
     */
    private void changeLanguage(int languageType) {
        if (languageType == MultiLanguageUtil.getLanguageType(this)) {
            return;
        }
        MultiLanguageUtil.updateLanguage(this, languageType);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Follow-system and any unknown stored code both land on the follow-system button. A missing
     * preference reads as follow-system, so a first visit checks that button.
     */
    private int getRadioButtonId(int languageType) {
        if (languageType == LanguageType.LANGUAGE_EN) {
            return R.id.english_radioButton;
        } else if (languageType == LanguageType.LANGUAGE_CHINESE_SIMPLIFIED) {
            return R.id.simplified_chinese_radioButton;
        } else if (languageType == LanguageType.LANGUAGE_CHINESE_TRADITIONAL) {
            return R.id.traditional_chinese_radioButton;
        }
        return R.id.follow_system_radioButton;
    }

    /**
     * The inverse of getRadioButtonId; an id matching none of the three language buttons gives
     * LANGUAGE_FOLLOW_SYSTEM.
     */
    private int getLanguageType(int radioButtonId) {
        if (radioButtonId == R.id.english_radioButton) {
            return LanguageType.LANGUAGE_EN;
        } else if (radioButtonId == R.id.simplified_chinese_radioButton) {
            return LanguageType.LANGUAGE_CHINESE_SIMPLIFIED;
        } else if (radioButtonId == R.id.traditional_chinese_radioButton) {
            return LanguageType.LANGUAGE_CHINESE_TRADITIONAL;
        }
        return LanguageType.LANGUAGE_FOLLOW_SYSTEM;
    }

    /**
     * Closes the screen without saving anything, because each pick is saved as soon as it is made.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
