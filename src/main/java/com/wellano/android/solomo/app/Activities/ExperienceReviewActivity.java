package com.wellano.android.solomo.app.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventReviewCreateFinished;
import com.wellano.android.solomo.app.R;

/**
 * Writes a review of one experience in two steps: ExperienceReviewLikeFragment asks like or
 * dislike, then ExperienceReviewFragment asks for the text, which is posted as a review of type
 * "Experience" with the like value "1" or "0".
 */
public class ExperienceReviewActivity extends SingleFragmentActivity {

    public static final String EXTRA_EXPERIENCE = "experienceId";
    public static final String EXTRA_EXPERIENCE_NAME = "experienceName";

    private String mExperienceId;
    private String mExperienceName;
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so the choice survives recreation
     * during the text step.
     */
    private boolean mLiked;
    private ProgressDialog mLoadingDialog;

    /**
     * Success closes the screen with RESULT_OK; on failure the text stays for another try.
     */
    public void onEventMainThread(EventReviewCreateFinished event) {
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        if (event.mFlagOK) {
            Toast.makeText(this, "Gracias por tu opinión", Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            // The service's message is shown as given, and the text stays for another try.
            new AlertDialog.Builder(this, R.style.MiDialog)
                    .setMessage(event.mMessage)
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        }
    }

    @Override
    protected Fragment createFragment() {
        return ExperienceReviewLikeFragment.newInstance(mExperienceName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which calls createFragment with the name.
        Intent intent = getIntent();
        mExperienceId = intent.getStringExtra(EXTRA_EXPERIENCE);
        mExperienceName = intent.getStringExtra(EXTRA_EXPERIENCE_NAME);
        if (savedInstanceState != null) {
            mLiked = savedInstanceState.getBoolean("liked");
        }

        super.onCreate(savedInstanceState);

        mLoadingDialog = new ProgressDialog(this, R.style.MiDialog);
        mLoadingDialog.setMessage("Enviando tu opinión");
        mLoadingDialog.setCancelable(false);

        // Without an experience id there is nothing to review. The screen closes after the setup
        // above.
        if (mExperienceId == null) {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("liked", mLiked);
    }

    /**
     * Called by ExperienceReviewLikeFragment; moves on to the text step, whose title depends on
     * the choice. Back returns to the choice.
     */
    public void setLike(boolean liked) {
        mLiked = liked;

        ExperienceReviewFragment fragment = new ExperienceReviewFragment();
        // addToBackStack lets Back return to the like step.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment)
                .addToBackStack(null)
                .commit();
        // The title is set on the fragment's views, so the transaction runs now.
        getSupportFragmentManager().executePendingTransactions();
        fragment.setLiked(liked);
    }

    /**
     * Called by ExperienceReviewFragment with the review text.
     */
    public void setReview(String review) {
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getString("id", null);

        // Checked only at send time, so a signed-out user goes through both steps before being
        // asked to sign in.
        if (sessionToken == null || userId == null) {
            showLoginDialog();
        } else if (review == null || review.trim().isEmpty()) {
            Toast.makeText(this, "Escribe tu opinión", Toast.LENGTH_SHORT).show();
        } else {
            // The dialog cannot be cancelled. It stays up until EventReviewCreateFinished arrives.
            mLoadingDialog.show();
            BusinessIntentService.startActionReviewCreate(this, userId, sessionToken, mExperienceId,
                    "Experience", review.trim(), mLiked ? "1" : "0");
        }
    }
}
