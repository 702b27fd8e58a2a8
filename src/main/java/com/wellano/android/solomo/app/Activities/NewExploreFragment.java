/*
 * Hosts four pages in a ViewPager linked to a TabLayout, under a toolbar owned by this fragment
 * whose filter action is visible only on the experiences page. The pager adapter builds pages by
 * index and records the experiences page in a weak reference each time it is instantiated or
 * restored. The filter dialog reads the stored category list and, on a pick, hands the chosen id
 * to that page if it is still alive and has a view. Page order is fixed by the PAGE_* indices,
 * which getItem, getPageTitle and the filter visibility check all share.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoSessionInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Home's explore tab: pages for experiences (ExperienceListFragment), the discover landing
 * (DescubreFragment: events, curated lists, businesses), the activity feed (DiscoverListFragment)
 * and deals (DealsListFragment). On the experiences page the toolbar's filter picks an experience
 * category from the list the experiences request stored.
 */
public class NewExploreFragment extends BaseFragment {

    /**
     * These indices must match the tab order used by getItem and getPageTitle. PAGE_COUNT is the
     * number of pages and must grow with them.
     */
    private static final int PAGE_EXPERIENCES = 0;
    private static final int PAGE_DISCOVER = 1;
    private static final int PAGE_FEED = 2;
    private static final int PAGE_DEALS = 3;
    private static final int PAGE_COUNT = 4;

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    /**
     * Weak, so this fragment does not keep a destroyed page alive. It stays null until the
     * experiences page is first instantiated.
     */
    private WeakReference<ExperienceListFragment> mExperienceListReference;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_explore_fragment, container, false);

        // A toolbar of its own (not the activity's action bar): the pages may take that one.
        mToolbar = (Toolbar) v.findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.explore);
        mToolbar.inflateMenu(R.menu.explore_menu);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_filter:
                        showCategoryFilter();
                        return true;
                    default:
                        return false;
                }
            }
        });

        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.explore_tabs);
        mViewPager = (ViewPager) v.findViewById(R.id.explore_viewpager);
        // The child fragment manager ties the pages to this fragment, so they are saved and
        // restored along with it rather than with the activity.
        mViewPager.setAdapter(new ExplorePagerAdapter(getChildFragmentManager()));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateFilterVisibility(position);
            }
        });
        tabLayout.setupWithViewPager(mViewPager);
        // onPageSelected is not called for the page shown first, so the initial visibility is set
        // here.
        updateFilterVisibility(mViewPager.getCurrentItem());

        return v;
    }

    private void updateFilterVisibility(int position) {
        MenuItem filterItem = mToolbar.getMenu().findItem(R.id.action_filter);
        if (filterItem != null) {
            // findItem returns null if the inflated menu lacks the action, and then nothing is
            // toggled.
            filterItem.setVisible(position == PAGE_EXPERIENCES);
        }
    }

    /**
     * Categories are stored by ExperienceListFragment as "Todas, ;name,id;name,id"; the first
     * entry (empty id) shows every experience.
     */
    private void showCategoryFilter() {
        String stored = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(SolomoSessionInfo.SESSION_KEY_EXPLORE_CATEGORIES, null);
        // No dialog is shown until a category list has been stored.
        if (stored == null) {
            return;
        }
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<String> ids = new ArrayList<String>();
        // Each entry is split at its last comma, so a comma inside a name stays in the name and an
        // entry with no comma is dropped. For example, "Todas, " gives name "Todas" and id ""
        // after trimming, and "Parques,7" gives "Parques" and "7". Names and ids are added in
        // pairs, so a dialog index picks the matching id.
        for (String entry : stored.split(";")) {
            int comma = entry.lastIndexOf(',');
            if (comma < 0) {
                continue;
            }
            names.add(entry.substring(0, comma).trim());
            ids.add(entry.substring(comma + 1).trim());
        }
        if (names.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(getActivity(), R.style.MiDialog)
                .setTitle(R.string.explore_filter_title)
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ExperienceListFragment experienceList = mExperienceListReference != null
                                ? mExperienceListReference.get() : null;
                        // The pick is dropped when the page has been collected or has no view yet.
                        if (experienceList != null && experienceList.getView() != null) {
                            experienceList.setType(ids.get(which));
                        }
                    }
                })
                .show();
    }

    private class ExplorePagerAdapter extends FragmentPagerAdapter {

        ExplorePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_EXPERIENCES:
                    return new ExperienceListFragment();
                case PAGE_DISCOVER:
                    return new DescubreFragment();
                case PAGE_FEED:
                    return new DiscoverListFragment();
                case PAGE_DEALS:
                // Any index beyond the known pages also falls back to deals, though getCount keeps
                // the pager within 0..3.
                default:
                    return new DealsListFragment();
            }
        }

        /**
         * Keeps the experiences page (new or restored) for the category filter.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a restore, the superclass returns the existing fragment it finds by tag and
            // only calls getItem otherwise. The reference is therefore refreshed here, where both
            // cases pass, rather than in getItem.
            Object item = super.instantiateItem(container, position);
            if (item instanceof ExperienceListFragment) {
                mExperienceListReference = new WeakReference<ExperienceListFragment>((ExperienceListFragment) item);
            }
            return item;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case PAGE_EXPERIENCES:
                    return getString(R.string.explore_tab_experiences);
                case PAGE_DISCOVER:
                    return getString(R.string.explore_tab_discover);
                case PAGE_FEED:
                    return getString(R.string.explore_tab_feed);
                case PAGE_DEALS:
                default:
                    return getString(R.string.explore_tab_deals);
            }
        }
    }
}
