/*
 * Holds a success flag, the translation, the source and target language codes, and the original
 * text.
 */
package com.wellano.android.solomo.app.Events;

public class EventTranslationFinished {
    public boolean mFlagOK;

    public String mTranslation;
    public String mSourceLanguageCode;
    public String mTargetLanguageCode;
    public String mOriginalText;
}
