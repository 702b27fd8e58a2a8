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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.wellano.android.solomo.app.Activities.DealDetailActivity;
import com.wellano.android.solomo.app.Activities.DealRedeemedActivity;
import com.wellano.android.solomo.app.Activities.DealSavedListActivity;
import com.wellano.android.solomo.app.Activities.DealsListActivity;
import com.wellano.android.solomo.app.Activities.SearchDealsListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J16 deals. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {

    /** J16: from the deals list open a deal, save it, redeem and remove it in the saved list, see it redeemed. */
    @Test
    public void opensADealSavesRedeemsAndFindsItInTheLists() throws Exception {
        Host.prepare();
        Host.startBackend();
        ListsTest.signUp("Promo Uno");

        DealsListActivity deals = Host.launch(DealsListActivity.class, new Intent());
        RecyclerView grid = deals.findViewById(R.id.list);
        assertTrue(Host.await(() -> grid.getChildCount() > 1, 5000));
        View first = grid.getChildAt(0);
        assertEquals("20% en pizzas grandes", text(first, R.id.dealName));
        assertEquals("Pizzería Napoli", text(first, R.id.dealBizName));

        first.findViewById(R.id.dealCard).performClick();
        ActivityController<DealDetailActivity> detail = open(DealDetailActivity.class, Host.nextActivity());
        RecyclerView rows = detail.get().findViewById(R.id.list);
        assertTrue(Host.await(() -> rows.getChildCount() > 0, 5000));
        assertEquals("20% en pizzas grandes", text(rows.getChildAt(0), R.id.experienceNameTextView));
        detail.get().findViewById(R.id.btn_save).performClick();
        assertTrue(Host.await(() -> "Deal saved. You can find it later in your profile.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(7003, savedDeals().getJSONObject(0).getJSONObject("deal").getInt("id"));
        detail.pause().stop().destroy();

        // the profile opens the saved deals with what the app stored
        ActivityController<DealSavedListActivity> saved = open(DealSavedListActivity.class, dealsIntent(
                DealSavedListActivity.MODE_SAVED_DEALS, "saved_deals"));
        ListView savedRows = saved.get().findViewById(android.R.id.list);
        assertEquals("20% en pizzas grandes", text(savedRows.getChildAt(0), R.id.list_item_deal_name));
        savedRows.getChildAt(0).performLongClick();
        clickRow("Redeem");
        assertTrue(Host.await(() -> redeemedDeals().length() == 1, 5000));
        savedRows.getChildAt(0).performLongClick();
        clickRow("Remove from saved deals");
        assertTrue(Host.await(() -> savedRows.getCount() == 0, 5000));
        assertEquals(0, savedDeals().length());
        saved.pause().stop().destroy();

        ActivityController<DealSavedListActivity> redeemed = open(DealSavedListActivity.class, dealsIntent(
                DealSavedListActivity.MODE_REDEEMED_DEALS, "redeemed_deals"));
        ListView redeemedRows = redeemed.get().findViewById(android.R.id.list);
        assertEquals("20% en pizzas grandes", text(redeemedRows.getChildAt(0), R.id.list_item_deal_name));
        shadowOf(redeemedRows).performItemClick(0);
        DealRedeemedActivity ticket = (DealRedeemedActivity) Host.launch(Host.nextActivity());
        assertEquals("20% en pizzas grandes", text(ticket.getWindow().getDecorView(), R.id.redeemedName));
        assertEquals("Pizzería Napoli", text(ticket.getWindow().getDecorView(), R.id.redeemedPlace));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** J16: search deals by text from the deals list; an empty search is refused. */
    @Test
    public void searchesDealsByText() throws Exception {
        Host.prepare();
        Host.startBackend();

        DealsListActivity deals = Host.launch(DealsListActivity.class, new Intent());
        RecyclerView grid = deals.findViewById(R.id.list);
        assertTrue(Host.await(() -> grid.getChildCount() > 1, 5000));
        shadowOf(deals).clickMenuItem(R.id.action_search);
        SearchDealsListActivity search = (SearchDealsListActivity) Host.launch(Host.nextActivity());
        AutoCompleteTextView query = search.findViewById(R.id.searchQueryEditText);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Host.app().getString(R.string.invalid_search), ShadowToast.getTextOfLatestToast());

        query.setText("mezcal");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = search.findViewById(android.R.id.list);
        assertTrue(Host.await(() -> results.getCount() == 2, 5000)); // the search header and one deal
        assertEquals("Cata de tres mezcales", text(results.getAdapter().getView(1, null, results),
                R.id.list_item_deal_name));
        shadowOf(results).performItemClick(1);
        Intent open = Host.nextActivity();
        assertEquals(DealDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("7004", open.getStringExtra(DealDetailActivity.DEAL_ID));
        assertTrue(Host.sCrashes.isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    static <T extends android.app.Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        Host.await(() -> false, 100);
        return controller;
    }

    /** The intent the profile builds for its saved or redeemed deals entry. */
    static Intent dealsIntent(String mode, String storedKey) {
        return new Intent().putExtra(DealSavedListActivity.LIST_MODE_KEY, mode).putExtra(
                DealSavedListActivity.JSONIZED_DEALS,
                PreferenceManager.getDefaultSharedPreferences(Host.app()).getString(storedKey, null));
    }

    /** The deals in the user's saved list, as the backend keeps them. */
    static JSONArray savedDeals() throws Exception {
        JSONArray lists = new JSONObject(call("GET", "deals/favorite_list_get?token=" + token(), null))
                .getJSONArray("favorites_list");
        return lists.getJSONObject(0).getJSONArray("deals");
    }

    static JSONArray redeemedDeals() {
        try {
            return new JSONObject(call("GET", "users/show?token=" + token() + "&other_user_id="
                    + PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("id", null), null))
                    .getJSONArray("redeemed_deals");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
