/*
 * Maps language display names to language codes and reads the user's chosen source and target
 * languages from the default shared preferences. getLanguages builds a fresh map on every call,
 * keyed by names taken from string resources in the current locale, with the code as the value.
 * The four getters only read preference keys. Each side keeps its name and its code under separate
 * keys, with Spanish/es as the source default and English/en as the target default. Nothing here
 * ties a stored name to its stored code, so whatever writes these keys must write both together.
 */
package com.wellano.android.solomo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class GoogleTranslateHelper {
    /**
     * Keys are resolved through getString at call time, so looking up a name that was saved under
     * a different app language will miss. If two resources resolve to the same text, the later put
     * overwrites the earlier entry.
     */
    public static HashMap<String, String> getLanguages(Context inputContext) {

        // A new HashMap is built on each call, so callers may change it freely; its iteration
        // order is not the insertion order below, and a UI list built from it needs its own
        // sorting.
        HashMap<String, String> returnValue = new HashMap<String, String>();

        returnValue.put(inputContext.getString(R.string.Afrikaans), "af");
        returnValue.put(inputContext.getString(R.string.Albanian), "sq");
        returnValue.put(inputContext.getString(R.string.Arabic), "ar");
        returnValue.put(inputContext.getString(R.string.Azerbaijani), "az");
        returnValue.put(inputContext.getString(R.string.Basque), "eu");
        returnValue.put(inputContext.getString(R.string.Bengali), "bn");
        returnValue.put(inputContext.getString(R.string.Belarusian), "be");
        returnValue.put(inputContext.getString(R.string.Bulgarian), "bg");
        returnValue.put(inputContext.getString(R.string.Catalan), "ca");
        // Some codes carry a region part, such as zh-CN and zh-TW, so callers must not assume
        // two-letter codes.
        returnValue.put(inputContext.getString(R.string.Chinese_Simplified), "zh-CN");
        returnValue.put(inputContext.getString(R.string.Chinese_Traditional), "zh-TW");
        returnValue.put(inputContext.getString(R.string.Croatian), "hr");
        returnValue.put(inputContext.getString(R.string.Czech), "cs");
        returnValue.put(inputContext.getString(R.string.Danish), "da");
        returnValue.put(inputContext.getString(R.string.Dutch), "nl");
        returnValue.put(inputContext.getString(R.string.English), "en");
        returnValue.put(inputContext.getString(R.string.Esperanto), "eo");
        returnValue.put(inputContext.getString(R.string.Estonian), "et");
        returnValue.put(inputContext.getString(R.string.Filipino), "tl");
        returnValue.put(inputContext.getString(R.string.Finnish), "fi");
        returnValue.put(inputContext.getString(R.string.French), "fr");
        returnValue.put(inputContext.getString(R.string.Galician), "gl");
        returnValue.put(inputContext.getString(R.string.Georgian), "ka");
        returnValue.put(inputContext.getString(R.string.German), "de");
        returnValue.put(inputContext.getString(R.string.Greek), "el");
        returnValue.put(inputContext.getString(R.string.Gujarati), "gu");
        returnValue.put(inputContext.getString(R.string.Haitian_Creole), "ht");
        // Values are passed through exactly as written, so a code such as iw here is what callers
        // receive and may store.
        returnValue.put(inputContext.getString(R.string.Hebrew), "iw");
        returnValue.put(inputContext.getString(R.string.Hindi), "hi");
        returnValue.put(inputContext.getString(R.string.Hungarian), "hu");
        returnValue.put(inputContext.getString(R.string.Icelandic), "is");
        returnValue.put(inputContext.getString(R.string.Indonesian), "id");
        returnValue.put(inputContext.getString(R.string.Irish), "ga");
        returnValue.put(inputContext.getString(R.string.Italian), "it");
        returnValue.put(inputContext.getString(R.string.Japanese), "ja");
        returnValue.put(inputContext.getString(R.string.Kannada), "kn");
        returnValue.put(inputContext.getString(R.string.Korean), "ko");
        returnValue.put(inputContext.getString(R.string.Latin), "la");
        returnValue.put(inputContext.getString(R.string.Latvian), "lv");
        returnValue.put(inputContext.getString(R.string.Lithuanian), "lt");
        returnValue.put(inputContext.getString(R.string.Macedonian), "mk");
        returnValue.put(inputContext.getString(R.string.Malay), "ms");
        returnValue.put(inputContext.getString(R.string.Maltese), "mt");
        returnValue.put(inputContext.getString(R.string.Norwegian), "no");
        returnValue.put(inputContext.getString(R.string.Persian), "fa");
        returnValue.put(inputContext.getString(R.string.Polish), "pl");
        returnValue.put(inputContext.getString(R.string.Portuguese), "pt");
        returnValue.put(inputContext.getString(R.string.Romanian), "ro");
        returnValue.put(inputContext.getString(R.string.Russian), "ru");
        returnValue.put(inputContext.getString(R.string.Serbian), "sr");
        returnValue.put(inputContext.getString(R.string.Slovak), "sk");
        returnValue.put(inputContext.getString(R.string.Slovenian), "sl");
        returnValue.put(inputContext.getString(R.string.Spanish), "es");
        returnValue.put(inputContext.getString(R.string.Swahili), "sw");
        returnValue.put(inputContext.getString(R.string.Swedish), "sv");
        returnValue.put(inputContext.getString(R.string.Tamil), "ta");
        returnValue.put(inputContext.getString(R.string.Telugu), "te");
        returnValue.put(inputContext.getString(R.string.Thai), "th");
        returnValue.put(inputContext.getString(R.string.Turkish), "tr");
        returnValue.put(inputContext.getString(R.string.Ukrainian), "uk");
        returnValue.put(inputContext.getString(R.string.Urdu), "ur");
        returnValue.put(inputContext.getString(R.string.Vietnamese), "vi");
        returnValue.put(inputContext.getString(R.string.Welsh), "cy");
        returnValue.put(inputContext.getString(R.string.Yiddish), "yi");

        return returnValue;
    }

    /**
     * Returns the stored source language name, or the localized Spanish name from resources when
     * the key is absent.
     */
    public static String getCurrentSourceLanguageName(Context inputContext) {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(inputContext);

        // The default comes from resources, so it matches the corresponding getLanguages key in
        // the same locale.
        return mPrefs.getString("user_source_language_name", inputContext.getString(R.string.Spanish));
    }

    public static String getCurrentTargetLanguageName(Context inputContext) {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(inputContext);

        // Same pattern as the source name, defaulting to the localized English name.
        return mPrefs.getString("user_target_language_name", inputContext.getString(R.string.English));
    }

    public static String getCurrentSourceLanguageCode(Context inputContext) {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(inputContext);

        // The code default es pairs with the Spanish name default above, so the two defaults must
        // change together.
        return mPrefs.getString("user_source_language_code", "es");
    }

    public static String getCurrentTargetLanguageCode(Context inputContext) {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(inputContext);

        // Likewise, en pairs with the English name default.
        return mPrefs.getString("user_target_language_code", "en");
    }
}
