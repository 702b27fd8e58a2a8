/*
 * Robolectric tests that drive the experience screens against a local backend, which each test
 * starts only after Host.prepare. Each test seeds data with BackendCalls, opens screens either
 * from the intent the last tap produced (Host.nextActivity) or from one it builds, and polls with
 * Host.await for up to ten seconds until loaded text shows. Screen reads the visible rows.
 * storedReview checks what the backend kept. Every test ends by asserting that Host.sCrashes
 * stayed empty.
 */
package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.ExperienceDetailActivity;
import com.wellano.android.solomo.app.Activities.ExperienceListFragment;
import com.wellano.android.solomo.app.Activities.ExperienceReviewActivity;
import com.wellano.android.solomo.app.Activities.ExperienceReviewListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;

/** Experiences: list, detail (photos, blog, like), reviews, write a review. */
@RunWith(RobolectricTestRunner.class)
public class ExperiencesTest {

    /**
     * The test finds the list row by this exact text and also expects it as the detail screen's
     * title.
     */
    private static final String TACOS = "Tour de tacos en Coyoacán";

    @Test
    public void listOpensTheDetailWithPhotosBlogReviewsAndLike() throws Exception {
        Host.prepare();
        Host.startBackend();
        // another person reviewed the tour; it is the newest of its reviews
        BackendCalls.signUpNewUser();
        // The random suffix makes this text unlike any other review, so the exact-text lookups and
        // storedReview match only the review posted here.
        String text = "Reseña " + UUID.randomUUID();
        BackendCalls.callAsUser("POST", "reviews", "review[reviewable_id]", "7201",
                "review[reviewable_type]", "Experience", "review[review]", text);
        // The second account is the viewer that likes the review below, so it is not the review's
        // author.
        BackendCalls.signUpNewUser();

        AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ExperienceListFragment fragment = new ExperienceListFragment();
        // commitNow attaches the fragment at once, so getView on the next line is not null.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // until the answer arrives, the list shows one row that only says it is loading
        assertEquals(Collections.singletonList(home.getString(R.string.loading_row)), Screen.texts(Screen.row(list, 0)));
        // the seeded tour, class and boat ride, once loaded
        Screen.RowsTold told = new Screen.RowsTold(list.getAdapter());
        // RowsTold is registered before the data arrives. Its check() throws as soon as the
        // adapter's change notices disagree with its item count, so a bad notice fails the test
        // instead of letting the wait run out.
        assertTrue(Host.await(() -> told.check() && list.getAdapter().getItemCount() >= 3, 10000));
        assertTrue(Screen.rowTexts(list).toString().contains("Paseo en trajinera por Xochimilco"));
        // The loop keeps the last row showing TACOS. If no row shows it, tacosRow stays null and
        // the click below throws.
        View tacosRow = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (Screen.withText(Screen.row(list, i), TACOS) != null) {
                tacosRow = Screen.row(list, i);
            }
        }
        // seen once and left (Back): the closed screen must take none of the next one's events
        tacosRow.performClick();
        // An ActivityController is used here so the test can pause, stop and destroy this first
        // detail screen itself, once its price has loaded.
        ActivityController<ExperienceDetailActivity> seen =
                Robolectric.buildActivity(ExperienceDetailActivity.class, Host.nextActivity()).setup();
        TextView seenPrice = seen.get().findViewById(R.id.experiencePriceTextView);
        assertTrue(Host.await(() -> seenPrice.getText().length() > 0, 10000));
        seen.pause().stop().destroy();
        // The second tap on the same row produces the intent for the detail screen that the rest
        // of the test checks.
        tacosRow.performClick();

        ExperienceDetailActivity detail = (ExperienceDetailActivity) Host.launch(Host.nextActivity());
        TextView price = detail.findViewById(R.id.experiencePriceTextView);
        assertTrue(Host.await(() -> price.getText().length() > 0, 10000));
        assertEquals(TACOS, ((TextView) detail.findViewById(R.id.experienceNameTextView)).getText().toString());
        // The price shows with a dollar sign and two decimals.
        assertEquals("$650.00", price.getText().toString());
        // the cover and the other two photos
        assertEquals(3, ((ViewPager) detail.findViewById(R.id.pager)).getAdapter().getCount());
        RecyclerView rows = detail.findViewById(R.id.list);
        // Row 8 must hold this blog title once the detail has loaded. The review rows begin at row
        // 9.
        assertTrue(Host.await(() -> Screen.withText(Screen.row(rows, 8), "Cuatro taquerías en una tarde") != null, 10000));

        // Row 9 shows the newest review, which is the one posted at the start.
        View reviewRow = Screen.row(rows, 9);
        assertNotNull(Screen.withText(reviewRow, text));
        TextView likes = reviewRow.findViewById(R.id.text_likes);
        assertEquals("0", likes.getText().toString());
        reviewRow.findViewById(R.id.button_like).performClick();
        // The row is fetched again on each poll, because the list may rebind row 9 to a new view
        // after the like.
        assertTrue(Host.await(() -> "1".equals(((TextView) Screen.row(rows, 9).findViewById(R.id.text_likes)).getText().toString()), 10000));
        // The like must also reach the backend, so the stored review counts exactly one.
        assertEquals(1, storedReview("7201", text).getInt("likes_count"));

        // The review row also carries the "Ver …" link, and tapping it must open the full review
        // list.
        TextView seeAll = Screen.row(rows, 9).findViewById(R.id.title_experiencia);
        assertTrue(seeAll.getText().toString().startsWith("Ver "));
        seeAll.performClick();
        Intent reviews = Host.nextActivity();
        assertNotNull(reviews);
        ExperienceReviewListActivity reviewList = (ExperienceReviewListActivity) Host.launch(reviews);
        RecyclerView reviewRows = reviewList.findViewById(R.id.list);
        assertTrue(Host.await(() -> Screen.rowTexts(reviewRows).toString().contains(text), 10000));
        assertTrue(Screen.rowTexts(reviewRows).toString().contains("Muy divertido, terminé lleno y feliz."));
        assertTrue(Host.sCrashes.isEmpty());
    }

    @Test
    public void writingAReviewSendsTheLikeAndTheText() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signUpNewUser();
        // as the booking history's "Calificar experiencia" opens it
        Intent intent = new Intent(Host.app(), ExperienceReviewActivity.class)
                .putExtra(ExperienceReviewActivity.EXTRA_EXPERIENCE, "7202")
                .putExtra(ExperienceReviewActivity.EXTRA_EXPERIENCE_NAME, "Clase de cocina oaxaqueña");
        ExperienceReviewActivity screen = (ExperienceReviewActivity) Host.launch(intent);
        // The prompt ends with the experience name followed by "?".
        assertNotNull(Screen.withText(screen.getWindow().getDecorView(), "Clase de cocina oaxaqueña?"));

        // Tapping like moves the screen on to the question about what the user liked most.
        screen.findViewById(R.id.button_like).performClick();
        assertNotNull(Screen.withText(screen.getWindow().getDecorView(), "¿Qué fué lo que mas te gustó?"));
        // Continuing with an empty review only shows a toast, and the screen stays open.
        screen.findViewById(R.id.button_continue).performClick();
        assertEquals("Escribe tu opinión", ShadowToast.getTextOfLatestToast());

        String text = "El mole quedó increíble " + UUID.randomUUID();
        ((EditText) screen.findViewById(R.id.edit_review)).setText(text);
        screen.findViewById(R.id.button_continue).performClick();
        // After the text is sent, the screen finishes with RESULT_OK.
        assertTrue(Host.await(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        JSONObject mine = storedReview("7202", text);
        // The stored review's poster must be the account signed up in this test.
        assertEquals(BackendCalls.userId(), String.valueOf(mine.getJSONObject("poster").getLong("id")));
        // A like count above zero shows that the like was sent together with the text.
        assertTrue(BackendCalls.call("GET", "experiences/7202").getInt("likes") > 0);
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Reviews come in pages of ten, each fetched as the one before it arrives, and each shown once. */
    @Test
    public void reviewPagesShowEachReviewOnce() throws Exception {
        Host.prepare();
        Host.startBackend();
        BackendCalls.signUpNewUser();
        // Twelve reviews are more than one page of ten, so the list has to fetch a second page.
        for (int i = 0; i < 12; i++) {
            BackendCalls.callAsUser("POST", "reviews", "review[reviewable_id]", "7203",
                    "review[reviewable_type]", "Experience", "review[review]", "Reseña número " + i);
        }
        // The expected row count comes from the backend rather than the number 12, since the
        // experience may already hold reviews.
        int total = BackendCalls.call("GET", "reviews", "reviewable_id", "7203",
                "reviewable_type", "Experience").getInt("count");
        ExperienceReviewListActivity screen = (ExperienceReviewListActivity) Host.launch(new Intent(Host.app(),
                ExperienceReviewListActivity.class).putExtra(ExperienceReviewListActivity.EXTRA_EXPERIENCE, "7203"));
        RecyclerView rows = screen.findViewById(R.id.list);
        Screen.RowsTold told = new Screen.RowsTold(rows.getAdapter());
        // The wait ends only when the row count matches the backend's total and no loading row is
        // left, meaning every page has arrived.
        assertTrue(Host.await(() -> told.check() && rows.getAdapter().getItemCount() == total
                && !Screen.rowTexts(rows).contains(screen.getString(R.string.loading_row)), 10000));
        String shown = Screen.rowTexts(rows).toString();
        for (int i = 0; i < 12; i++) {
            // The trailing space stops "Reseña número 1" from matching inside 10 or 11, as long as
            // another text follows the review in its row after " | ". Equal first and last
            // positions mean the review appears exactly once.
            int at = shown.indexOf("Reseña número " + i + " ");
            assertTrue(shown, at >= 0 && at == shown.lastIndexOf("Reseña número " + i + " "));
        }
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** The experience's review with the given text, as the backend holds it (newest first). */
    private static JSONObject storedReview(String experienceId, String text) throws Exception {
        // Fetches the experience's reviews from the backend and returns the first one whose text
        // matches exactly. It throws AssertionError when none matches.
        JSONArray stored = BackendCalls.call("GET", "reviews", "reviewable_id", experienceId,
                "reviewable_type", "Experience").getJSONArray("collection");
        for (int i = 0; i < stored.length(); i++) {
            if (text.equals(stored.getJSONObject(i).getString("review"))) {
                return stored.getJSONObject(i);
            }
        }
        throw new AssertionError("no review " + text);
    }
}
