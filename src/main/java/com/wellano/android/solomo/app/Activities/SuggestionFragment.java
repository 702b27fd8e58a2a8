/*
 * onCreate reads the business id and name from the arguments. onCreateView builds the toolbar, the
 * header and the text box, and the send button calls sendSuggestion. sendSuggestion rejects blank
 * text with a centered toast and shows the login dialog when no user id or token is stored.
 * Otherwise it starts the request, confirms with a toast and closes the activity with RESULT_OK
 * without waiting for a reply.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;
import com.wellano.android.solomo.app.UserAccountService;

/**
 * The form of SuggestionActivity: the user describes what is wrong or missing in a business's
 * information. The backend has no call of its own for this, so the text goes through the account
 * analytics call (mi_analytics/register) as event ANALYTIC_BUSINESS_SUGGESTION, with the business
 * id in field1 and the text in field2. Sending needs a signed-in user.
 */
public class SuggestionFragment extends BaseFragment {

    /**
     * Fixed event name under which every suggestion is sent; the business id and the text travel
     * as the two fields after it.
     */
    private static final String ANALYTIC_BUSINESS_SUGGESTION = "MA_ANDROID_BUSINESS_SUGGESTION";

    /**
     * May be null when the starting intent lacked the extra; it is then passed on to the service
     * as is.
     */
    private String mBizId;
    private String mBizName;
    private EditText mSuggestionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the toolbar's up button.
        setHasOptionsMenu(true);
        // SuggestionActivity.createFragment always sets these arguments; here they are read
        // without a null check.
        mBizId = getArguments().getString(BusinessDetailEnhanceFragment.EXTRA_BUSINESS_ID);
        mBizName = getArguments().getString(BusinessDetailEnhanceFragment.EXTRA_BUSINESS_NAME);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.suggestion_fragment, container, false);

        // The fragment's own toolbar becomes the activity's action bar, which supplies the up
        // arrow handled in onOptionsItemSelected.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.suggestion_title);

        TextView header = (TextView) v.findViewById(R.id.suggestionBusinessTextView);
        // A missing name is formatted as an empty string, not as "null".
        header.setText(getString(R.string.suggestion_header_format, mBizName != null ? mBizName : ""));

        mSuggestionText = (EditText) v.findViewById(R.id.suggestionEditText);
        mSuggestionText.setHint(R.string.suggestion_hint);
        mSuggestionText.setMinLines(3);

        Button send = (Button) v.findViewById(R.id.suggestionSendButton);
        send.setText(R.string.suggestion_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSuggestion();
            }
        });
        return v;
    }

    private void sendSuggestion() {
        // Trimmed, so text made only of spaces counts as empty.
        String text = mSuggestionText.getText().toString().trim();
        if (text.length() == 0) {
            Toast toast = Toast.makeText(getActivity(), getString(R.string.suggestion_required), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        // The user id is read from the "id" key only.
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);
        String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("remember_token", null);
        // If either value is missing there is no session: nothing is sent, and the typed text
        // stays in the box.
        if (userId == null || token == null) {
            ((SingleFragmentActivity) getActivity()).showLoginDialog();
            return;
        }
        SfxHelper.playButtonClick();
        UserAccountService.startActionAnalytics(getActivity().getApplicationContext(),
                userId, token, ANALYTIC_BUSINESS_SUGGESTION, mBizId, text);
        // The confirmation and RESULT_OK come right after the request is started; no reply is
        // awaited.
        Toast.makeText(getActivity(), getString(R.string.suggestion_sent), Toast.LENGTH_LONG).show();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity without setting a result, so the caller sees
            // RESULT_CANCELED.
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
