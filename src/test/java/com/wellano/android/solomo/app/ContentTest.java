package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.ReverseTranslateActivity;
import com.wellano.android.solomo.app.Activities.TranslateLanguageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J28 translate text; J29 blog post, product detail, web page screen. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /** Picks a language by name on the language list that the button opens; back on the screen. */
    private static void pickLanguage(ActivityController<ReverseTranslateActivity> shown, int buttonId, String language) {
        ReverseTranslateActivity screen = shown.get();
        screen.findViewById(buttonId).performClick();
        shown.pause().stop();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        TranslateLanguageListActivity picker = (TranslateLanguageListActivity) Host.launch(request.intent);
        ListView list = picker.findViewById(android.R.id.list);
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (language.equals(list.getItemAtPosition(i))) {
                position = i;
            }
        }
        list.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        shown.restart().start().resume();
    }

    @Test
    public void translateATextAfterChoosingTheLanguages() {
        Host.prepare();
        Host.startBackend();
        ActivityController<ReverseTranslateActivity> shown = Robolectric.buildActivity(ReverseTranslateActivity.class,
                new Intent(Host.app(), ReverseTranslateActivity.class)
                        .putExtra(ReverseTranslateActivity.INPUT_KEY, "Hola amigo, buenos días")).setup();
        ReverseTranslateActivity screen = shown.get();
        Button from = screen.findViewById(R.id.setSourceLanguage);
        Button to = screen.findViewById(R.id.setTargetLanguage);
        TextView result = screen.findViewById(R.id.targetText);
        assertEquals("English", from.getText().toString());
        assertEquals("Spanish", to.getText().toString());

        pickLanguage(shown, R.id.setSourceLanguage, "Spanish");
        assertEquals("Spanish", from.getText().toString());
        screen.findViewById(R.id.translateInput).performClick();
        assertEquals(Host.app().getString(R.string.source_and_destination_languages_must_be_different),
                ShadowToast.getTextOfLatestToast());

        pickLanguage(shown, R.id.setTargetLanguage, "English");
        assertEquals("English", to.getText().toString());
        screen.findViewById(R.id.translateInput).performClick();
        assertTrue(Host.await(() -> "Hello friend, good morning".equals(result.getText().toString()), 10000));
        assertEquals(Host.app().getString(R.string.translation_done), ShadowToast.getTextOfLatestToast());
        assertTrue(Host.sCrashes.isEmpty());
    }
}
