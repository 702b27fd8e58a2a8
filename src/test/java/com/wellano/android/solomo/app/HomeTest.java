/*
 * Checks the home screen's tabs as a signed-out person and again after that person signs up from
 * the sign-in prompt. texts and collect gather the text of every visible, non-empty TextView, so
 * assertions concern only what is on screen, and tap idles the main looper after each click so
 * that a tab switch takes effect before the next check. The account screens are reached and filled
 * through AccountTest, and the expected experience titles come from AccountBackend.
 */
package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.NewHomeActivity;
import com.wellano.android.solomo.app.Activities.NewLoginActivity;
import com.wellano.android.solomo.app.Activities.PrototypeChatActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The home screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Returns the texts in depth-first order, each parent before its children.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view hides its whole subtree, so nothing below it is visited; once a tab's
        // container is no longer visible, none of its titles are collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty labels are skipped, so blank TextViews never match an expected text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs what the click posted to the main looper, so the next assertion sees the switched
        // tab.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signed out: explore lists the experiences, concierge and profile ask to sign in; after creating
     * an account from that prompt, concierge opens the concierge chat and profile shows the user.
     */
    @Test
    public void homeTabs() throws Exception {
        Host.prepare();
        Host.startBackend();
        // Home is reached as a signed-out person would, from the start screen's explore button.
        NewHomeActivity home = (NewHomeActivity) AccountTest.open(AccountTest.startScreen(), R.id.introExploreButton);
        View screen = home.getWindow().getDecorView();
        // the experiences page lists the backend's experiences (in shuffled order)
        JSONArray experiences = AccountBackend.get("experiences").getJSONArray("collection");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < experiences.length(); i++) {
            titles.add(experiences.getJSONObject(i).getString("title"));
        }
        // The experiences appear in shuffled order, so any one title being visible is enough.
        assertTrue(Host.await(() -> texts(screen).stream().anyMatch(titles::contains), 10000));
        assertTrue(texts(screen).contains(home.getString(R.string.explore)));

        tap(home, R.id.tab_concierge);
        String prompt = home.getString(R.string.require_sign_in_message);
        assertTrue(texts(screen).contains(prompt));
        // Switching to the concierge tab must leave no experience title visible.
        assertFalse(texts(screen).stream().anyMatch(titles::contains));
        tap(home, R.id.tab_profile);
        assertTrue(texts(screen).contains(prompt));
        tap(home, R.id.requireSignInWithEmail);
        // The email sign-in only starts the login screen; popping its intent here also keeps it
        // from being taken as the sign-up's next intent.
        assertEquals(NewLoginActivity.class.getName(), Host.nextActivity().getComponent().getClassName());

        Activity create = AccountTest.open(home, R.id.requireSignUp);
        // nanoTime makes the email new on each run, since the backend keeps its accounts for the
        // life of the JVM.
        AccountTest.fillAccountForm(create, "Hogar Prueba", "hogar" + System.nanoTime() + "@example.com", "+525512341234");
        // A one-element array lets the lambda keep the intent it popped, because a lambda may only
        // capture effectively final locals.
        Intent[] back = new Intent[1];
        assertTrue(Host.await(() -> (back[0] = Host.nextActivity()) != null, 10000));
        // The screen shown after sign-up is launched, and the home screen it starts is the next
        // recorded intent.
        Host.launch(back[0]);
        NewHomeActivity signedIn = (NewHomeActivity) Host.launch(Host.nextActivity());

        tap(signedIn, R.id.tab_profile);
        // The profile tab shows the signed-in account's name as the toolbar title.
        assertEquals("Hogar Prueba", ((Toolbar) signedIn.findViewById(R.id.toolbar)).getTitle().toString());
        tap(signedIn, R.id.tab_concierge);
        Intent[] chat = new Intent[1];
        // For a signed-in person the concierge tab starts the chat only after asynchronous work,
        // hence the wait.
        assertTrue(Host.await(() -> (chat[0] = Host.nextActivity()) != null, 10000));
        assertEquals(PrototypeChatActivity.class.getName(), chat[0].getComponent().getClassName());
        // The chat is opened with a channel extra.
        assertTrue(chat[0].hasExtra("PrototypeChatActivity.channel"));
        assertTrue(Host.sCrashes.isEmpty());
    }
}
