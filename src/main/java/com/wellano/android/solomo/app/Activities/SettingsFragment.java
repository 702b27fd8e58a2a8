/*
 * Edits two values in the default shared preferences: a notification tone chosen in the system
 * ringtone picker, and vibration through a switch. The switch writes on every change. The tone is
 * written only when the picker returns OK, after which the label is refreshed. getStoredTone turns
 * the stored string into a Uri for three cases, and both the label and the picker's preselection
 * use it.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.wellano.android.solomo.app.R;

/**
 * Notification settings that ChatProviderService reads when it posts a chat notification:
 * "KEY_VIBRATE" (boolean, default off) and "KEY_TONE_URI" (the tone's URI; "" for silent, unset
 * for the device's default notification tone).
 */
public class SettingsFragment extends BaseFragment {
    public static final String KEY_VIBRATE = "KEY_VIBRATE";
    public static final String KEY_TONE_URI = "KEY_TONE_URI";

    /**
     * Lets onActivityResult tell the picker's result apart from others.
     */
    private static final int REQUEST_TONE = 1;

    private TextView mToneText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the Up arrow.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_title);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button toneButton = (Button) v.findViewById(R.id.settingsToneButton);
        toneButton.setText(R.string.settings_tone);
        toneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTone();
            }
        });
        mToneText = (TextView) v.findViewById(R.id.settingsToneText);
        // Fills the label from the stored value as soon as the view exists.
        showTone();

        Switch vibrateSwitch = (Switch) v.findViewById(R.id.settingsVibrateSwitch);
        vibrateSwitch.setText(R.string.settings_vibrate);
        vibrateSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(KEY_VIBRATE, false));
        vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once with an asynchronous apply; there is no separate
                // save step.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putBoolean(KEY_VIBRATE, isChecked).apply();
            }
        });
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

    /**
     * Unset returns the device's default notification URI, "" returns null for silent, and
     * anything else is parsed. With nothing stored, the picker opens with Default preselected.
     */
    private Uri getStoredTone() {
        String stored = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(KEY_TONE_URI, null);
        if (stored == null) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return stored.isEmpty() ? null : Uri.parse(stored);
    }

    private void showTone() {
        Uri tone = getStoredTone();
        String name = null;
        if (tone == null) {
            name = getString(R.string.settings_tone_silent);
        } else {
            // Looking up a URI that no longer resolves can fail; the exception is logged and the
            // label falls back below.
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), tone);
                if (ringtone != null) {
                    name = ringtone.getTitle(getActivity());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Covers a missing ringtone, a null title or a failed lookup by showing the URI text
            // itself.
            if (name == null) {
                name = tone.toString();
            }
        }
        mToneText.setText(name);
    }

    private void pickTone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_tone));
        // With silent and default offered, the picker can return null (silent) or the default
        // tone's URI.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, getStoredTone());
        try {
            startActivityForResult(intent, REQUEST_TONE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.settings_tone_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling leaves the stored tone unchanged.
        if (requestCode == REQUEST_TONE && resultCode == Activity.RESULT_OK && data != null) {
            Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putString(KEY_TONE_URI, picked != null ? picked.toString() : "")
                    .apply();
            showTone();
        }
    }
}
