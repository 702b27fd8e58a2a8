/*
 * Holds a success flag, a business id, an int type and a list of ModelActivity messages.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelActivity;

import java.util.ArrayList;

public class EventProcessingBusinessMessagesFinished {

    public boolean mFlagOK;
    public String mBusinessId;
    public int type;
    public ArrayList<ModelActivity> mMessageList;
}
