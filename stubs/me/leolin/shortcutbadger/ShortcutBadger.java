// Stand-in for ShortcutBadger 1.0.x's me.leolin.shortcutbadger.ShortcutBadger (no 1.0.x version is
// served here; the served 1.1.22 has another API): sets the launcher icon's badge count. Launchers
// are the device's part, so the count is only logged.
package me.leolin.shortcutbadger;

import android.content.Context;
import android.util.Log;

public final class ShortcutBadger {
    private static final String TAG = "ShortcutBadger(stand-in)";

    private final Context mContext;

    private ShortcutBadger(Context context) {
        mContext = context;
    }

    public static ShortcutBadger with(Context context) {
        return new ShortcutBadger(context);
    }

    public void count(int badgeCount) {
        Log.d(TAG, "launcher badge count " + badgeCount);
    }
}
