/*
 * Robolectric tests of the user's favourite business lists, of curated lists and of renaming deal
 * and event lists, all against a local backend started after Host.prepare. signUp stores the new
 * account's id and remember_token in the default preferences. The app and the helpers read that
 * token back, through token(), for each request. Dialog steps go through clickRow and
 * typeAndConfirm, which act on the dialog ShadowDialog reports last after a short pause. Results
 * are checked both on screen and through backend reads: myLists, followedLists and listName.
 */
package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.BusinessDetailActivity;
import com.wellano.android.solomo.app.Activities.BusinessFavoriteListActivity;
import com.wellano.android.solomo.app.Activities.CuratedListDetailsActivity;
import com.wellano.android.solomo.app.Activities.CuratedListMapActivity;
import com.wellano.android.solomo.app.Activities.CuratedListsActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Favourite lists, curated lists. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /** Save a business to a new list from its detail, then rename the list, remove it, delete the list. */
    @Test
    public void savesABusinessToAListThenRenamesRemovesAndDeletes() throws Exception {
        Host.prepare();
        Host.startBackend();
        signUp("Lista Uno");

        // Business 5003 is opened by its id extra, and the test waits for its name before tapping
        // save.
        BusinessDetailActivity detail = Host.launch(BusinessDetailActivity.class,
                new Intent().putExtra("com.wellano.android.solomo.BUSINESS_ID", "5003"));
        assertTrue(Host.await(() -> "Pizzería Napoli".equals(text(detail.getWindow().getDecorView(), R.id.business_detail_nameTextView)), 5000));
        // The save button opens a dialog listing the user's lists together with a row for creating
        // a new one.
        detail.findViewById(R.id.savely).performClick();
        clickRow(Host.app().getString(R.string.playlist_new_list));
        typeAndConfirm(R.id.newListNameEditText, "Cenas");
        // Creating the list must also write the app's locally kept lists to preferences, found
        // here by the new name.
        assertTrue(Host.await(() -> PreferenceManager.getDefaultSharedPreferences(Host.app())
                .getString("favorites_blob_v2", "").contains("Cenas"), 5000));
        // On the second tap the new list appears as a row, and choosing it saves the business to
        // it.
        detail.findViewById(R.id.savely).performClick();
        clickRow("Cenas");
        assertTrue(Host.await(() -> Host.app().getString(R.string.favorite_saved).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The backend's first list must hold business 5003 as its first entry.
        assertEquals(5003, myLists().getJSONObject(0).getJSONArray("businesses")
                .getJSONObject(0).getJSONObject("biz_v2").getInt("id"));
        // the same business again is refused
        detail.findViewById(R.id.savely).performClick();
        clickRow("Cenas");
        assertTrue(Host.await(() -> Host.app().getString(R.string.favorite_not_saved).equals(ShadowToast.getTextOfLatestToast()), 5000));

        // Edit mode is the mode in which list rows offer rename, remove and delete.
        BusinessFavoriteListActivity lists = Host.launch(BusinessFavoriteListActivity.class, new Intent()
                .putExtra(BusinessFavoriteListActivity.LIST_MODE_KEY, BusinessFavoriteListActivity.MODE_EDIT_FAVORITES_VALUE));
        ListView rows = lists.findViewById(android.R.id.list);
        // the screen refreshes the lists when it opens (the followed ones are stored then)
        assertTrue(Host.await(() -> PreferenceManager.getDefaultSharedPreferences(Host.app()).contains("followed_blob_v2")
                && rows.getChildCount() == 1, 5000));
        assertEquals("Cenas", text(rows.getChildAt(0), R.id.faveListName));
        // the lists' context menu items are no actions of the screen's toolbar
        assertEquals(0, ((Toolbar) lists.findViewById(R.id.toolbar)).getMenu().size());
        assertEquals("Pizzería Napoli", text(rows.getChildAt(0), R.id.BusinessNameTextView0));
        // The business slot is visible while the list holds the business. It turns GONE once the
        // list is empty.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.faveBusiness0).getVisibility());

        // Tapping the list name opens its menu, and choosing rename opens the dialog with the
        // rename field.
        rows.getChildAt(0).findViewById(R.id.faveListName).performClick();
        clickRow(Host.app().getString(R.string.menu_rename_list));
        typeAndConfirm(R.id.renameListEditText, "Cenas de viernes");
        // The row updates only after the rename has been handled, so the test polls for the new
        // name.
        assertTrue(Host.await(() -> "Cenas de viernes".equals(text(rows.getChildAt(0), R.id.faveListName)), 5000));

        rows.getChildAt(0).findViewById(R.id.faveBusiness0).performLongClick();
        clickRow(Host.app().getString(R.string.menu_remove_biz_from_list));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation names both the business and the renamed list, showing that the rename
        // reached this dialog.
        assertEquals("¿Quitar Pizzería Napoli de Cenas de viernes?", text(confirm.getWindow().getDecorView(),
                R.id.removeBizConfirmationTextView));
        confirm.findViewById(R.id.removeBizFromListOKButton).performClick();
        assertTrue(Host.await(() -> rows.getChildAt(0).findViewById(R.id.faveBusiness0).getVisibility() == View.GONE, 5000));
        assertEquals(0, myLists().getJSONObject(0).getJSONArray("businesses").length());

        // A long press on the list name offers delete, and the alert's positive button confirms
        // it.
        rows.getChildAt(0).findViewById(R.id.faveListName).performLongClick();
        clickRow(Host.app().getString(R.string.menu_delete_list));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The count is read from the adapter, since no rows are left to lay out.
        assertTrue(Host.await(() -> rows.getCount() == 0, 5000));
        assertEquals(0, myLists().length());
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Browse the curated lists, open one, follow and unfollow it, see it on the map. */
    @Test
    public void browsesACuratedListFollowsItAndSeesItsMap() throws Exception {
        Host.prepare();
        Host.startBackend();
        signUp("Curada Uno");

        CuratedListsActivity curated = Host.launch(CuratedListsActivity.class, new Intent());
        RecyclerView rows = curated.findViewById(R.id.list);
        // The test waits for the curated lists to load before reading the first row's name and its
        // first two businesses.
        assertTrue(Host.await(() -> rows.getChildCount() > 0, 5000));
        View row = rows.getChildAt(0);
        assertEquals("Para comer en Coyoacán", text(row, R.id.faveListName));
        assertEquals("Taquería El Fogón", text(row, R.id.BusinessNameTextView0));
        assertEquals("Café La Selva", text(row, R.id.BusinessNameTextView1));

        // The more button opens the list's details through an intent, which is launched on the
        // next line.
        row.findViewById(R.id.faveListMore).performClick();
        CuratedListDetailsActivity details = (CuratedListDetailsActivity) Host.launch(Host.nextActivity());
        View screen = details.getWindow().getDecorView();
        assertEquals("Para comer en Coyoacán", details.getSupportActionBar().getTitle());
        // The creator label is the app's format string filled with the creator's name.
        assertEquals(Host.app().getString(R.string.curated_list_creator, "Equipo Mi"), text(screen, R.id.label_user));
        RecyclerView businesses = details.findViewById(R.id.list);
        assertEquals(4, businesses.getAdapter().getItemCount());

        // Each tap on follow toggles the state. Following changes the button to action_follow_of
        // and stores list 6001 in the backend's followed lists. The second tap restores
        // action_follow_on and empties them.
        screen.findViewById(R.id.btn_follow).performClick();
        assertTrue(Host.await(() -> Host.app().getString(R.string.action_follow_of).equals(text(screen, R.id.btn_follow)), 5000));
        assertEquals("Siguiendo esta lista", ShadowToast.getTextOfLatestToast());
        assertEquals(6001, followedLists().getJSONObject(0).getInt("id"));
        screen.findViewById(R.id.btn_follow).performClick();
        assertTrue(Host.await(() -> Host.app().getString(R.string.action_follow_on).equals(text(screen, R.id.btn_follow)), 5000));
        assertEquals(0, followedLists().length());

        // The map menu item opens a pager with one page for each of the list's four businesses.
        shadowOf(details).clickMenuItem(R.id.action_search_map);
        CuratedListMapActivity map = (CuratedListMapActivity) Host.launch(Host.nextActivity());
        ViewPager pager = map.findViewById(R.id.curatedMapPager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Taquería El Fogón", text(pager.getChildAt(0), R.id.txtTitleBiz));
        // Moving to page 2 must move the map's camera to that business, whose latitude is 19.412.
        pager.setCurrentItem(2);
        // The map activity's first fragment holds the SupportMapFragment as its own first child
        // fragment.
        Fragment list = map.getSupportFragmentManager().getFragments().get(0);
        SupportMapFragment mapFragment = (SupportMapFragment) list.getChildFragmentManager().getFragments().get(0);
        // The one-element array lets the callback hand the map back to the test.
        GoogleMap[] googleMap = new GoogleMap[1];
        mapFragment.getMapAsync(ready -> googleMap[0] = ready);
        assertTrue(Host.await(() -> googleMap[0] != null, 2000));
        assertEquals("Pizzería Napoli's position", 19.412, googleMap[0].getCameraPosition().target.latitude, 1e-6);
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Rule: followed lists come after the user's own, and only they offer their details. */
    @Test
    public void aFollowedListShowsAfterOwnListsWithItsDetailsButton() throws Exception {
        Host.prepare();
        Host.startBackend();
        signUp("Sigue Listas");
        // The own list and the followed list 6002 are set up with direct backend requests, before
        // the screen opens.
        call("POST", "business/favorite_list_create", "token=" + token() + "&name=Propia");
        call("POST", "business/favorite_list_follow", "token=" + token() + "&list_id=6002");

        BusinessFavoriteListActivity lists = Host.launch(BusinessFavoriteListActivity.class, new Intent()
                .putExtra(BusinessFavoriteListActivity.LIST_MODE_KEY, BusinessFavoriteListActivity.MODE_EDIT_FAVORITES_VALUE));
        ListView rows = lists.findViewById(android.R.id.list);
        // Own lists come first and followed lists after them. Only the followed row shows the more
        // button that opens its details.
        assertTrue(Host.await(() -> rows.getChildCount() == 2, 5000));
        assertEquals("Propia", text(rows.getChildAt(0), R.id.faveListName));
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.faveListMore).getVisibility());
        assertEquals("Una noche en la ciudad", text(rows.getChildAt(1), R.id.faveListName));
        rows.getChildAt(1).findViewById(R.id.faveListMore).performClick();
        CuratedListDetailsActivity details = (CuratedListDetailsActivity) Host.launch(Host.nextActivity());
        assertEquals("Una noche en la ciudad", details.getSupportActionBar().getTitle());
        // A list opened from the user's followed lists shows the button in its followed state.
        assertEquals(Host.app().getString(R.string.action_follow_of), text(details.getWindow().getDecorView(), R.id.btn_follow));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Renaming a deal list and an event list gives each its new name. */
    @Test
    public void renamesADealListAndAnEventList() throws Exception {
        Host.prepare();
        Host.startBackend();
        signUp("Renombra Listas");
        // Each create request replies with new_favorite_list_id, which the renames then use.
        String deals = new JSONObject(call("POST", "deals/favorite_list_create", "token=" + token() + "&name=Promos"))
                .getString("new_favorite_list_id");
        String events = new JSONObject(call("POST", "events/favorite_list_create", "token=" + token() + "&name=Planes"))
                .getString("new_favorite_list_id");
        // The renames run through FavoriteIntentService, so the test polls the backend until both
        // new names appear.
        FavoriteIntentService.startActionDealListRename(Host.app(), deals, "Promos de viernes");
        FavoriteIntentService.startActionEventListRename(Host.app(), events, "Planes de viernes");
        assertTrue(Host.await(() -> "Promos de viernes".equals(listName("deals", deals))
                && "Planes de viernes".equals(listName("events", events)), 5000));
        assertTrue(Host.sCrashes.isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** The name of the user's deal or event list with the given id, as the backend keeps it. */
    static String listName(String kind, String id) {
        try {
            // kind selects the deals or events endpoint. The method returns null when no list has
            // the id, which keeps an await polling. Checked exceptions are rethrown unchecked so
            // the method can be called without a throws clause.
            JSONArray lists = new JSONObject(call("GET", kind + "/favorite_list_get?token=" + token(), null))
                    .getJSONArray("favorites_list");
            for (int i = 0; i < lists.length(); i++) {
                if (id.equals(lists.getJSONObject(i).getString("id"))) {
                    return lists.getJSONObject(i).getString("name");
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }


    /** Creates a backend account and signs the app in with it (preferences id and remember_token). */
    static JSONObject signUp(String name) throws Exception {
        // Non-word characters are stripped and the rest lowercased, and System.nanoTime is
        // appended, so every call signs up a fresh address. For example, "Lista Uno" becomes
        // "listauno" followed by the digits.
        String email = name.replaceAll("\\W", "").toLowerCase() + System.nanoTime() + "@example.com";
        JSONObject reply = new JSONObject(call("POST", "users/new", "name=" + URLEncoder.encode(name, "UTF-8")
                + "&email=" + URLEncoder.encode(email, "UTF-8") + "&password=secret123"));
        // commit writes the preferences synchronously, so the app sees the account before any
        // screen opens.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("id", reply.getString("id"))
                .putString("remember_token", reply.getString("remember_token")).commit();
        return reply;
    }

    /** One request to the backend stand-in; returns the body. */
    static String call(String method, String path, String form) throws Exception {
        // The path is appended to the app's API base URL. GET requests put their query in the path
        // and pass a null form.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.app().getString(R.string.mi_api_url) + path)
                .openConnection();
        c.setRequestMethod(method);
        // A body is written only when a form is given. Otherwise the request carries no body.
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        // HttpURLConnection's getInputStream throws for error statuses, so a refused request fails
        // the test with an IOException.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Returns null before any sign-up, and "token=null" is then what gets sent.
     */
    static String token() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("remember_token", null);
    }

    /**
     * Reads the same endpoint as myLists, but takes the "followed" array instead of "favorites".
     */
    static JSONArray followedLists() throws Exception {
        return new JSONObject(call("GET", "business/favorite_list_get?token=" + token(), null)).getJSONArray("followed");
    }

    /** The signed-in user's own lists, as the backend keeps them. */
    static JSONArray myLists() {
        try {
            return new JSONObject(call("GET", "business/favorite_list_get?token=" + token(), null))
                    .getJSONArray("favorites");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws if the view with that id is missing or is not a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the row with the given text in the dialog on screen (a list dialog or a context menu). */
    static void clickRow(String label) {
        // A condition that never holds makes await simply spend its 100 ms, which gives the dialog
        // time to show.
        Host.await(() -> false, 100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both the framework and the support AlertDialog are handled. Any other kind of dialog
        // fails the cast.
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // The label is taken from a menu item's title in context menus, from a JSON row's name
            // in list pickers, or otherwise from text1 of a freshly built row view.
            String row = item instanceof MenuItem ? ((MenuItem) item).getTitle().toString()
                    : item instanceof JSONObject ? ((JSONObject) item).optString("name")
                    : ((TextView) adapter.getView(i, null, list).findViewById(android.R.id.text1)).getText().toString();
            if (row.equals(label)) {
                // The item is clicked by its position, and the pause afterwards lets the app act
                // on the choice before the helper returns.
                shadowOf(list).performItemClick(i);
                Host.await(() -> false, 100);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Types into the dialog on screen and presses its OK button. */
    static void typeAndConfirm(int editTextId, String text) {
        // Only a framework AlertDialog is expected here. The same short pause first lets the
        // dialog show.
        Host.await(() -> false, 100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(editTextId)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
