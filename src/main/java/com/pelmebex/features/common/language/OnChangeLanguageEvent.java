/*
 * Event object holding one int language code, matching the LanguageType constants.
 */
package com.pelmebex.features.common.language;

public class OnChangeLanguageEvent {

    public int languageType;

    public OnChangeLanguageEvent(int languageType) {
        this.languageType = languageType;
    }

}
