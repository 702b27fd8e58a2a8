/*
 * Drives three content screens under Robolectric against the backend that Host starts: translating
 * text, a business's blog post through to its web page, and a product opened from a link through
 * to a review. The class has no setup method, so each test calls Host.prepare and
 * Host.startBackend itself. Each test then launches a screen, waits with Host.await for
 * asynchronous answers, and follows each tap into the next screen through Host.nextActivity or a
 * returned result. pickLanguage walks the full round trip to the language list and back. Every
 * test ends by checking that Host recorded no crashes.
 */
package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.BlogDetailActivity;
import com.wellano.android.solomo.app.Activities.BusinessDetailActivity;
import com.wellano.android.solomo.app.Activities.ProductDetailActivity;
import com.wellano.android.solomo.app.Activities.ReverseTranslateActivity;
import com.wellano.android.solomo.app.Activities.ReviewActivity;
import com.wellano.android.solomo.app.Activities.SimpleWebActivity;
import com.wellano.android.solomo.app.Activities.TranslateLanguageListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Translate text; blog post, product detail, web page screen. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /** Picks a language by name on the language list that the button opens; back on the screen. */
    private static void pickLanguage(ActivityController<ReverseTranslateActivity> shown, int buttonId, String language) {
        ReverseTranslateActivity screen = shown.get();
        screen.findViewById(buttonId).performClick();
        // The translate screen is paused and stopped before the picker launches, as Android does
        // when another activity covers it. The matching restart, start and resume at the end let
        // the screen's lifecycle code run again after the choice.
        shown.pause().stop();
        // The button click started the picker for a result. The recorded request supplies both the
        // intent used to launch the picker and the intent later answered with RESULT_OK.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        TranslateLanguageListActivity picker = (TranslateLanguageListActivity) Host.launch(request.intent);
        ListView list = picker.findViewById(android.R.id.list);
        // Scans every row for an exact match on the item's value. When a name appears twice, the
        // later row overwrites the earlier, so the last match is clicked.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (language.equals(list.getItemAtPosition(i))) {
                position = i;
            }
        }
        // performItemClick with a null view still calls the list's item listener with this
        // position and id. The picker must finish on that click, which the next line asserts.
        list.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        // Hands RESULT_OK with a null data Intent back to the translate screen under the original
        // request, as if the picker had just returned.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        shown.restart().start().resume();
    }

    @Test
    public void translateATextAfterChoosingTheLanguages() {
        Host.prepare();
        Host.startBackend();
        ActivityController<ReverseTranslateActivity> shown = Robolectric.buildActivity(ReverseTranslateActivity.class,
                new Intent(Host.app(), ReverseTranslateActivity.class)
                        .putExtra(ReverseTranslateActivity.INPUT_KEY, "Hola amigo, buenos días")).setup();
        ReverseTranslateActivity screen = shown.get();
        Button from = screen.findViewById(R.id.setSourceLanguage);
        Button to = screen.findViewById(R.id.setTargetLanguage);
        TextView result = screen.findViewById(R.id.targetText);
        // Before any pick, the source button reads Inglés and the target reads Español. Picking
        // Español as the source makes the two equal, and the translate tap then only shows the
        // must-be-different toast.
        assertEquals("Inglés", from.getText().toString());
        assertEquals("Español", to.getText().toString());

        pickLanguage(shown, R.id.setSourceLanguage, "Español");
        assertEquals("Español", from.getText().toString());
        screen.findViewById(R.id.translateInput).performClick();
        assertEquals(Host.app().getString(R.string.source_and_destination_languages_must_be_different),
                ShadowToast.getTextOfLatestToast());

        // Picking Inglés as the target reverses the starting pair, so the translation runs. Its
        // result text is awaited for up to 10 seconds, and then the done toast is checked.
        pickLanguage(shown, R.id.setTargetLanguage, "Inglés");
        assertEquals("Inglés", to.getText().toString());
        screen.findViewById(R.id.translateInput).performClick();
        assertTrue(Host.await(() -> "Hello friend, good morning".equals(result.getText().toString()), 10000));
        assertEquals(Host.app().getString(R.string.translation_done), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.sCrashes.isEmpty());
    }

    @Test
    public void readABusinessBlogPostAndOpenItsPage() {
        Host.prepare();
        Host.startBackend();
        // The business is opened only by its BUSINESS_ID extra. Its name appears after the backend
        // answers, hence the await on the name view.
        BusinessDetailActivity business = Host.launch(BusinessDetailActivity.class,
                new Intent(Host.app(), BusinessDetailActivity.class)
                        .putExtra("com.wellano.android.solomo.BUSINESS_ID", "5001"));
        TextView name = business.findViewById(R.id.business_detail_nameTextView);
        assertTrue(Host.await(() -> "Taquería El Fogón".equals(name.getText().toString()), 10000));

        business.findViewById(R.id.buttonShowBlogs).performClick();
        ListView feed = business.findViewById(android.R.id.list);
        // Waits until the blog list holds exactly one feed item, and that item's type is 7.
        assertTrue(Host.await(() -> ReviewsTest.feedItems(feed).size() == 1
                && ReviewsTest.feedItems(feed).get(0).getType() == 7, 10000));
        // A ListView counts header rows first in its adapter positions, so the first item sits at
        // the header count. The row view passed to the click is built straight from the adapter.
        int position = feed.getHeaderViewsCount();
        feed.performItemClick(feed.getAdapter().getView(position, null, feed), position, position);

        BlogDetailActivity blog = (BlogDetailActivity) Host.launch(Host.nextActivity());
        assertEquals("Nuestra salsa verde", ((TextView) blog.findViewById(R.id.blogTitleTextView)).getText().toString());
        assertTrue(((TextView) blog.findViewById(R.id.blogContentTextView)).getText().toString().startsWith("Cada mañana"));
        View link = blog.findViewById(R.id.blogUrl);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();

        SimpleWebActivity page = (SimpleWebActivity) Host.launch(Host.nextActivity());
        WebView web = page.findViewById(R.id.webView);
        // The web screen is checked through the WebView shadow's last loaded URL, since
        // Robolectric renders no page. The action bar title is checked as well.
        assertEquals("https://blog.sample-site.example/salsa-verde/", shadowOf(web).getLastLoadedUrl());
        assertEquals("website", page.getSupportActionBar().getTitle());
        assertTrue(Host.sCrashes.isEmpty());
    }

    @Test
    public void aProductLinkShowsTheProductWhichCanBeReviewed() throws Exception {
        Host.prepare();
        Host.startBackend();
        UserContentBackend.signUp("Pedro Producto");
        // The product screen is started by an ACTION_VIEW intent carrying a link URI rather than
        // an id extra. The loaded product 7302 therefore comes from the URI.
        ProductDetailActivity product = Host.launch(ProductDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/products/7302"))
                        .setClass(Host.app(), ProductDetailActivity.class));
        TextView name = product.findViewById(R.id.productName);
        assertTrue(Host.await(() -> "Café de olla".equals(name.getText().toString()), 10000));
        assertEquals("45", ((TextView) product.findViewById(R.id.productPrice)).getText().toString());
        assertEquals("Café La Selva", ((TextView) product.findViewById(R.id.productVenue)).getText().toString());

        product.findViewById(R.id.reviewProductButton).performClick();
        ReviewActivity review = (ReviewActivity) Host.launch(Host.nextActivity());
        assertEquals("Café de olla", ((TextView) review.findViewById(R.id.textViewReviewBusinessName)).getText().toString());
        ((RatingBar) review.findViewById(R.id.ratingBarReview)).setRating(5);
        ((EditText) review.findViewById(R.id.editTextReview)).setText("Dulce y caliente");
        // The review is submitted through the options menu item, and the screen finishing marks
        // that the submission completed.
        shadowOf(review).clickMenuItem(R.id.action_add_review);
        assertTrue(Host.await(review::isFinishing, 10000));
        // The product is read back from the backend, so the check sees the rating the review
        // created: one rating of 5 gives a count of "1" and an average of 5.0.
        JSONObject stored = UserContentBackend.json("GET", "product/getbyid", "id", "7302").getJSONObject("product");
        assertEquals("1", stored.getString("rating_count"));
        assertEquals(5.0, stored.getDouble("rating_average"), 0.01);

        // Tapping the venue only records an intent here. Its BUSINESS_ID extra must name the
        // product's venue, 5002.
        product.findViewById(R.id.productVenue).performClick();
        Intent venue = Host.nextActivity();
        assertEquals(BusinessDetailActivity.class.getName(), venue.getComponent().getClassName());
        assertEquals("5002", venue.getStringExtra("com.wellano.android.solomo.BUSINESS_ID"));
        assertTrue(Host.sCrashes.isEmpty());
    }
}
