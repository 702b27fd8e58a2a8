/*
 * Runs translation-API calls off the main thread. Callers use the static startAction methods, each
 * of which packs an action string and its text or language-code extras into an Intent and starts
 * the service. IntentService then hands each Intent to onHandleIntent on one worker thread, one at
 * a time in arrival order. onHandleIntent reads the extras back and dispatches to a handler. Only
 * the translate handler reports back, by posting an EventTranslationFinished on EventBus. The
 * detect, language-list and fixed-language handlers just log the API's JSON reply.
 */
package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellano.android.solomo.app.Events.EventTranslationFinished;
import com.wellano.android.solomo.app.SolomoApi.GoogleApiTranslate;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TranslatorIntentService extends IntentService {
    /**
     * Action strings matched in onHandleIntent. An Intent with any other action is ignored.
     */
    private static final String ACTION_TRANSLATE = "Translator.translate";
    private static final String ACTION_DETECT = "Translator.detect";
    private static final String ACTION_TRANSMOGRIFY = "Translator.transmogrify";
    private static final String ACTION_GET_LANGUAGES = "Translator.languages";

    /**
     * Extra keys shared by the startAction methods, which write them, and onHandleIntent, which
     * reads them.
     */
    private static final String PARAM_TEXT = "input_text";

    private static final String PARAM_SOURCE = "source";
    private static final String PARAM_TARGET = "target";

    /**
     * Starts this service to translate the given text. If the service is
     * already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionTranslate(Context context, String text, String sourceCode, String targetCode) {
        // The Intent names this class explicitly, so it goes only to this service. Repeated calls
        // queue up rather than run in parallel.
        Intent intent = new Intent(context, TranslatorIntentService.class);
        intent.setAction(ACTION_TRANSLATE);
        intent.putExtra(PARAM_TEXT, text);
        intent.putExtra(PARAM_SOURCE, sourceCode);
        intent.putExtra(PARAM_TARGET, targetCode);
        context.startService(intent);
    }
    /**
     * Carries no extras, because the language-list call needs no input text.
     */
    public static void startActionGetLanguages(Context context) {
        Intent intent = new Intent(context, TranslatorIntentService.class);
        intent.setAction(ACTION_GET_LANGUAGES);
        context.startService(intent);
    }
    public static void startActionTransmogrify(Context context, String text) {
        Intent intent = new Intent(context, TranslatorIntentService.class);
        intent.setAction(ACTION_TRANSMOGRIFY);
        intent.putExtra(PARAM_TEXT, text);
        context.startService(intent);
    }
    public static void startActionDetect(Context context, String text) {
        Intent intent = new Intent(context, TranslatorIntentService.class);
        intent.setAction(ACTION_DETECT);
        intent.putExtra(PARAM_TEXT, text);
        context.startService(intent);
    }

    public TranslatorIntentService() {
        // The name is given to the IntentService worker thread.
        super("TranslatorIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null Intent, or one whose action matches none of the four actions, falls through and
        // nothing runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_TRANSLATE.equals(action)) {
                // An extra that was never put comes back as null and is passed on as is.
                final String text = intent.getStringExtra(PARAM_TEXT);
                final String sourceCode = intent.getStringExtra(PARAM_SOURCE);
                final String targetCode = intent.getStringExtra(PARAM_TARGET);
                handleActionTranslate(text, sourceCode, targetCode);
            } else if (ACTION_DETECT.equals(action)) {
                final String text = intent.getStringExtra(PARAM_TEXT);
                handleActionDetect(text);
            } else if (ACTION_TRANSMOGRIFY.equals(action)) {
                final String text = intent.getStringExtra(PARAM_TEXT);
                handleActionTransmogrify(text);
            } else if (ACTION_GET_LANGUAGES.equals(action)) {
                handleActionGetLanguages();
            }
        }
    }

    /**
     * Reads the login token and user id from default shared preferences. Either is null if it was
     * never saved. Both are passed with the language codes to executeTranslate.
     */
    private void handleActionTranslate(String inputText, String sourceCode, String targetCode) {
        GoogleApiTranslate mGoogleTranslateApi = new GoogleApiTranslate();

        final String remember_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString("remember_token", null);
        final String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString("id", null);
        JSONObject returnValue = mGoogleTranslateApi.executeTranslate(userId, remember_token, sourceCode, targetCode, inputText);
        final EventTranslationFinished event = new EventTranslationFinished();
        // The event starts out as a failure. The flag turns true only once the "translation" field
        // has been read.
        event.mFlagOK = false;
        event.mOriginalText = inputText;
        event.mSourceLanguageCode = sourceCode;
        event.mTargetLanguageCode = targetCode;

        // A null reply, or a reply without a "translation" key, leaves mFlagOK false and
        // mTranslation unset.
        if( returnValue != null && returnValue.has("translation")) {
            try {
                event.mTranslation = returnValue.getString("translation");
                event.mFlagOK = true;
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        // Posted on every path, so subscribers must check mFlagOK before using mTranslation. The
        // original text and language codes let them match the result to their request.
        EventBus.getDefault().post(event);
    }

    private void handleActionTransmogrify(String inputText) {
        GoogleApiTranslate mGoogleTranslateApi = new GoogleApiTranslate();

        final String remember_token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString("remember_token", null);
        final String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getString("id", null);
        // Unlike handleActionTranslate, the language pair here is fixed at "en" to "fr". The
        // result is only written to the log.
        JSONObject returnValue = mGoogleTranslateApi.executeTranslate(userId, remember_token, "en", "fr", inputText);
        if( returnValue != null )
            Log.i("test", returnValue.toString());
    }

    private void handleActionGetLanguages() {
        GoogleApiTranslate mGoogleTranslateApi = new GoogleApiTranslate();

        // This call and executeDetect below take no user id or token, unlike the translate calls.
        JSONObject returnValue = mGoogleTranslateApi.executeGetLanguages();
        if( returnValue != null )
            Log.i("test", returnValue.toString());
    }
    private void handleActionDetect(String inputText) {
        GoogleApiTranslate mGoogleTranslateApi = new GoogleApiTranslate();

        JSONObject returnValue = mGoogleTranslateApi.executeDetect(inputText);
        if( returnValue != null )
            Log.i("test", returnValue.toString());
    }

}
