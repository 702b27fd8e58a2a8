/*
 * Runs the review flow under Robolectric against a backend started for each test. A signed-up user
 * opens a business screen, taps into the review screen, and submits stars and text. The test then
 * reads the stored rating back through the backend's API. The first test finds that rating in the
 * business's feed, opens its detail and likes it. The second reviews two businesses and checks
 * that reopening the first shows the user's own review for editing. The shared steps live in
 * openReview and submit, which open the review screen from a business and then fill and send it.
 */
package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.BusinessDetailActivity;
import com.wellano.android.solomo.app.Activities.ReviewActivity;
import com.wellano.android.solomo.app.Activities.ReviewDetailActivity;
import com.wellano.android.solomo.app.Models.ModelActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Write a business or product review; review detail and like. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsTest {

    @Test
    public void reviewABusinessThenOpenAndLikeTheReview() throws Exception {
        Host.prepare();
        Host.startBackend();
        // The name signed up here is what the review detail must show as the reviewer later on.
        UserContentBackend.signUp("Rita Resenas");
        // The nanoTime suffix makes the text unique per run, so the lookup in the ratings below
        // can match only this review and not one left from an earlier run.
        String text = "Buen cafe " + System.nanoTime();

        BusinessDetailActivity detail = Host.launch(BusinessDetailActivity.class,
                new Intent(Host.app(), BusinessDetailActivity.class)
                        .putExtra("com.wellano.android.solomo.BUSINESS_ID", "5002"));
        TextView name = detail.findViewById(R.id.business_detail_nameTextView);
        // The review entry is tapped only after the business has loaded, which shows as the
        // expected name in the header.
        assertTrue(Host.await(() -> "Café La Selva".equals(name.getText().toString()), 10000));

        detail.findViewById(R.id.reviewLy).performClick();
        // nextActivity yields the intent the tap started, and launching it gives the review screen
        // that submit fills with 4 stars.
        submit((ReviewActivity) Host.launch(Host.nextActivity()), 4, text);

        // The rating is read back from the server with this user's token rather than from the
        // screen, so the check proves the review was stored.
        JSONObject business = UserContentBackend.json("GET", "business/showdetail/5002", "token", UserContentBackend.token())
                .getJSONObject("business");
        JSONArray ratings = business.getJSONArray("ratings");
        JSONObject mine = null;
        // If several ratings carried the same text, the last one would win; the unique text keeps
        // it to one.
        for (int i = 0; i < ratings.length(); i++) {
            if (text.equals(ratings.getJSONObject(i).optString("review_text"))) {
                mine = ratings.getJSONObject(i);
            }
        }
        assertNotNull(business.toString(), mine);
        assertEquals(4, mine.getInt("score"));

        // back on the business, the feed shows the review; opening it shows its detail, where it is liked
        ListView feed = detail.findViewById(android.R.id.list);
        String ratingId = mine.getString("id");
        // A one-element array lets the lambda below hand the found position out, since a lambda
        // cannot assign a local; -1 means not yet found.
        int[] position = {-1};
        assertTrue(Host.await(() -> {
            List<ModelActivity> items = feedItems(feed);
            for (int i = 0; i < items.size(); i++) {
                // Only feed items of type 5 whose id equals the stored rating's id are taken as
                // the review's row.
                if (items.get(i).getType() == 5 && ratingId.equals(items.get(i).getId())) {
                    // feedItems indexes the wrapped adapter, while the ListView counts header rows
                    // too. For example, with one header and the review at item 2, the click
                    // position is 3.
                    position[0] = feed.getHeaderViewsCount() + i;
                    return true;
                }
            }
            return false;
        }, 10000));
        // The row's view is built from the adapter at the same position, so the click reaches the
        // list's item listener as a real tap would.
        feed.performItemClick(feed.getAdapter().getView(position[0], null, feed), position[0], position[0]);
        ReviewDetailActivity reviewDetail = (ReviewDetailActivity) Host.launch(Host.nextActivity());
        TextView reviewText = reviewDetail.findViewById(R.id.reviewTextTextView);
        TextView likes = reviewDetail.findViewById(R.id.like_count);
        assertTrue(Host.await(() -> text.equals(reviewText.getText().toString()), 10000));
        assertEquals("Rita Resenas", ((TextView) reviewDetail.findViewById(R.id.reviewerNameTextView)).getText().toString());
        // five stars wide, and the like button says what it does
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, reviewDetail.findViewById(R.id.starRatingBar).getLayoutParams().width);
        assertEquals(reviewDetail.getString(R.string.like_button), ((TextView) reviewDetail.findViewById(R.id.action_like)).getText().toString());
        // The new review starts with no likes, so a single tap must move the count from 0 to 1.
        assertEquals("0", likes.getText().toString());
        reviewDetail.findViewById(R.id.action_like).performClick();
        assertTrue(Host.await(() -> "1".equals(likes.getText().toString()), 10000));
        // Host.sCrashes is checked last so that failures raised during any of the steps above also
        // fail the test.
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** The items of a business's feed (an empty feed shows one message row, which has no item). */
    static List<ModelActivity> feedItems(ListView feed) {
        List<ModelActivity> items = new ArrayList<>();
        // Without the header wrapper, the feed has not been filled yet and the result stays empty,
        // so the caller's wait simply polls again.
        if (feed.getAdapter() instanceof HeaderViewListAdapter) {
            ArrayAdapter<?> adapter = (ArrayAdapter<?>) ((HeaderViewListAdapter) feed.getAdapter()).getWrappedAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                try {
                    // getCount includes a row that getItem cannot serve; catching the exception
                    // skips it, so an empty feed gives an empty list instead of a failure.
                    items.add((ModelActivity) adapter.getItem(i));
                } catch (IndexOutOfBoundsException messageRow) {
                    // the empty feed's message row
                }
            }
        }
        return items;
    }

    /** From the business's detail screen, the review screen. */
    private static ReviewActivity openReview(String businessId) {
        BusinessDetailActivity detail = Host.launch(BusinessDetailActivity.class,
                new Intent(Host.app(), BusinessDetailActivity.class)
                        .putExtra("com.wellano.android.solomo.BUSINESS_ID", businessId));
        TextView name = detail.findViewById(R.id.business_detail_nameTextView);
        // Any non-empty name is enough here, so the helper works for every business id and not
        // only one whose name is known.
        assertTrue(Host.await(() -> name.getText().length() > 0, 10000));
        detail.findViewById(R.id.reviewLy).performClick();
        return (ReviewActivity) Host.launch(Host.nextActivity());
    }

    private static void submit(ReviewActivity review, int stars, String text) {
        ((RatingBar) review.findViewById(R.id.ratingBarReview)).setRating(stars);
        ((EditText) review.findViewById(R.id.editTextReview)).setText(text);
        // The review is sent through the options menu item, just as a tap on the toolbar action
        // would send it.
        shadowOf(review).clickMenuItem(R.id.action_add_review);
        // The review screen finishing is the sign that the send completed, so the caller can rely
        // on the review being stored afterwards.
        assertTrue(Host.await(review::isFinishing, 10000));
    }

    @Test
    public void reopeningTheReviewOfABusinessShowsYourOwnReviewToEdit() throws Exception {
        Host.prepare();
        Host.startBackend();
        UserContentBackend.signUp("Ines Indecisa");
        String first = "Mezcal suave " + System.nanoTime();
        submit(openReview("5004"), 4, first);
        // A second business is reviewed after the first, so reopening 5004 must load that
        // business's own review and not the user's most recent one.
        submit(openReview("5005"), 2, "Cuartos chicos " + System.nanoTime());

        ReviewActivity again = openReview("5004");
        assertEquals(first, ((EditText) again.findViewById(R.id.editTextReview)).getText().toString());
        // The stars are compared as floats with a 0.01 tolerance, since RatingBar reports its
        // rating as a float.
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.ratingBarReview)).getRating(), 0.01f);
        assertTrue(Host.sCrashes.isEmpty());
    }
}
