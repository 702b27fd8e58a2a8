/*
 * Exercises search under Robolectric with a backend started for each test. It covers text search
 * on the primary screen with its suggestions and options dialog, the refusal of an empty query,
 * the home's directory tab with its map row, and the standalone map search. Tests poll the
 * screen's texts until the results arrive, then check which screen a tap starts by reading the
 * next started intent. For the map tests, createBusiness seeds a fresh business at a known point,
 * and tapMarker projects that point to screen pixels from the map's camera and returns the info
 * window the tap adds.
 */
package com.wellano.android.solomo.app;

import static com.wellano.android.solomo.app.BusinessTest.api;
import static com.wellano.android.solomo.app.BusinessTest.enc;
import static com.wellano.android.solomo.app.BusinessTest.layoutTall;
import static com.wellano.android.solomo.app.BusinessTest.openSearch;
import static com.wellano.android.solomo.app.BusinessTest.signUp;
import static com.wellano.android.solomo.app.BusinessTest.tag;
import static com.wellano.android.solomo.app.BusinessTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.MapView;
import com.wellano.android.solomo.app.Activities.BusinessDetailActivity;
import com.wellano.android.solomo.app.Activities.DealDetailActivity;
import com.wellano.android.solomo.app.Activities.EventDetailActivity;
import com.wellano.android.solomo.app.Activities.NewBusinessDetailActivity;
import com.wellano.android.solomo.app.Activities.NewHomeActivity;
import com.wellano.android.solomo.app.Activities.PrimaryActivity;
import com.wellano.android.solomo.app.Activities.SearchMapActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Search by text with suggestions and options; the directory with its map, and the map search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** One search by text finds businesses, deals and events, and each row opens its screen. */
    @Test
    public void searchFindsBusinessesDealsAndEvents() {
        Host.prepare();
        Host.startBackend();
        PrimaryActivity primary = openSearch();
        ((EditText) primary.findViewById(R.id.searchQueryEditText)).setText("mezcal");
        primary.findViewById(R.id.searchButton).performClick();
        ListView results = primary.findViewById(android.R.id.list);
        // All three kinds of result must appear together, because the one query is expected to
        // match a business, a deal and an event at once.
        assertTrue(Host.await(() -> {
            String shown = texts(layoutTall(results));
            return shown.contains("Mezcalería Oaxaca") && shown.contains("Cata de tres mezcales")
                    && shown.contains("Noche de mezcal y son jarocho");
        }, 5000));

        // Each row opens its own screen type, and the id extra it carries shows that the right
        // record was picked.
        assertEquals("5004", open(results, "Mezcalería Oaxaca", BusinessDetailActivity.class)
                .getStringExtra("com.wellano.android.solomo.BUSINESS_ID"));
        assertEquals("7004", open(results, "Cata de tres mezcales", DealDetailActivity.class)
                .getStringExtra(DealDetailActivity.DEAL_ID));
        assertEquals("7101", open(results, "Noche de mezcal y son jarocho", EventDetailActivity.class)
                .getStringExtra(EventDetailActivity.EVENT_ID));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** A result row shows its place's texts on the screen, right under the search header. */
    @Test
    public void resultRowShowsItsTexts() {
        Host.prepare();
        Host.startBackend();
        PrimaryActivity primary = openSearch();
        ((EditText) primary.findViewById(R.id.searchQueryEditText)).setText("Selva");
        primary.findViewById(R.id.searchButton).performClick();
        ListView results = primary.findViewById(android.R.id.list);
        assertTrue(Host.await(() -> Screen.withText(results, "Café La Selva") != null, 5000));
        for (String text : new String[] {"Café La Selva", "Av. Miguel Ángel de Quevedo 502", "Cafeterías, Restaurantes"}) {
            // getGlobalVisibleRect returns false for a view laid out entirely off screen, so each
            // text must actually be visible and not merely present in the tree.
            assertTrue(text, Screen.withText(results, text).getGlobalVisibleRect(new Rect()));
        }
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** A suggestion picked under the query box searches for it; new search options search again. */
    @Test
    public void suggestionAndSearchOptionsSearchAgain() {
        Host.prepare();
        Host.startBackend();
        PrimaryActivity primary = openSearch();
        EditText query = primary.findViewById(R.id.searchQueryEditText);
        ListView list = primary.findViewById(android.R.id.list);
        // after a first search, a tap into the query box shows the suggestions (the categories)
        query.setText("mezcal");
        primary.findViewById(R.id.searchButton).performClick();
        assertTrue(Host.await(() -> texts(layoutTall(list)).contains("Mezcalería Oaxaca")
                && texts(list).contains("Cata de tres mezcales") && texts(list).contains("Noche de mezcal y son jarocho"), 5000));
        // Focusing the query box swaps the results for the suggestion list, which lists the
        // categories.
        query.requestFocus();
        assertTrue(texts(layoutTall(list)).contains("Restaurantes"));
        query.setText("Res");
        assertTrue(Host.await(() -> list.getAdapter().getCount() == 3, 2000)); // header, "Restaurantes", footer
        // Position 1 is the single suggestion, since position 0 is the header.
        shadowOf(layoutTall(list)).performItemClick(1);
        // Picking the suggestion writes it into the query box before searching, so the box reads
        // back the chosen category.
        assertEquals("Restaurantes", query.getText().toString());
        assertTrue(Host.await(() -> texts(layoutTall(list)).contains("Café La Selva"), 5000));

        // The options row of this version is hidden (GONE); its tap is the dialog's only entry.
        list.findViewById(R.id.sortTypeTextView).performClick();
        AlertDialog dialog = optionsDialog(primary);
        // Best match is the sort the dialog starts with before any choice is made.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioSortBestMatch)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.radioSortDistance)).performClick();
        ((RadioButton) dialog.findViewById(R.id.radioDistance1)).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button, so the new search
        // has started when the progress header is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // the list searches again with the new options
        View progress = primary.findViewById(R.id.LayoutHeaderProgress);
        // The progress header shows only while the repeated search runs; seeing it visible and
        // then gone proves that the search was sent again.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(Host.await(() -> progress.getVisibility() == View.GONE, 5000));
        assertTrue(texts(layoutTall(list)).contains("Café La Selva"));
        // and the options are kept
        list.findViewById(R.id.sortTypeTextView).performClick();
        dialog = optionsDialog(primary);
        // Reopening the dialog after the new search shows the earlier choices still checked, so
        // the options outlive the search they caused.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioSortDistance)).isChecked());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioDistance1)).isChecked());
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Rule: a search with no terms is refused on the spot (the app's request would fail). */
    @Test
    public void searchWithNoTermsIsRefused() {
        Host.prepare();
        Host.startBackend();
        PrimaryActivity primary = openSearch();
        primary.findViewById(R.id.searchButton).performClick();
        // The empty query ends in the invalid-search toast.
        assertEquals(Host.app().getString(R.string.invalid_search), ShadowToast.getTextOfLatestToast());
        // No service was started, which shows the refusal happens before any request is sent.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    /** The home's search tab: the directory's categories and its search; the results' map pins each place. */
    @Test
    public void directorySearchShowsResultsAndTheirMap() throws Exception {
        Host.prepare();
        Host.startBackend();
        String name = "Zacatlan " + tag();
        // A business with a unique name is created at a known point, so the tests can find its pin
        // by coordinates and its row by name.
        String id = createBusiness(name, 19.33, -99.16);
        // Location permission is granted up front, so the home screen can open without a
        // permission prompt.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NewHomeActivity home = (NewHomeActivity) AccountTest.open(AccountTest.startScreen(), R.id.introExploreButton);
        // The explore tab's landing, shown first, searches too; its answer would land on the directory.
        Host.await(() -> false, 1000);
        home.findViewById(R.id.tab_search).performClick();
        Host.await(() -> false, 200);

        RecyclerView list = home.findViewById(R.id.list);
        layoutTall(list);
        assertTrue(texts(list).contains("Taquerías"));
        // Clicking the child row that shows the category opens that category's list of businesses.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Taquerías")) {
                list.getChildAt(i).performClick();
            }
        }
        assertTrue(Host.await(() -> texts(layoutTall(list)).contains("Taquería El Fogón"), 5000));

        EditText query = home.findViewById(R.id.searchQueryEditText);
        query.setText(name);
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Two items means the map row at position 0 plus the one business found, as the later
        // lookups of positions 0 and 1 rely on.
        assertTrue(Host.await(() -> texts(layoutTall(list)).contains(name)
                && list.getAdapter().getItemCount() == 2, 5000));

        // the map row: a tap on the pin shows the place, a tap on that opens its screen; the
        // category's pins are gone
        MapView map = (MapView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.mapImageView);
        // A tap where a pin from the earlier category search stood adds no info window, so those
        // pins were cleared by the new search.
        assertNull(tapMarker(map, 19.3475, -99.1640));
        View info = tapMarker(map, 19.33, -99.16);
        assertTrue(texts(info).contains(name));
        // Tapping the info window opens the business screen with the id returned by
        // createBusiness.
        info.performClick();
        Intent fromMap = Host.nextActivity();
        assertEquals(NewBusinessDetailActivity.class.getName(), fromMap.getComponent().getClassName());
        assertEquals(id, fromMap.getStringExtra("com.wellano.android.solomo.BUSINESS_ID"));

        // The result row at position 1 must open the same business as its pin did.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(id, Host.nextActivity().getStringExtra("com.wellano.android.solomo.BUSINESS_ID"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Map search: a search around the map's centre puts the places on the map; a pin opens its place. */
    @Test
    public void mapSearchShowsPlacesAsPins() throws Exception {
        Host.prepare();
        Host.startBackend();
        String name = "Tlacoyos " + tag();
        String id = createBusiness(name, 19.3220988, -99.1501845);
        SearchMapActivity host = Host.launch(SearchMapActivity.class, new Intent());
        // The pause lets the map screen finish its start-up before the query is typed.
        Host.await(() -> false, 200);

        ((EditText) host.findViewById(R.id.searchEditText)).setText(name);
        host.findViewById(R.id.redoSearchAtCurrentMapLocation).performClick();
        MapView map = (MapView) ((ViewGroup) host.findViewById(R.id.mapview)).getChildAt(0);
        // The pause gives the search around the map's centre time to answer and place its pins
        // before the camera moves.
        Host.await(() -> false, 1500);
        // Moving the camera to the user's location changes what tapMarker reads from
        // getCameraPosition, so the projection there uses the camera as it is after this move.
        host.findViewById(R.id.showMyLocationButton).performClick();
        View info = tapMarker(map, 19.3220988, -99.1501845);
        assertTrue(texts(info).contains(name));
        info.performClick();
        Intent detail = Host.nextActivity();
        assertEquals(BusinessDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getStringExtra("com.wellano.android.solomo.BUSINESS_ID"));
        // Opening a place from the map also finishes the map search screen.
        assertTrue(host.isFinishing());
        assertTrue(Host.sCrashes.isEmpty());
    }

    // ------------------------------------------------------------------ helpers for the tests here

    private static AlertDialog optionsDialog(PrimaryActivity primary) {
        // The dialog fragment is only added once the main looper runs the pending transaction, so
        // the looper must be idled before the fragment is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) primary.getFragmentManager().findFragmentByTag("search")).getDialog();
    }

    /** Taps the search result row that shows the text; returns the screen it opens. */
    private static Intent open(ListView results, String text, Class<?> screen) {
        layoutTall(results);
        // Only laid-out child rows are searched, so the list is laid out by layoutTall first.
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            if (texts(row).contains(text)) {
                // getPositionForView supplies the row's adapter position, headers included, so the
                // list's item listener gets the same position a real tap would give.
                results.performItemClick(row, results.getPositionForView(row), 0);
                Intent intent = Host.nextActivity();
                assertEquals(screen.getName(), intent.getComponent().getClassName());
                return intent;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** A business that someone else added (business/simple_create), at the given place; returns its id. */
    private static String createBusiness(String name, double lat, double lng) throws Exception {
        // A new user made by signUp adds the business, so its remember_token authorizes the create
        // call.
        String token = signUp(tag()).getString("remember_token");
        // The name and address are URL-encoded because they go into a form body, where spaces and
        // accents would otherwise break the fields.
        return api("business/simple_create", "token=" + token + "&name=" + enc(name) + "&address1="
                + enc("Calle " + name) + "&lat=" + lat + "&lng=" + lng + "&categories_v2=Restaurantes")
                .getJSONObject("business").getString("id");
    }

    /**
     * Taps the map where it draws the place (Web Mercator, as maps draw) and returns the info window that the
     * tap opens, or null.
     */
    private static View tapMarker(MapView map, double lat, double lng) {
        CameraPosition[] camera = new CameraPosition[1];
        // The camera is read through getMapAsync, whose callback may run later; the await below
        // polls until that callback has filled the array.
        map.getMapAsync(googleMap -> camera[0] = googleMap.getCameraPosition());
        Host.await(() -> camera[0] != null, 2000);
        // The world's width in pixels at this zoom: 256 times 2 to the zoom, times screen density.
        // At zoom 15 and density 1 that is 8,388,608 px, so 0.001 degrees of longitude spans about
        // 23.3 px.
        double world = 256.0 * Math.pow(2.0, camera[0].zoom) * map.getResources().getDisplayMetrics().density;
        float x = (float) (map.getWidth() / 2.0 + (mercatorX(lng) - mercatorX(camera[0].target.longitude)) * world);
        // The point's offset from the camera target, in world units, is scaled to pixels and added
        // to the view's centre, where the target is drawn.
        float y = (float) (map.getHeight() / 2.0 + (mercatorY(lat) - mercatorY(camera[0].target.latitude)) * world);
        // The child count is taken before the tap, so a view added by the tap can be recognised as
        // the info window.
        int children = map.getChildCount();
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A press and release at the same point, 50 ms apart, make up a tap and not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.await(() -> false, 100);
        // Returns the newest child when the tap added one, else null, meaning no pin was hit.
        return map.getChildCount() > children ? map.getChildAt(map.getChildCount() - 1) : null;
    }

    private static double mercatorX(double longitude) {
        // Maps longitude -180 to 180 linearly onto 0 to 1; longitude 0 gives 0.5.
        return (longitude + 180.0) / 360.0;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        // Latitude 0 gives 0.5, and northern latitudes give smaller values, matching screen y,
        // which grows downward.
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
