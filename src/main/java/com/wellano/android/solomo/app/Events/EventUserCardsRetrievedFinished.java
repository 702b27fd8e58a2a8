/*
 * Public-field holder pairing a success flag with a list of ModelCard objects.
 */
package com.wellano.android.solomo.app.Events;

import com.wellano.android.solomo.app.Models.ModelCard;

import java.util.ArrayList;

public class EventUserCardsRetrievedFinished {
    public boolean mFlagOK;
    public ArrayList<ModelCard> mCards;
}
