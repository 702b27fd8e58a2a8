/*
 * Tests the home's explore tab against the backend: the activity feed and its paging, and the
 * discover landing of events, curated lists and businesses. page clicks a tab in the tab strip,
 * then searches the explore fragment's child fragments for the requested class. RecyclerView rows
 * exist only once laid out, so the tests call BusinessTest.layoutTall before reading or tapping
 * them. Laying out the feed's end also loads its next page. A tap only records the next activity's
 * intent. checkScreen and assertShows then launch that screen and compare what it shows with the
 * row that opened it.
 */
package com.wellano.android.solomo.app;

import static com.wellano.android.solomo.app.BusinessTest.api;
import static com.wellano.android.solomo.app.BusinessTest.enc;
import static com.wellano.android.solomo.app.BusinessTest.layoutTall;
import static com.wellano.android.solomo.app.BusinessTest.signUp;
import static com.wellano.android.solomo.app.BusinessTest.tag;
import static com.wellano.android.solomo.app.BusinessTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.BlogDetailActivity;
import com.wellano.android.solomo.app.Activities.BusinessDetailActivity;
import com.wellano.android.solomo.app.Activities.CuratedListDetailsActivity;
import com.wellano.android.solomo.app.Activities.CuratedListDetailsFragment;
import com.wellano.android.solomo.app.Activities.CuratedListsActivity;
import com.wellano.android.solomo.app.Activities.DealDetailActivity;
import com.wellano.android.solomo.app.Activities.DescubreFragment;
import com.wellano.android.solomo.app.Activities.DiscoverListFragment;
import com.wellano.android.solomo.app.Activities.EventDetailActivity;
import com.wellano.android.solomo.app.Activities.NewHomeActivity;
import com.wellano.android.solomo.app.Activities.PhotoDetailActivity;
import com.wellano.android.solomo.app.Activities.PrototypeChatActivity;
import com.wellano.android.solomo.app.Activities.ReviewDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The discover feed (activity/feed) and its items; the discover landing (events, lists, businesses). */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {

    /** The explore tab's activity page lists the feed; each kind of item opens its own screen. */
    @Test
    public void feedOpensEachItemType() throws Exception {
        Host.prepare();
        Host.startBackend();
        // a business that someone just added: the newest item of the feed
        String name = "Antojitos " + tag();
        // Creates a business through the API, signed in as a fresh user, which adds a new item to
        // the feed. The returned id later identifies the chat channel that item opens.
        String businessId = api("business/simple_create", "token=" + signUp(tag()).getString("remember_token")
                + "&name=" + enc(name) + "&address1=" + enc("Calle " + name) + "&lat=19.34&lng=-99.16")
                .getJSONObject("business").getString("id");

        NewHomeActivity home = Host.launch(NewHomeActivity.class, new Intent());
        // The DiscoverListFragment page is selected by tab index 2, and its list holds the feed.
        RecyclerView feed = page(home, 2, DiscoverListFragment.class).getView().findViewById(R.id.list);
        assertTrue(Host.await(() -> feed.getAdapter().getItemCount() > 1, 5000));

        // tap the rows in turn (laying out more rows loads the next pages) until each kind of screen has opened
        Set<String> opened = new HashSet<>();
        // The loop stops at the adapter's end or once six distinct screens have opened. The item
        // count is read again on every pass because paging grows it.
        for (int position = 0; position < feed.getAdapter().getItemCount() && opened.size() < 6; position++) {
            // a layout that reaches the end asks for the next page, which redraws the rows: lay out again
            for (int tries = 0; feed.findViewHolderForAdapterPosition(position) == null && tries < 5; tries++) {
                feed.scrollToPosition(position);
                layoutTall(feed);
                Host.await(() -> false, 50);
                layoutTall(feed);
            }
            View row = feed.findViewHolderForAdapterPosition(position).itemView;
            row.performClick();
            Intent intent = Host.nextActivity();
            // opened.add returns false for a screen already seen, so each kind of screen is
            // checked only once. A row that started nothing gives a null intent and is skipped.
            if (intent != null && opened.add(intent.getComponent().getClassName())) {
                checkScreen(intent, row, businessId);
            }
            int count = position + 1;
            // At the last loaded row, with screens still missing, waits up to 2 seconds for
            // another page. If no page comes, the loop ends and the six-screen assertion fails.
            if (count == feed.getAdapter().getItemCount() && opened.size() < 6) {
                Host.await(() -> layoutTall(feed).getAdapter().getItemCount() > count, 2000);
            }
        }
        // Six is the number of screens checkScreen accepts; any other screen ends in its
        // AssertionError.
        assertEquals(6, opened.size());
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Scrolling on past the feed's last page adds no rows: each item shows once. */
    @Test
    public void feedPagingShowsEachItemOnce() throws Exception {
        Host.prepare();
        Host.startBackend();
        NewHomeActivity home = Host.launch(NewHomeActivity.class, new Intent());
        RecyclerView feed = page(home, 2, DiscoverListFragment.class).getView().findViewById(R.id.list);
        assertTrue(Host.await(() -> feed.getAdapter().getItemCount() > 1, 5000));
        // The feed's total comes from one backend call with limit=1000.
        int all = new JSONArray(ListsTest.call("GET", "activity/feed?limit=1000", null)).length();
        // on to the end of the feed, and past it
        assertTrue(Host.await(() -> {
            feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
            layoutTall(feed);
            return feed.getAdapter().getItemCount() >= all;
        }, 20000));
        // Four more rounds past the end, each waiting 500 ms, give any stray page request time to
        // add rows. The count must still equal the backend total.
        for (int round = 0; round < 4; round++) {
            feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
            layoutTall(feed);
            Host.await(() -> false, 500);
        }
        assertEquals(all, feed.getAdapter().getItemCount());
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** The explore tab's discover page shows events, curated lists and businesses; each card opens its own. */
    @Test
    public void landingShowsEventsListsAndBusinesses() throws Exception {
        Host.prepare();
        Host.startBackend();
        NewHomeActivity home = Host.launch(NewHomeActivity.class, new Intent());
        // The DescubreFragment page is selected by tab index 1.
        RecyclerView rows = page(home, 1, DescubreFragment.class).getView().findViewById(R.id.list);
        // each row shows a loading row until its answer arrives
        assertTrue(Host.await(() -> !text(layoutTall(rows), R.id.eventNameTextView0).isEmpty()
                && !text(rows, R.id.faveListName0).isEmpty() && !text(rows, R.id.BusinessNameTextView0).isEmpty(), 5000));
        // The first event, list and business names are read once loaded, then compared with what
        // the screens opened from their cards show.
        String event = text(rows, R.id.eventNameTextView0);
        String list = text(rows, R.id.faveListName0);
        String business = text(rows, R.id.BusinessNameTextView0);

        // The view faveBusiness0 is the card whose tap must open the event detail screen.
        layoutTall(rows).findViewById(R.id.faveBusiness0).performClick();
        Intent eventScreen = Host.nextActivity();
        assertEquals(EventDetailActivity.class.getName(), eventScreen.getComponent().getClassName());
        assertShows(eventScreen, event);

        layoutTall(rows).findViewById(R.id.curatedList0).performClick();
        Intent listScreen = Host.nextActivity();
        assertEquals(CuratedListDetailsActivity.class.getName(), listScreen.getComponent().getClassName());
        // The list screen receives its list as JSON in EXTRA_LIST, and the name in that JSON must
        // match the card.
        assertEquals(list, new JSONObject(listScreen.getStringExtra(CuratedListDetailsFragment.EXTRA_LIST)).getString("name"));

        layoutTall(rows).findViewById(R.id.nearBusiness0).performClick();
        Intent businessScreen = Host.nextActivity();
        assertEquals(BusinessDetailActivity.class.getName(), businessScreen.getComponent().getClassName());
        BusinessDetailActivity detail = (BusinessDetailActivity) Host.launch(businessScreen);
        ListView header = detail.findViewById(android.R.id.list);
        // The business screen's ListView is laid out on each check until one of its texts equals
        // the card's name.
        assertTrue(Host.await(() -> texts(layoutTall(header)).contains(business), 5000));

        // The view suggestion02 opens the curated lists screen, of which only the intent is
        // checked.
        layoutTall(rows).findViewById(R.id.suggestion02).performClick();
        assertEquals(CuratedListsActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        assertTrue(Host.sCrashes.isEmpty());
    }

    // ------------------------------------------------------------------ helpers for the tests here

    /** The screen that a feed row opened shows (or carries) the item that the row showed. */
    private static void checkScreen(Intent intent, View row, String newBusinessId) throws Exception {
        String screen = intent.getComponent().getClassName();
        // Each branch matches the opened screen to its row in its own way. The chat is matched by
        // channel id. Deals and events are matched by the name in their JSON extra. Reviews use
        // text fetched from the backend, and photos and blogs use text shown on the row.
        if (screen.equals(PrototypeChatActivity.class.getName())) {
            // the newest item, the business just added, opens its public chat
            assertEquals(newBusinessId, intent.getStringExtra("PrototypeChatActivity.channel"));
        } else if (screen.equals(DealDetailActivity.class.getName())) {
            String deal = new JSONObject(intent.getStringExtra(DealDetailActivity.DEAL_SLUG)).getString("name");
            assertTrue(texts(row).contains(deal));
        } else if (screen.equals(EventDetailActivity.class.getName())) {
            String event = new JSONObject(intent.getStringExtra(EventDetailActivity.EVENT_SLUG_KEY)).getString("name");
            assertTrue(texts(row).contains(event));
            assertShows(intent, event);
        } else if (screen.equals(ReviewDetailActivity.class.getName())) {
            // The review text is not carried in the intent, so it is fetched from the rating
            // endpoint by REVIEW_ID.
            String review = api("rating/" + intent.getStringExtra(ReviewDetailActivity.REVIEW_ID), "")
                    .getJSONObject("rating").getString("review_text");
            assertTrue(texts(row).contains(review));
            assertShows(intent, review);
        } else if (screen.equals(PhotoDetailActivity.class.getName())) {
            assertShows(intent, text(row, R.id.list_item_user_name));
        } else if (screen.equals(BlogDetailActivity.class.getName())) {
            assertShows(intent, text(row, R.id.list_item_blog_title));
        } else {
            throw new AssertionError("a feed row opened " + screen);
        }
    }

    /** Taps the explore tab's page (its tab) and returns the page's fragment. */
    static <T extends Fragment> T page(NewHomeActivity home, int index, Class<T> cls) {
        // The TabLayout's first child is its strip of tab views, and clicking the index-th one
        // switches the page. The short wait that follows lets the fragments attach.
        TabLayout tabs = home.findViewById(R.id.explore_tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(index).performClick();
        Host.await(() -> false, 100);
        // The explore fragment in content_frame hosts its pages as child fragments. The first
        // fragment of the class is returned; if none is found, an AssertionError is thrown.
        Fragment explore = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment fragment : explore.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
        }
        throw new AssertionError("no page " + cls);
    }

    /** Opens the screen and checks that it shows the text. */
    private static void assertShows(Intent intent, String text) {
        Activity screen = Host.launch(intent);
        // The text doubles as the assertion message. The decor view is laid out again on every
        // check, so views that load late get read.
        assertTrue(text, Host.await(() -> texts(layoutTall(screen.getWindow().getDecorView())).contains(text), 5000));
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing view reads as empty text, so the landing's await keeps waiting for rows not
        // yet built instead of throwing.
        return view == null ? "" : view.getText().toString();
    }
}
