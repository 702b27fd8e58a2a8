package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.wellano.android.solomo.app.R;

/**
 * The launcher. The first run shows the intro slides; afterwards a signed-in user goes straight to
 * the home screen, and a signed-out one gets this screen, which offers the ways to sign in and a
 * way on to the home screen without an account. Callers come back here with CLEAR_TOP (after
 * creating an account, or Up from the sign-in screen), which runs the same routing again.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Any stored value counts as viewed. Only a missing key shows the slides.
        if (prefs.getString("app_intro_viewed_v1", null) == null) {
            // AppIntroMainActivity stores the flag and goes on to NewHomeActivity.
            startActivity(new Intent(this, AppIntroMainActivity.class));
            // Finished so Back does not come back to this screen.
            finish();
            return;
        }
        // A stored "id" means signed in.
        if (prefs.getString("id", null) != null) {
            openHome();
            return;
        }

        // Only the signed-out path gets a layout. The other paths finish before anything is drawn.
        setContentView(R.layout.activity_intro);

        findViewById(R.id.introSignInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(IntroActivity.this, LoginActivity.class);
                i.putExtra("LOGIN", LoginActivity.LOGIN);
                startActivityForResult(i, 0);
            }
        });
        findViewById(R.id.introEmailSignInButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(IntroActivity.this, NewLoginActivity.class), 0);
            }
        });
        findViewById(R.id.introCreateAccountButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(IntroActivity.this, CreateAccountActivity.class), 0);
            }
        });
        findViewById(R.id.introExploreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes on to the home screen without signing in.
                openHome();
            }
        });
    }

    private void openHome() {
        startActivity(new Intent(this, NewHomeActivity.class));
        // Finished so Back from home leaves the app instead of returning here.
        finish();
    }
}
