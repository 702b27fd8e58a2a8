/*
 * Holds a success flag, a primary chat user id and type, a map of chat list cells and a tick
 * timestamp, with fixed offsets for reading each cell.
 */
package com.wellano.android.solomo.app.Events;

import java.util.ArrayList;
import java.util.HashMap;

public class EventStickyChatProviderChatListUpdated {

    public boolean mFlagOK;
    public String mChatUserIdPrimary;
    public String mChatUserTypePrimary;

    /**
     * Each value is a list of cells, and each cell is an ArrayList<String> read through the
     * offsets below; for example cell.get(channelIdOffset) reads index 2, so a cell needs at least
     * five entries before lastMsgTimeStampOffset, index 4, can be read.
     */
    public HashMap<String, ArrayList<ArrayList<String>>> mChatListCellInfoByChatUserIdType;

    // indices into each cell info list
    public static final int nameIndexOffset = 0;
    public static final int imageIndexOffset = 1;
    public static final int channelIdOffset = 2;
    public static final int lastMsgTextOffset = 3;
    public static final int lastMsgTimeStampOffset = 4;

    // time when the event was posted
    public long mUpdatedAtSystemTicks;

}
