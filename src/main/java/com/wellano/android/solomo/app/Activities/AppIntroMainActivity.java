/*
 * Shows six introduction slides through the AppIntro library. When Done is pressed, it records in
 * shared preferences that the intro was seen and opens NewHomeActivity. Back also opens
 * NewHomeActivity but writes no preference. A Flurry session runs from onStart to onStop.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.github.paolorotolo.appintro.AppIntro;
import com.wellano.android.solomo.app.R;

public class AppIntroMainActivity extends AppIntro {
    @Override
    public void init(Bundle savedInstanceState) {
        Log.i("TUTO", "Estoy en el tutorial");
        AppIntroZeroFragment zeroFragment = new AppIntroZeroFragment();
        AppIntroFirstFragment firstFragment = new AppIntroFirstFragment();
        AppIntroSecondFragment secondFragment = new AppIntroSecondFragment();
        AppIntroThirdFragment thirdFragment = new AppIntroThirdFragment();
        AppIntroFourthFragment fourthFragment = new AppIntroFourthFragment();
        AppIntroFifthFragment fifthFragment = new AppIntroFifthFragment();

        addSlide(zeroFragment);
        addSlide(firstFragment);
        addSlide(secondFragment);
        addSlide(thirdFragment);
        addSlide(fourthFragment);
        addSlide(fifthFragment);

        setBarColor(Color.parseColor("#3F51B5"));
        setSeparatorColor(Color.parseColor("#2196F3"));

        // Hide Skip button.
        showSkipButton(false);

        setDoneText(getString(R.string.app_intro_done));
    }

    /**
     * Stores app_intro_viewed_v1 synchronously with commit before leaving, then opens
     * NewHomeActivity. finish removes the intro from the back stack.
     */
    private void startMainActivity() {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putString("app_intro_viewed_v1", "test")
                .commit();

        Intent i = new Intent(this, NewHomeActivity.class);
        startActivityForResult(i, 0);
        finish();
    }

    @Override
    public void onSkipPressed() {
        // Do something when users tap on Skip button.
        startMainActivity();
    }

    @Override
    public void onDonePressed() {
        // Do something when users tap on Done button.
        startMainActivity();
    }

    @Override
    public void onNextPressed() {
    }

    @Override
    public void onSlideChanged() {
    }

    // Lifecycle methods
    @Override
    protected void onStart() {
        super.onStart();
        // Each session started here is ended in onStop.
        FlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onBackPressed() {
        // Leaves the intro without storing app_intro_viewed_v1, so that key stays unset.
        Intent i = new Intent(this, NewHomeActivity.class);
        startActivityForResult(i, 0);
        finish();
    }
}
