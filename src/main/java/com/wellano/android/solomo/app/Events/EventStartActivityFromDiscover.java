/*
 * Holds three booleans, mSearch, mExplore and mChat, each false unless set.
 */
package com.wellano.android.solomo.app.Events;

public class EventStartActivityFromDiscover {
    public boolean mSearch;
    public boolean mExplore;
    public boolean mChat;
}
