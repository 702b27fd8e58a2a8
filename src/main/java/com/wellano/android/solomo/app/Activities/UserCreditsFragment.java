/*
 * Registers with EventBus in onCreate and, when a user id and a session token are stored, requests
 * the balance there, before any view exists. The reply arrives as
 * EventUserCreditsRetrievedFinished. The reply and onCreateView can come in either order, so
 * mCredits and mRequested carry the state between them, and showCredits draws whatever is known
 * once the views exist. The fragment unregisters in onDestroy.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellano.android.solomo.app.Events.EventUserCreditsRetrievedFinished;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

/**
 * Shows the signed-in user's credit balance, which can pay a whole booking.
 */
public class UserCreditsFragment extends BaseFragment {

    /**
     * Null until onCreateView runs; showCredits uses it to tell whether the views exist yet.
     */
    private TextView mCreditsText;
    private TextView mCreditsInfoText;
    private ProgressBar mProgress;
    /**
     * Boxed, so null means no balance has been received; it is set only from a successful reply.
     */
    private Double mCredits;
    /**
     * True once the request has been sent, so that onCreateView shows the spinner rather than the
     * signed-out text.
     */
    private boolean mRequested;

    public UserCreditsFragment() {
    }

    public void onEventMainThread(EventUserCreditsRetrievedFinished event) {
        // A failed reply keeps any earlier balance, but the error text is still shown, because
        // showCredits checks the flag.
        if (event.mFlagOK) {
            mCredits = event.total;
        }
        showCredits(event.mFlagOK);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered before the request is sent, so a fast reply is not missed. It stays
        // registered until onDestroy, across any recreation of the view.
        EventBus.getDefault().register(this);

        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString("remember_token", null);
        // Prefers "last_login_user_id" and falls back to "id".
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString("last_login_user_id", null);
        if (userId == null) {
            userId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getString("id", null);
        }

        if (userId != null && sessionToken != null) {
            mRequested = true;
            UserAccountService.startActionGetUserCredits(getActivity().getApplicationContext(), userId, sessionToken);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_credits_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Mis créditos");

        mCreditsText = (TextView) v.findViewById(R.id.text_balance);
        mCreditsInfoText = (TextView) v.findViewById(R.id.text_credits_info);
        mProgress = (ProgressBar) v.findViewById(R.id.progress_credits);

        mCreditsInfoText.setText("Tus créditos pueden pagar una reservación completa.");

        // Covers a reply that arrived before the view was created, and a view created again after
        // the reply.
        if (mCredits != null) {
            showCredits(true);
        } else if (mRequested) {
            mProgress.setVisibility(View.VISIBLE);
        } else {
            // Signed out: there is no balance to ask for.
            mProgress.setVisibility(View.GONE);
            mCreditsText.setText("Inicia sesión para ver tus créditos.");
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showCredits(boolean flagOK) {
        // A reply that arrives before onCreateView only stores mCredits; the views pick it up when
        // onCreateView runs.
        if (mCreditsText == null) {
            return;
        }
        mProgress.setVisibility(View.GONE);
        if (flagOK && mCredits != null) {
            // The balance is formatted as a float through R.string.text_credits.
            mCreditsText.setText(getString(R.string.text_credits, mCredits.floatValue()));
        } else {
            mCreditsText.setText("No pudimos obtener tus créditos, intenta de nuevo más tarde.");
        }
    }
}
