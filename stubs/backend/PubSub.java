// Stand-in for PubNub's network (see BackendServer): the channels that the real pubnub 3.7.10
// client subscribes to, served by the backend stand-in on this machine.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Channels with their published messages, each stamped with a timetoken (a 17-digit number like
 * PubNub's: milliseconds times 10000, strictly increasing). A subscribe long-poll with timetoken
 * 0 gets the current timetoken at once; with a later one it waits until a message newer than it
 * is published on one of its channels, or until the poll time is up, and gets those messages.
 */
final class PubSub {

    static final long POLL_MILLIS = 20000L;
    private static final int KEEP_PER_CHANNEL = 500;

    private static final class Message {
        final long timetoken;
        final String channel;
        final Object payload;

        Message(long timetoken, String channel, Object payload) {
            this.timetoken = timetoken;
            this.channel = channel;
            this.payload = payload;
        }
    }

    private final Object mLock = new Object();
    private final Map<String, List<Message>> mChannels = new HashMap<String, List<Message>>();
    private long mLastTimetoken = 0;
    private volatile boolean mClosed = false;

    private long nextTimetoken() {
        long now = System.currentTimeMillis() * 10000L;
        mLastTimetoken = Math.max(now, mLastTimetoken + 1);
        return mLastTimetoken;
    }

    long now() {
        synchronized (mLock) {
            return Math.max(System.currentTimeMillis() * 10000L, mLastTimetoken);
        }
    }

    /** Publishes a payload (a JSONObject, JSONArray or string) and returns its timetoken. */
    long publish(String channel, Object payload) {
        synchronized (mLock) {
            long timetoken = nextTimetoken();
            List<Message> messages = mChannels.get(channel);
            if (messages == null) {
                messages = new ArrayList<Message>();
                mChannels.put(channel, messages);
            }
            messages.add(new Message(timetoken, channel, payload));
            if (messages.size() > KEEP_PER_CHANNEL) {
                messages.remove(0);
            }
            mLock.notifyAll();
            return timetoken;
        }
    }

    /** Count of messages published on a channel so far (kept ones). */
    int published(String channel) {
        synchronized (mLock) {
            List<Message> messages = mChannels.get(channel);
            return messages == null ? 0 : messages.size();
        }
    }

    /**
     * The reply of GET /v2/subscribe/{subKey}/{channels}/0?tt=..&tr=..: {"t":{"t":"tt","r":n},
     * "m":[{"a":..,"f":0,"p":{..},"k":subKey,"c":channel,"d":payload,"b":channel}]}.
     */
    JSONObject subscribe(String subKey, String[] channels, String timetokenParam, String region) {
        long since;
        try {
            since = Long.parseLong(timetokenParam == null ? "0" : timetokenParam);
        } catch (NumberFormatException ex) {
            since = 0;
        }
        int regionValue = 1;
        try {
            if (region != null) {
                regionValue = Integer.parseInt(region);
            }
        } catch (NumberFormatException ex) {
            regionValue = 1;
        }
        List<Message> found = new ArrayList<Message>();
        long timetoken;
        synchronized (mLock) {
            if (since == 0) {
                timetoken = now();
            } else {
                long deadline = System.currentTimeMillis() + POLL_MILLIS;
                while (true) {
                    collect(channels, since, found);
                    long left = deadline - System.currentTimeMillis();
                    if (!found.isEmpty() || left <= 0 || mClosed) {
                        break;
                    }
                    try {
                        mLock.wait(left);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                timetoken = since;
                for (Message message : found) {
                    timetoken = Math.max(timetoken, message.timetoken);
                }
            }
        }
        try {
            JSONObject reply = new JSONObject();
            JSONObject t = new JSONObject();
            t.put("t", String.valueOf(timetoken));
            t.put("r", regionValue);
            reply.put("t", t);
            JSONArray m = new JSONArray();
            for (Message message : found) {
                JSONObject envelope = new JSONObject();
                envelope.put("a", "1");
                envelope.put("f", 0);
                JSONObject p = new JSONObject();
                p.put("t", String.valueOf(message.timetoken));
                p.put("r", regionValue);
                envelope.put("p", p);
                envelope.put("k", subKey);
                envelope.put("c", message.channel);
                envelope.put("d", message.payload);
                envelope.put("b", message.channel);
                m.put(envelope);
            }
            reply.put("m", m);
            return reply;
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void collect(String[] channels, long since, List<Message> found) {
        for (String channel : channels) {
            List<Message> messages = mChannels.get(channel);
            if (messages == null) {
                continue;
            }
            for (Message message : messages) {
                if (message.timetoken > since) {
                    found.add(message);
                }
            }
        }
        java.util.Collections.sort(found, new java.util.Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                return a.timetoken < b.timetoken ? -1 : (a.timetoken == b.timetoken ? 0 : 1);
            }
        });
    }

    void close() {
        synchronized (mLock) {
            mClosed = true;
            mLock.notifyAll();
        }
    }
}
