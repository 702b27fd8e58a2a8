/*
 * Exercises the deals flow under Robolectric against Host's backend: the home's deals page, a
 * deal's detail, the saved and redeemed lists, and the deal search. Screens open either through
 * Host.launch on the intent a tap recorded, or through open, which builds the activity with
 * Robolectric and then waits briefly. Backend state is read back over HTTP through ListsTest.call
 * with the signed-up user's token. The assertions therefore check what the server kept, not only
 * what a list shows. dealsIntent rebuilds the intent that the profile sends for its deal lists,
 * taking the deals JSON the app stored in default shared preferences.
 */
package com.wellano.android.solomo.app;

import static com.wellano.android.solomo.app.ListsTest.call;
import static com.wellano.android.solomo.app.ListsTest.clickRow;
import static com.wellano.android.solomo.app.ListsTest.text;
import static com.wellano.android.solomo.app.ListsTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.wellano.android.solomo.app.Activities.DealDetailActivity;
import com.wellano.android.solomo.app.Activities.DealRedeemedActivity;
import com.wellano.android.solomo.app.Activities.DealSavedListActivity;
import com.wellano.android.solomo.app.Activities.DealsListFragment;
import com.wellano.android.solomo.app.Activities.NewHomeActivity;
import com.wellano.android.solomo.app.Activities.SearchDealsListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Deals. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {

    /**
     * Name of the second card in the deals grid. The saved list, the redeemed list and the ticket
     * screen must all show this same text.
     */
    private static final String DEAL = "2x1 en tacos al pastor";

    /** From the home's deals page open a deal, save it, redeem and remove it in the saved list, see it redeemed. */
    @Test
    public void opensADealSavesRedeemsAndFindsItInTheLists() throws Exception {
        Host.prepare();
        Host.startBackend();
        // Signs a user up; savedDeals and redeemedDeals later use that user's token and stored id.
        ListsTest.signUp("Promo Uno");

        // the home's explore tab, its deals page
        View deals = DiscoverTest.page(Host.launch(NewHomeActivity.class, new Intent()), 3, DealsListFragment.class).getView();
        RecyclerView grid = deals.findViewById(R.id.list);
        // Waits for more than one card, so the child at index 1 exists.
        assertTrue(Host.await(() -> grid.getChildCount() > 1, 5000));
        // the second deal, of which a quantity is offered
        View card = grid.getChildAt(1);
        assertEquals(DEAL, text(card, R.id.dealName));
        assertEquals("Taquería El Fogón", text(card, R.id.dealBizName));

        card.findViewById(R.id.dealCard).performClick();
        // Host.nextActivity gives the intent the card tap started, and open builds that screen.
        ActivityController<DealDetailActivity> detail = open(DealDetailActivity.class, Host.nextActivity());
        RecyclerView rows = detail.get().findViewById(R.id.list);
        assertTrue(Host.await(() -> rows.getChildCount() > 0, 5000));
        assertEquals(DEAL, text(rows.getChildAt(0), R.id.experienceNameTextView));
        detail.get().findViewById(R.id.btn_save).performClick();
        // The save answer arrives asynchronously, so its toast is awaited for up to 5 seconds.
        // After that, the first deal in the backend's favourites must be 7001.
        assertTrue(Host.await(() -> Host.app().getString(R.string.deal_was_saved_view_later_in_your_profile).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(7001, savedDeals().getJSONObject(0).getJSONObject("deal").getInt("id"));
        // Runs the detail screen's lifecycle to its end before the saved list opens.
        detail.pause().stop().destroy();

        // the profile opens the saved deals with what the app stored
        ActivityController<DealSavedListActivity> saved = open(DealSavedListActivity.class, dealsIntent(
                DealSavedListActivity.MODE_SAVED_DEALS, "saved_deals"));
        ListView savedRows = saved.get().findViewById(android.R.id.list);
        assertEquals(DEAL, text(savedRows.getChildAt(0), R.id.list_item_deal_name));
        // The quantity row is expected to use the app's deals-left format, filled with the
        // quantity the backend stores. The check therefore holds for any stock level.
        assertEquals(String.format(Host.app().getString(R.string.format_deals_left), savedDeals().getJSONObject(0)
                .getJSONObject("deal").getString("quantity")), text(savedRows.getChildAt(0), R.id.list_item_quantity));
        // A long press opens the row's menu, and clickRow picks the entry by its label. Redeem
        // comes first, while the row still exists; remove then empties the list.
        savedRows.getChildAt(0).performLongClick();
        clickRow(Host.app().getString(R.string.menu_redeem_deal));
        assertTrue(Host.await(() -> redeemedDeals().length() == 1, 5000));
        savedRows.getChildAt(0).performLongClick();
        clickRow(Host.app().getString(R.string.menu_remove_deal));
        // Removal is checked on both sides: the ListView reaches zero rows, and the backend's
        // saved list is empty.
        assertTrue(Host.await(() -> savedRows.getCount() == 0, 5000));
        assertEquals(0, savedDeals().length());
        saved.pause().stop().destroy();

        // The redeemed list is built from the JSON the app stored under redeemed_deals. The row
        // showing DEAL therefore shows that the redeem step updated that preference.
        ActivityController<DealSavedListActivity> redeemed = open(DealSavedListActivity.class, dealsIntent(
                DealSavedListActivity.MODE_REDEEMED_DEALS, "redeemed_deals"));
        ListView redeemedRows = redeemed.get().findViewById(android.R.id.list);
        assertEquals(DEAL, text(redeemedRows.getChildAt(0), R.id.list_item_deal_name));
        // Clicking the redeemed row opens the ticket screen, whose name and place are read from
        // its decor view.
        shadowOf(redeemedRows).performItemClick(0);
        DealRedeemedActivity ticket = (DealRedeemedActivity) Host.launch(Host.nextActivity());
        assertEquals(DEAL, text(ticket.getWindow().getDecorView(), R.id.redeemedName));
        assertEquals("Taquería El Fogón", text(ticket.getWindow().getDecorView(), R.id.redeemedPlace));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Search deals by text from the home's deals page; an empty search is refused. */
    @Test
    public void searchesDealsByText() throws Exception {
        Host.prepare();
        Host.startBackend();

        // the home's explore tab, its deals page: the toolbar's search
        View deals = DiscoverTest.page(Host.launch(NewHomeActivity.class, new Intent()), 3, DealsListFragment.class).getView();
        RecyclerView grid = deals.findViewById(R.id.list);
        assertTrue(Host.await(() -> grid.getChildCount() > 1, 5000));
        Menu menu = ((Toolbar) deals.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        // Performing the toolbar's search action starts the search screen, which is launched from
        // the recorded intent.
        menu.performIdentifierAction(R.id.action_search, 0);
        SearchDealsListActivity search = (SearchDealsListActivity) Host.launch(Host.nextActivity());
        AutoCompleteTextView query = search.findViewById(R.id.searchQueryEditText);
        // Submitting with an empty box must only produce the invalid-search toast.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Host.app().getString(R.string.invalid_search), ShadowToast.getTextOfLatestToast());

        query.setText("mezcal");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = search.findViewById(android.R.id.list);
        assertTrue(Host.await(() -> results.getCount() == 2, 5000)); // the search header and one deal
        // getView at position 1 builds the row just past the search header, and that row's deal
        // name is checked.
        assertEquals("Cata de tres mezcales", text(results.getAdapter().getView(1, null, results),
                R.id.list_item_deal_name));
        shadowOf(results).performItemClick(1);
        Intent open = Host.nextActivity();
        assertEquals(DealDetailActivity.class.getName(), open.getComponent().getClassName());
        // The result tap only records an intent, whose DEAL_ID extra must be 7004.
        assertEquals("7004", open.getStringExtra(DealDetailActivity.DEAL_ID));
        assertTrue(Host.sCrashes.isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    static <T extends android.app.Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup runs create, start and resume. Host.await with a condition that is never true then
        // waits out its 100 ms, giving queued work time to run before the caller reads views.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        Host.await(() -> false, 100);
        return controller;
    }

    /** The intent the profile builds for its saved or redeemed deals entry. */
    static Intent dealsIntent(String mode, String storedKey) {
        // The deals JSON is read from default shared preferences under storedKey. If nothing was
        // stored there, the extra is null.
        return new Intent().putExtra(DealSavedListActivity.LIST_MODE_KEY, mode).putExtra(
                DealSavedListActivity.JSONIZED_DEALS,
                PreferenceManager.getDefaultSharedPreferences(Host.app()).getString(storedKey, null));
    }

    /** The deals in the user's saved list, as the backend keeps them. */
    static JSONArray savedDeals() throws Exception {
        // Returns the deals of the first favourites list only. getJSONObject(0) throws if the
        // backend returned no list.
        JSONArray lists = new JSONObject(call("GET", "deals/favorite_list_get?token=" + token(), null))
                .getJSONArray("favorites_list");
        return lists.getJSONObject(0).getJSONArray("deals");
    }

    static JSONArray redeemedDeals() {
        try {
            // Requests the user's own profile by passing the id stored in preferences as
            // other_user_id, and returns its redeemed_deals array.
            return new JSONObject(call("GET", "users/show?token=" + token() + "&other_user_id="
                    + PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("id", null), null))
                    .getJSONArray("redeemed_deals");
        } catch (Exception e) {
            // Checked exceptions are wrapped as unchecked, so the await lambda in the first test
            // can call this method.
            throw new IllegalStateException(e);
        }
    }
}
