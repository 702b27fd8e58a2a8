/*
 * Holds a success flag and an error string, both public.
 */
package com.wellano.android.solomo.app.Events;

public class EventContactAddNonMiUserFinished {
    public boolean                  mFlagOK;
    public String                   mError;
}
