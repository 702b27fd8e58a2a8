/*
 * Checks the launcher's routing on first run and on a later run. With nothing stored, it starts
 * the intro slides; finishing them starts home and closes the slides. Once an "id" preference is
 * stored, the launcher goes straight to home.
 */
package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.wellano.android.solomo.app.Activities.AppIntroMainActivity;
import com.wellano.android.solomo.app.Activities.IntroActivity;
import com.wellano.android.solomo.app.Activities.NewHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher routes to the intro slides on first run, then to home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstRunShowsTheIntroSlidesThenHome() {
        Host.prepare();
        Host.launch(IntroActivity.class, new Intent(Intent.ACTION_MAIN));
        // Each launch is judged by the class of the next activity it started, not by what is
        // drawn.
        Intent slides = Host.nextActivity();
        assertEquals(AppIntroMainActivity.class.getName(), slides.getComponent().getClassName());

        AppIntroMainActivity intro = (AppIntroMainActivity) Host.launch(slides);
        // Calls the slides' done handler directly instead of tapping through each slide.
        intro.onDonePressed();
        assertEquals(NewHomeActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        // commit writes synchronously, so the stored "id" is in place before the launcher runs
        // again and reads it.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("id", "7").commit();
        Host.launch(IntroActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(NewHomeActivity.class.getName(), Host.nextActivity().getComponent().getClassName());
    }
}
