package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J30 background: error and status reports, start at boot, photo-upload watchdog, notification settings. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /** The report of the given kind whose field has the value, or null. */
    private static JSONObject report(String kind, String field, String value) {
        try {
            JSONArray reports = new JSONObject(BackendCalls.call("GET",
                    BackendCalls.apiUrl().replaceFirst("/api/v4/$", "/__backend/reports"))).getJSONArray("reports");
            for (int i = 0; i < reports.length(); i++) {
                JSONObject each = reports.getJSONObject(i);
                if (kind.equals(each.optString("kind")) && value.equals(each.optString(field))) {
                    return each;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void errorAndStatusReportsReachTheBackend() throws Exception {
        Host.prepare();
        Host.startBackend();
        JSONObject me = BackendCalls.signUp("Rosa Reportes");
        String where = "class com.example.Failing" + System.nanoTime();

        ExceptionReportingService.startActionReport(Host.app(), where, true);
        ExceptionReportingService.startActionStatus(Host.app(), "pubnub.example ,[chan-" + where + "]");
        assertTrue(Host.await(() -> report("mobile_status_reports/register", "app_dictionary",
                "pubnub.example ,[chan-" + where + "]") != null, 10000));
        JSONObject error = report("mobile_error_logs/register", "source_file", where);
        assertNotNull(error);
        assertEquals(me.getString("id"), error.getString("user_id"));
        assertEquals("true", error.getString("was_handled"));
        assertTrue(Host.sCrashes.isEmpty());
    }
}
