/*
 * Queues exception and status reports to be sent in the background. Callers use startActionReport
 * or startActionStatus. Each reads the stored user id and remember token from the default shared
 * preferences, packs them with the payload into an Intent tagged with one of two action strings,
 * and starts the service. IntentService runs onHandleIntent on its worker thread, one intent at a
 * time. It unpacks the extras by the same keys and passes them to the matching SolomoApi request.
 * If either stored value is missing, nothing is queued and only a log line is written.
 */
package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.wellano.android.solomo.app.SolomoApi.SolomoApiMobileErrorLogRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiMobileStatusReport;

public class ExceptionReportingService extends IntentService {
    /**
     * These action strings tell onHandleIntent which report an intent carries, and they double as
     * log tags in the starters.
     */
    private static final String ACTION_REPORT_EXCEPTION = "solomo.rep.exception";
    private static final String ACTION_REPORT_STATUS = "solomo.rep.status";

    /**
     * Extra keys shared by the starter methods and onHandleIntent. If one side is renamed, the
     * other side silently reads null extras.
     */
    private static final String PARAM_USER_ID = "user_id";
    private static final String PARAM_TOKEN = "token";
    private static final String PARAM_SOURCE_FILE = "source_file";
    private static final String PARAM_STACK_TRACE = "stack_trace";
    private static final String PARAM_APP_DICTIONARY = "app_dictionary";
    private static final String PARAM_HANDLED_FLAG = "handled_flag";

    /**
     * Starts this service to report an exception with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionReport(Context context, String stackTrace, boolean handledFlag) {
        Intent intent = new Intent(context, ExceptionReportingService.class);

        // A report is queued only when both stored values are present. The checks run in order, so
        // only the first missing value gets logged.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("id", null);
        if (userId==null){
            Log.i(ACTION_REPORT_EXCEPTION, "null userId");
        }
        else if (token==null){
            Log.i(ACTION_REPORT_EXCEPTION, "null token");
        }
        else if (context==null){
            Log.i(ACTION_REPORT_EXCEPTION, "null context");
        }
        else{
            // The stack trace travels under PARAM_SOURCE_FILE, and onHandleIntent reads it back as
            // sourceFile.
            intent.setAction(ACTION_REPORT_EXCEPTION);
            intent.putExtra(PARAM_USER_ID, userId);
            intent.putExtra(PARAM_TOKEN, token);
            intent.putExtra(PARAM_SOURCE_FILE, stackTrace);
            intent.putExtra(PARAM_HANDLED_FLAG, handledFlag);
            context.startService(intent);
        }
    }

    /**
     * Starts this service to send a status report with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionStatus(Context context, String appDictionary) {
        Intent intent = new Intent(context, ExceptionReportingService.class);

        // These are the same preference keys and checks as in startActionReport. Only the action
        // and the payload extra differ.
        String token = PreferenceManager.getDefaultSharedPreferences(context).getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("id", null);
        if (userId==null){
            Log.i(ACTION_REPORT_STATUS, "null userId");
        }
        else if (token==null){
            Log.i(ACTION_REPORT_STATUS, "null token");
        }
        else if (context==null){
            Log.i(ACTION_REPORT_STATUS, "null context");
        }
        else{
            intent.setAction(ACTION_REPORT_STATUS);
            intent.putExtra(PARAM_USER_ID, userId);
            intent.putExtra(PARAM_TOKEN, token);
            intent.putExtra(PARAM_APP_DICTIONARY, appDictionary);
            context.startService(intent);
        }
    }

    /**
     * The system creates an IntentService through a public no-argument constructor. The name
     * passed here names its worker thread.
     */
    public ExceptionReportingService() {
        super("ExceptionReportingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and so is any action other than the two defined above.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REPORT_EXCEPTION.equals(action)) {
                final String userId = intent.getStringExtra(PARAM_USER_ID);
                final String token = intent.getStringExtra(PARAM_TOKEN);
                final String sourceFile = intent.getStringExtra(PARAM_SOURCE_FILE);
                // A missing flag reads as false.
                final boolean handledFlag = intent.getBooleanExtra(PARAM_HANDLED_FLAG, false);
                handleActionReportException(userId, token, sourceFile, handledFlag);
            } else if (ACTION_REPORT_STATUS.equals(action)) {
                final String userId = intent.getStringExtra(PARAM_USER_ID);
                final String token = intent.getStringExtra(PARAM_TOKEN);
                final String appDictionary = intent.getStringExtra(PARAM_APP_DICTIONARY);
                handleActionStatus(userId, token, appDictionary);
            }
        }
    }

    /**
     * Sends the status report with the provided parameters.
     */
    private void handleActionStatus(String userId, String token, String appDictionary) {
        // The arguments go in a fixed order: user id, token, payload, then an empty string.
        new SolomoApiMobileStatusReport().execute(userId, token, appDictionary, "");
    }

    /**
     * Sends the exception report with the provided parameters.
     */
    private void handleActionReportException(String userId, String token, String sourceFile, boolean handledFlag) {
        SolomoApiMobileErrorLogRequest solomoApiMobileErrorLogRequest = new SolomoApiMobileErrorLogRequest();
        // Same order as the status request, with handledFlag added as a fifth argument.
        solomoApiMobileErrorLogRequest.execute(userId, token, sourceFile, "", handledFlag);
    }
}
