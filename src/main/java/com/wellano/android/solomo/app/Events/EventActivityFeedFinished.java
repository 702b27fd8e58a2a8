/*
 * Holds an activity feed result as public fields: a list of ModelActivity entries, a no-change
 * flag and an OK flag, with no methods.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelActivity;

import java.util.ArrayList;

public class EventActivityFeedFinished {
    public ArrayList<ModelActivity>            mActivityFeed;
    public boolean                              mNoChangeFlag,
                                                mOKFlag;
}
