/*
 * Receives an HTTP result as a success flag, a result code and a JSON body.
 */
package com.wellano.android.solomo.app;

import android.app.Activity;

import org.json.JSONObject;

public interface InterfaceHttpCallback  {
    void didFinish(boolean flagOk, int resultCode, JSONObject jsonResponse);
    Activity tempGetActivity();
}
