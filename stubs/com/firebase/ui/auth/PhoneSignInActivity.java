// Stand-in for FirebaseUI's phone sign-in screens (not served here): the person types a phone
// number (nothing is pre-filled) and confirms. The result is RESULT_OK with the IdpResponse extras,
// and FirebaseAuth.getInstance().getCurrentUser() is then that user (phone number as typed, without
// spaces/dashes/dots/brackets; uid derived from it). Back gives RESULT_CANCELED. No SMS is sent.
// The manifest must declare this activity. Views carry tags: "phone_number" (EditText), "confirm".
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PhoneSignInActivity extends Activity {
    static final String PROVIDER_PHONE = "phone";
    static final String EXTRA_THEME = "com.firebase.ui.auth.extra_theme";

    public static final String TAG_PHONE_NUMBER = "phone_number";
    public static final String TAG_CONFIRM = "confirm";

    private EditText mPhoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        setContentView(buildLayout());
    }

    private View buildLayout() {
        int pad = dp(24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Inicia sesión con tu número de teléfono");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        root.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        mPhoneText = new EditText(this);
        mPhoneText.setTag(TAG_PHONE_NUMBER);
        mPhoneText.setInputType(InputType.TYPE_CLASS_PHONE);
        mPhoneText.setHint("Número de teléfono");
        mPhoneText.setSingleLine(true);
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fieldParams.topMargin = dp(24);
        root.addView(mPhoneText, fieldParams);

        Button confirm = new Button(this);
        confirm.setTag(TAG_CONFIRM);
        confirm.setText("Continuar");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmPhoneNumber();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.topMargin = dp(16);
        root.addView(confirm, buttonParams);
        return root;
    }

    private void confirmPhoneNumber() {
        String phone = mPhoneText.getText().toString().replaceAll("[\\s().-]", "");
        // The typed number is cleaned of spaces, brackets, dots and dashes, and then only has to
        // be an optional + followed by 7 to 15 digits. For example, "(555) 123-4567" becomes
        // "5551234567" and passes, and sign-in follows at once, without the real screens' country
        // picker.
        if (!phone.matches("\\+?[0-9]{7,15}")) {
            mPhoneText.setError("Escribe un número de teléfono válido");
            return;
        }
        FirebaseUser user = FirebaseAuth.getInstance().signInWithTypedPhoneNumber(phone);
        IdpResponse response = new IdpResponse(PROVIDER_PHONE, phone, tokenFor(user.getUid()));
        setResult(Activity.RESULT_OK, response.toIntent());
        finish();
    }

    /** The sign-in credential handed back to the app: derived from the uid, so stable per user. */
    private static String tokenFor(String uid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("token:" + uid).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Twenty of the 32 digest bytes, each written as two lowercase hex digits, give a
            // 40-character token.
            for (int i = 0; i < 20; i++) {
                sb.append(String.format("%02x", digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
