// Stand-in for com.roughike.bottombar.TabSelectionInterceptor (BottomBar is not served here).
package com.roughike.bottombar;

import android.support.annotation.IdRes;

public interface TabSelectionInterceptor {
    /** true: the tap on newTabId is taken here and the selection does not change. */
    boolean shouldInterceptTabSelection(@IdRes int oldTabId, @IdRes int newTabId);
}
