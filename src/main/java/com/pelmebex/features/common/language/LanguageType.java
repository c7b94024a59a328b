/*
 * Integer codes for the app language choice, where 0 means follow the system setting rather than a
 * fixed language.
 */
package com.pelmebex.features.common.language;

public class LanguageType {

    public static final int LANGUAGE_FOLLOW_SYSTEM = 0;

    public static final int LANGUAGE_EN = 1;

    public static final int LANGUAGE_CHINESE_SIMPLIFIED = 2;

    public static final int LANGUAGE_CHINESE_TRADITIONAL = 3;
}
