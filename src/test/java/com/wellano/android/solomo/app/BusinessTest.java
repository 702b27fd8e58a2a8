/*
 * Robolectric tests that drive the business screens against a backend reached over HTTP at the
 * app's own API address: creating a business and finding it by search, the backend refusing a
 * duplicate, two detail screens, and claiming a business. Every test first calls Host.prepare and
 * Host.startBackend, creates an account with signUp, and writes its session to the default
 * preferences with signIn. It then launches activities, clicks views, and follows each recorded
 * Intent through Host.nextActivity and Host.launch, polling with Host.await. Results are checked
 * on screen through texts over views laid out by layoutTall, and on the backend through direct api
 * calls. Each test ends by asserting that Host.sCrashes is empty.
 */
package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.BusinessCreateActivity;
import com.wellano.android.solomo.app.Activities.BusinessCreateCategoriesActivity;
import com.wellano.android.solomo.app.Activities.BusinessCreateMapActivity;
import com.wellano.android.solomo.app.Activities.BusinessDetailActivity;
import com.wellano.android.solomo.app.Activities.BusinessDetailEnhanceActivity;
import com.wellano.android.solomo.app.Activities.BusinessPhotoListActivity;
import com.wellano.android.solomo.app.Activities.NewBusinessDetailActivity;
import com.wellano.android.solomo.app.Activities.PhotoDetailActivity;
import com.wellano.android.solomo.app.Activities.PrimaryActivity;
import com.wellano.android.solomo.app.Activities.PrimaryFragment;
import com.wellano.android.solomo.app.Activities.ReviewActivity;
import com.wellano.android.solomo.app.Activities.ReviewDetailActivity;
import com.wellano.android.solomo.app.Activities.SimpleWebActivity;
import com.wellano.android.solomo.app.Activities.SuggestionActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Create a business (and find it by search); business detail, both screens. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTest {

    /** The search screen's "add a business" leads to the form; the stored business is found by search. */
    @Test
    public void createdBusinessIsStoredAndFoundBySearch() throws Exception {
        // Every test opens with this pair in this order, before any account is made or any screen
        // launched.
        Host.prepare();
        Host.startBackend();
        // A base-36 nanoTime suffix keeps names, emails and addresses apart from earlier runs,
        // since the backend refuses a business that already exists.
        String tag = tag();
        // signUp makes the account over HTTP, and signIn stores its id and token, so the app's own
        // requests run as this user.
        signIn(signUp(tag));
        PrimaryActivity primary = openSearch();

        // The click only records an Intent; Host.launch starts it, and the cast holds only if that
        // Intent targets BusinessCreateActivity.
        primary.findViewById(R.id.addBusinessButton).performClick();
        BusinessCreateActivity create = (BusinessCreateActivity) Host.launch(Host.nextActivity());
        // The condition is never true, so this just lets 200 ms pass for the form's startup work
        // before fields are typed.
        Host.await(() -> false, 200);
        String name = "Tortas " + tag;
        ((EditText) create.findViewById(R.id.businessNameEditText)).setText(name);
        ((EditText) create.findViewById(R.id.businessPhoneEditText)).setText("5556667788");

        // the address, on its map screen; the categories, from the backend's list
        pickAddress(create, "Calle " + tag + " 12", "Coyoacán", "CDMX");
        // The form shows the three map fields joined with " ,", e.g. "Calle x 12", "Coyoacán" and
        // "CDMX" become "Calle x 12 ,Coyoacán ,CDMX".
        assertEquals("Calle " + tag + " 12 ,Coyoacán ,CDMX",
                ((TextView) create.findViewById(R.id.businessAddressDisplayOnly)).getText().toString());
        // Categories come from the backend's list, so pickCategory waits for that list before
        // choosing.
        pickCategory(create, "Bares");
        assertEquals("Bares", ((TextView) create.findViewById(R.id.businessCategoryButton)).getText().toString());

        // The submit goes over the network, so the form's finishing is polled for up to 5 seconds
        // rather than checked at once.
        create.findViewById(R.id.businessSubmitButton).performClick();
        assertTrue(Host.await(create::isFinishing, 5000));
        // The finished form hands off to the detail screen, and the new business's id travels in
        // this extra.
        Intent detail = Host.nextActivity();
        assertEquals(BusinessDetailActivity.class.getName(), detail.getComponent().getClassName());
        String id = detail.getStringExtra("com.wellano.android.solomo.BUSINESS_ID");

        // An empty form still sends a POST; showdetail returns the stored record under "business",
        // and this checks what the app really sent.
        JSONObject stored = api("business/showdetail/" + id, "").getJSONObject("business");
        assertEquals(name, stored.getString("name"));
        assertEquals("Calle " + tag + " 12", stored.getString("address1"));
        assertEquals("Coyoacán", stored.getString("city"));
        assertEquals("5556667788", stored.getString("phone1"));
        assertEquals("Bares", stored.getString("category_string"));

        // back on the search screen: the app's search request gets the stored business back
        ((EditText) primary.findViewById(R.id.searchQueryEditText)).setText(name);
        // The search request answers asynchronously into the list; the awaited condition lays the
        // list out again on every poll, so newly bound rows are read.
        primary.findViewById(R.id.searchButton).performClick();
        ListView results = primary.findViewById(android.R.id.list);
        assertTrue(Host.await(() -> texts(layoutTall(results)).contains(name), 5000));
        // By this point the list has been laid out tall, so the plain texts call sees the row's
        // address line too.
        assertTrue(texts(results).contains("Calle " + tag + " 12"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** A second new business starts with nothing picked and is stored with only its own categories. */
    @Test
    public void secondNewBusinessStartsWithNothingPicked() throws Exception {
        Host.prepare();
        Host.startBackend();
        String tag = tag();
        signIn(signUp(tag));
        // The form is launched directly with an empty Intent, so nothing is carried in from a
        // caller.
        BusinessCreateActivity first = Host.launch(BusinessCreateActivity.class, new Intent());
        pickAddress(first, "Calle " + tag + " 1", "Coyoacán", "CDMX");
        pickCategory(first, "Restaurantes");
        // Finishing the first form means anything the second one shows could only come from state
        // kept outside the activity.
        first.finish();

        BusinessCreateActivity create = Host.launch(BusinessCreateActivity.class, new Intent());
        Host.await(() -> false, 200);
        // An empty category button shows the earlier "Restaurantes" pick did not leak into the new
        // form.
        assertEquals("", ((TextView) create.findViewById(R.id.businessCategoryButton)).getText().toString());
        // Text is gathered from the whole window, so the first address must appear nowhere on the
        // new form.
        assertFalse(texts(create.getWindow().getDecorView()).contains("Calle " + tag + " 1"));
        String name = "Ferretería El Tornillo " + tag;
        ((EditText) create.findViewById(R.id.businessNameEditText)).setText(name);
        pickAddress(create, "Calle " + tag + " 2", "Tlalpan", "CDMX");
        pickCategory(create, "Tiendas");
        create.findViewById(R.id.businessSubmitButton).performClick();
        assertTrue(Host.await(create::isFinishing, 5000));
        String id = Host.nextActivity().getStringExtra("com.wellano.android.solomo.BUSINESS_ID");
        // The stored category_string must be exactly "Tiendas"; a leaked earlier pick would make
        // the comparison fail.
        assertEquals("Tiendas", api("business/showdetail/" + id, "").getJSONObject("business").getString("category_string"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Error path: the backend refuses a business that already exists; the form shows why and stays. */
    @Test
    public void createRefusedByTheBackendShowsItsFeedback() throws Exception {
        Host.prepare();
        Host.startBackend();
        String tag = tag();
        JSONObject user = signUp(tag);
        signIn(user);
        String name = "Cantina " + tag;
        // The same name is first stored straight through the API, so the form's later submit meets
        // an existing business.
        api("business/simple_create", "token=" + user.getString("remember_token") + "&name=" + enc(name)
                + "&address1=" + enc(name + " 1") + "&lat=19.35&lng=-99.16");

        BusinessCreateActivity create = Host.launch(BusinessCreateActivity.class, new Intent());
        ((EditText) create.findViewById(R.id.businessNameEditText)).setText(name);
        pickAddress(create, name + " 1", "Coyoacán", "CDMX");
        pickCategory(create, "Cantinas");

        create.findViewById(R.id.businessSubmitButton).performClick();
        // The toast text comes from the backend's refusal, so the check polls for it for up to 5
        // seconds.
        assertTrue(Host.await(() -> "Ese negocio ya existe".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The form must stay open and launch nothing: nextActivity returning null means no detail
        // screen was started.
        assertFalse(create.isFinishing());
        assertNull(Host.nextActivity());
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** BusinessDetailActivity: info, photos, reviews, call, website, suggest a correction. */
    @Test
    public void businessDetailShowsInfoPhotosReviewsCallsAndWebsite() throws Exception {
        Host.prepare();
        Host.startBackend();
        signIn(signUp(tag()));
        // Granting CALL_PHONE lets the menu's call go out as ACTION_CALL, which is asserted below.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Business 5001 is not created here; the test relies on the backend already serving it
        // with these texts.
        BusinessDetailActivity detail = Host.launch(BusinessDetailActivity.class,
                new Intent().putExtra("com.wellano.android.solomo.BUSINESS_ID", "5001"));
        ListView feed = detail.findViewById(android.R.id.list);
        // Besides the name, more than one adapter row is required, so the feed's content has bound
        // and not only its first row.
        assertTrue(Host.await(() -> texts(layoutTall(feed)).contains("Taquería El Fogón")
                && feed.getAdapter().getCount() > 1, 5000));
        assertTrue(texts(feed).contains("Av. Francisco Sosa 120"));

        // photos only, then the first one
        feed.findViewById(R.id.buttonShowPhotos).performClick();
        // The filter's reload has no signal to wait on, so a fixed second passes before the second
        // position is clicked.
        Host.await(() -> false, 1000);
        shadowOf(layoutTall(feed)).performItemClick(1);
        assertEquals(PhotoDetailActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        // reviews only, then the first one
        feed.findViewById(R.id.buttonShowRatings).performClick();
        Host.await(() -> false, 1000);
        shadowOf(layoutTall(feed)).performItemClick(1);
        Intent review = Host.nextActivity();
        assertEquals(ReviewDetailActivity.class.getName(), review.getComponent().getClassName());
        // The review Intent is launched to check that the detail screen loads the review's text
        // itself.
        Activity reviewScreen = Host.launch(review);
        assertTrue(Host.await(() -> texts(reviewScreen.getWindow().getDecorView())
                .contains("El mejor pastor de Coyoacán"), 5000));

        // call: the menu's call, confirmed
        shadowOf(detail).clickMenuItem(R.id.action_call);
        // A short pause lets the confirmation dialog appear before its positive button is pressed.
        Host.await(() -> false, 100);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> false, 100);
        Intent call = Host.nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dial string is compared whole, so any change in how the number is formatted breaks
        // this check.
        assertEquals("tel:525556581234", call.getDataString());

        // the information screen: hours, phone, website, suggest a correction
        feed.findViewById(R.id.btnInfo).performClick();
        Activity info = Host.launch(Host.nextActivity());
        assertTrue(info instanceof BusinessDetailEnhanceActivity);
        String infoTexts = texts(info.getWindow().getDecorView());
        assertTrue(infoTexts.contains("Tacos al pastor, de suadero y campechanos"));
        assertTrue(infoTexts.contains("Lun-Dom 13:00-23:00"));
        info.findViewById(R.id.websiteTextView).performClick();
        Intent web = Host.nextActivity();
        assertEquals(SimpleWebActivity.class.getName(), web.getComponent().getClassName());
        // The website opens inside the app through SimpleWebActivity, with the address passed in
        // EXTRA_URL.
        assertEquals("http://www.elfogon.example", web.getStringExtra(SimpleWebActivity.EXTRA_URL));

        info.findViewById(R.id.suggestionTextView).performClick();
        Intent suggest = Host.nextActivity();
        assertEquals(SuggestionActivity.class.getName(), suggest.getComponent().getClassName());
        Activity suggestion = Host.launch(suggest);
        ((EditText) suggestion.findViewById(R.id.suggestionEditText)).setText("Ahora abren a las 12");
        suggestion.findViewById(R.id.suggestionSendButton).performClick();
        // The suggestion screen finishes right on the click, and the toast is checked at once; the
        // 500 ms wait then lets the send settle before the crash check.
        assertTrue(suggestion.isFinishing());
        assertEquals(Host.app().getString(R.string.suggestion_sent), ShadowToast.getTextOfLatestToast());
        Host.await(() -> false, 500);
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** The newer NewBusinessDetailActivity: its rows, calling from the phone row, photos, reviews. */
    @Test
    public void newBusinessDetailShowsRowsPhotosAndReviews() throws Exception {
        Host.prepare();
        Host.startBackend();
        signIn(signUp(tag()));
        NewBusinessDetailActivity detail = Host.launch(NewBusinessDetailActivity.class,
                new Intent().putExtra("com.wellano.android.solomo.BUSINESS_ID", "5002"));
        // This screen uses a RecyclerView, whose adapter may still be null until its data arrives.
        RecyclerView rows = detail.findViewById(R.id.list);
        // More than four items are required so that the phone, hours and review rows exist before
        // their texts are read.
        assertTrue(Host.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 4, 5000));
        // The whole window is laid out tall so that the RecyclerView binds every row, not only
        // those a normal screen would show.
        String shown = texts(layoutTall(detail.getWindow().getDecorView()));
        assertTrue(shown.contains("Café La Selva"));
        assertTrue(shown.contains("Av. Miguel Ángel de Quevedo 502"));
        assertTrue(shown.contains("Lun-Sáb 8:00-21:00"));
        assertTrue(shown.contains("Buen café y el pan de elote está muy rico."));

        // the phone row asks, then dials
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        Host.await(() -> false, 100);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> false, 100);
        Intent dial = Host.nextActivity();
        // This screen dials with ACTION_DIAL; unlike the older screen, no CALL_PHONE permission is
        // granted in this test.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:525556590011", dial.getDataString());

        detail.findViewById(R.id.layout_image).performClick();
        Intent photos = Host.nextActivity();
        assertEquals(BusinessPhotoListActivity.class.getName(), photos.getComponent().getClassName());
        // The photo list gets its photos as a string extra, and checking for a photo id shows the
        // backend's photos were passed on.
        assertTrue(photos.getStringExtra("BusinessPhotoListActivity.photos").contains("7503"));

        // Laying out the rows again makes sure the row holding button_review is bound before it is
        // found.
        layoutTall(rows).findViewById(R.id.button_review).performClick();
        Intent review = Host.nextActivity();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("5002", review.getStringExtra("com.wellano.android.solomo.BUSINESS_ID"));
        Host.await(() -> false, 300);
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Claiming a business from its information screen makes the user its manager. */
    @Test
    public void claimingABusinessMakesTheUserItsManager() throws Exception {
        Host.prepare();
        Host.startBackend();
        String tag = tag();
        // The owner's tag gets an "o" prefix, so its email differs from the manager's account made
        // with the bare tag.
        JSONObject owner = signUp("o" + tag);
        String name = "Fonda " + tag;
        // The owner creates the business through the API only; the device is never signed in as
        // the owner.
        String id = api("business/simple_create", "token=" + owner.getString("remember_token") + "&name=" + enc(name)
                + "&address1=" + enc("Calle " + tag) + "&lat=19.35&lng=-99.16&phone1=5551112233")
                .getJSONObject("business").getString("id");
        JSONObject manager = signUp(tag);
        // Only the manager is signed in on the device, so the claim below is made in the manager's
        // name.
        signIn(manager);

        BusinessDetailActivity detail = Host.launch(BusinessDetailActivity.class,
                new Intent().putExtra("com.wellano.android.solomo.BUSINESS_ID", id));
        ListView feed = detail.findViewById(android.R.id.list);
        assertTrue(Host.await(() -> texts(layoutTall(feed)).contains(name), 5000));
        feed.findViewById(R.id.btnInfo).performClick();
        Activity info = Host.launch(Host.nextActivity());
        info.findViewById(R.id.claimBusinessButton).performClick();
        assertTrue(Host.await(() -> ("Ahora administras " + name).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The backend reports claimed as the string "true", so the claim is checked on the stored
        // record and not only in the toast.
        assertEquals("true", api("business/showdetail/" + id, "").getJSONObject("business").getString("claimed"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    // ------------------------------------------------------------------ helpers for the tests here

    /** The create form's address row opens the map screen, where the person types the address. */
    private static void pickAddress(BusinessCreateActivity create, String street, String city, String state) {
        // The row click only records an Intent to the map screen; it is launched here so its
        // fields can be filled.
        create.findViewById(R.id.lyAddressBusiness).performClick();
        Activity map = Host.launch(Host.nextActivity());
        assertTrue(map instanceof BusinessCreateMapActivity);
        ((EditText) map.findViewById(R.id.business_address_street)).setText(street);
        ((EditText) map.findViewById(R.id.business_address_city)).setText(city);
        ((EditText) map.findViewById(R.id.business_address_state)).setText(state);
        map.findViewById(R.id.buttonAddressDone).performClick();
        // The done button must finish the map screen at once; the short wait after it lets the
        // result reach the create form.
        assertTrue(map.isFinishing());
        Host.await(() -> false, 100);
    }

    /** The create form's category row opens the list of categories, where the person checks one. */
    private static void pickCategory(BusinessCreateActivity create, String category) {
        create.findViewById(R.id.businessCategoryButton).performClick();
        Activity categories = Host.launch(Host.nextActivity());
        assertTrue(categories instanceof BusinessCreateCategoriesActivity);
        ListView list = categories.findViewById(R.id.categoriesListView);
        // The categories load from the backend, so the list is polled for up to 5 seconds before
        // it is searched.
        assertTrue(Host.await(() -> list.getAdapter().getCount() > 0, 5000));
        // Every row equal to the wanted name is clicked; with no match nothing is checked, yet the
        // save below still runs.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (category.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        categories.findViewById(R.id.categoriesSaveButton).performClick();
        // Saving must finish the list screen synchronously; the short wait lets the chosen
        // category reach the create form.
        assertTrue(categories.isFinishing());
        Host.await(() -> false, 100);
    }

    /** The search list (SearchBusinessesListFragment) in PrimaryActivity: the drawer's search entry. */
    static PrimaryActivity openSearch() {
        PrimaryActivity primary = Host.launch(PrimaryActivity.class, new Intent());
        ((PrimaryFragment) primary.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer))
                .setFragmentFromPosition(PrimaryFragment.NAVDRAWER_ITEM_SEARCH);
        // The explore page that PrimaryActivity shows first has started requests of its own (its landing's
        // restaurant search), whose answers land on the search list too: let them land first.
        Host.await(() -> false, 1000);
        return primary;
    }

    static String tag() {
        // Base 36 keeps the tag short, e.g. a nanoTime of 1000000 gives "lfls".
        return Long.toString(System.nanoTime(), 36);
    }

    static String enc(String value) throws Exception {
        // UTF-8 form encoding turns spaces into "+" and accented letters into bytes, e.g.
        // "Ferretería" becomes "Ferreter%C3%ADa".
        return URLEncoder.encode(value, "UTF-8");
    }

    /** A POST to the backend stand-in (over HTTP, as the app reaches it). */
    static JSONObject api(String path, String form) throws Exception {
        // The path is appended to the app's API base string, so requests go to the same server the
        // app uses.
        HttpURLConnection connection = (HttpURLConnection)
                new URL(Host.app().getString(R.string.mi_api_url) + path).openConnection();
        // Writing a body turns the request into a POST, even when the form is empty and no bytes
        // are written.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // A non-2xx reply makes getInputStream throw, so a refused call fails the test instead of
        // returning JSON.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** A new account (users/new): its reply holds id and remember_token. */
    static JSONObject signUp(String tag) throws Exception {
        // The email is unique per tag, but the phone is only "555" plus the tag's length, e.g.
        // "55512" for a 12-character tag, so accounts may share it.
        return api("users/new", "name=" + enc("Prueba " + tag) + "&email=" + enc("p" + tag + "@example.com")
                + "&password=secreto123&phone_number=555" + tag.length());
    }

    /** The session that sign-in leaves in the preferences. */
    static void signIn(JSONObject user) throws Exception {
        // commit writes synchronously, so the id and token are stored before any activity launched
        // next reads them.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("id", user.getString("id"))
                .putString("remember_token", user.getString("remember_token"))
                .commit();
    }

    /** Lays a view out on a tall screen, so that its lists bind all their rows. */
    static <T extends View> T layoutTall(T view) {
        // An exact 1080 by 20000 spec forces a tall measure, so lists bind far more rows than a
        // real screen would.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 20000);
        return view;
    }

    /** The texts a view tree shows, one per line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden rows and panels
        // add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView too, so typed field contents count as shown text.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // Children are visited depth-first in child order, so texts come out in the order the tree
        // holds them.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
