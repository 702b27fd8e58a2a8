// Stand-in for com.roughike.bottombar.BottomBar (BottomBar is not served here): a small working
// replacement. It reads its tabs from the XML resource named by app:bb_tabXmlResource (attrs in
// res/values/bottombar_attrs.xml): <tabs><tab id="@+id/.." title=".." icon="@drawable/.."/></tabs>.
// Each tab is a view with the tab's id holding an AppCompatImageView (id bb_bottom_bar_icon) and a
// TextView (id bb_bottom_bar_title, if the app has those ids). As in BottomBar 2.x: the first tab
// starts selected; setOnTabSelectListener reports the selected tab at once; tapping another tab
// asks the TabSelectionInterceptor first and, unless it takes the tap, selects the tab and calls
// the listener; tapping the selected tab does nothing; selectTabAtPosition selects without asking
// the interceptor.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {
    private static final int DEFAULT_ACTIVE_COLOR = 0xFF000000;
    private static final int DEFAULT_INACTIVE_COLOR = 0x8A000000;

    private final List<Tab> mTabs = new ArrayList<>();
    private int mCurrentPosition;
    private int mActiveTabColor = DEFAULT_ACTIVE_COLOR;
    private OnTabSelectListener mOnTabSelectListener;
    private TabSelectionInterceptor mTabSelectionInterceptor;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        int tabXmlResource = readTabXmlResource(context, attrs);
        if (tabXmlResource != 0) {
            inflateTabs(tabXmlResource);
        }
        updateTabColors();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mOnTabSelectListener = listener;
        if (listener != null && !mTabs.isEmpty()) {
            listener.onTabSelected(mTabs.get(mCurrentPosition).getId());
        }
    }

    public void setTabSelectionInterceptor(TabSelectionInterceptor interceptor) {
        mTabSelectionInterceptor = interceptor;
    }

    public void setActiveTabColor(@ColorInt int color) {
        mActiveTabColor = color;
        updateTabColors();
    }

    public void selectTabAtPosition(int position) {
        if (position < 0 || position >= mTabs.size()) {
            throw new IndexOutOfBoundsException("Can't select tab at position " + position
                    + ". This BottomBar has no items at that position.");
        }
        select(position);
    }

    private void onTabClicked(int position) {
        if (position == mCurrentPosition) {
            return;
        }
        if (mTabSelectionInterceptor != null && mTabSelectionInterceptor.shouldInterceptTabSelection(
                mTabs.get(mCurrentPosition).getId(), mTabs.get(position).getId())) {
            return;
        }
        select(position);
    }

    private void select(int position) {
        boolean changed = position != mCurrentPosition;
        mCurrentPosition = position;
        updateTabColors();
        if (changed && mOnTabSelectListener != null) {
            mOnTabSelectListener.onTabSelected(mTabs.get(position).getId());
        }
    }

    private void updateTabColors() {
        for (int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).setColor(i == mCurrentPosition ? mActiveTabColor : DEFAULT_INACTIVE_COLOR);
        }
    }

    /**
     * Only bb_tabXmlResource is read. Other bar attributes that the real BottomBar takes, such as
     * bb_activeTabColor or bb_inActiveTabColor, are ignored, so inactive tabs always use
     * DEFAULT_INACTIVE_COLOR.
     */
    private static int readTabXmlResource(Context context, AttributeSet attrs) {
        int attrId = context.getResources().getIdentifier("bb_tabXmlResource", "attr", context.getPackageName());
        if (attrs == null || attrId == 0) {
            return 0;
        }
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{attrId});
        try {
            return array.getResourceId(0, 0);
        } finally {
            array.recycle();
        }
    }

    private void inflateTabs(int xmlResource) {
        Context context = getContext();
        int iconViewId = context.getResources().getIdentifier("bb_bottom_bar_icon", "id", context.getPackageName());
        int titleViewId = context.getResources().getIdentifier("bb_bottom_bar_title", "id", context.getPackageName());
        XmlResourceParser parser = context.getResources().getXml(xmlResource);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) {
                    continue;
                }
                // Only id, title and icon are read from each tab. Per-tab attributes that the real
                // parser supports, such as activeColor, inActiveColor or barColorWhenSelected, are
                // ignored.
                int tabId = parser.getAttributeResourceValue(null, "id", View.NO_ID);
                int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                String title = titleRes != 0 ? context.getString(titleRes) : parser.getAttributeValue(null, "title");
                int iconRes = parser.getAttributeResourceValue(null, "icon", 0);

                final int position = mTabs.size();
                Tab tab = new Tab(context, tabId, title, iconRes, iconViewId, titleViewId);
                tab.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTabClicked(position);
                    }
                });
                mTabs.add(tab);
                addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the BottomBar tabs XML", e);
        } finally {
            parser.close();
        }
    }

    /** One tab: icon above title. */
    private static class Tab extends LinearLayout {
        private final AppCompatImageView mIcon;
        private final TextView mTitle;

        Tab(Context context, int tabId, String title, int iconRes, int iconViewId, int titleViewId) {
            super(context);
            setId(tabId);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setClickable(true);
            int size = Math.round(24 * context.getResources().getDisplayMetrics().density);

            mIcon = new AppCompatImageView(context);
            mIcon.setId(iconViewId != 0 ? iconViewId : View.NO_ID);
            if (iconRes != 0) {
                mIcon.setImageResource(iconRes);
            }
            addView(mIcon, new LayoutParams(size, size));

            mTitle = new TextView(context);
            mTitle.setId(titleViewId != 0 ? titleViewId : View.NO_ID);
            mTitle.setText(title);
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mTitle.setSingleLine(true);
            mTitle.setGravity(Gravity.CENTER);
            addView(mTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setContentDescription(title);
        }

        void setColor(int color) {
            mTitle.setTextColor(color);
            mIcon.setColorFilter(color);
        }
    }
}
