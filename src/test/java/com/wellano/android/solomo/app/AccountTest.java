/*
 * Drives the app's account flows end to end under Robolectric against a local backend: phone and
 * email sign-in, account creation, the profile tab, notification settings and the blocked-version
 * check. Each test calls Host.prepare and Host.startBackend first, then walks screens by clicking
 * views, taking each started Intent from Host.nextActivity and launching it with Host.launch.
 * Asynchronous results are waited for with Host.await, and stored data is read back through
 * AccountBackend to compare with what was typed. Every test ends by checking that Host.sCrashes is
 * empty. The static helpers startScreen, open, openFromProfile, fillAccountForm and
 * newAccountAtHome are also used by CardsTest to reach screens the way a person would.
 */
package com.wellano.android.solomo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellano.android.solomo.app.Activities.IntroActivity;
import com.wellano.android.solomo.app.Activities.LoginActivity;
import com.wellano.android.solomo.app.Activities.NewHomeActivity;
import com.wellano.android.solomo.app.Activities.NewLoginActivity;
import com.wellano.android.solomo.app.Activities.UpgradeActivity;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Signing in, creating an account, the profile and the version check. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** The version that the app's version checks send. */
    private static final String APP_VERSION = "a.0.9.8.08.20.2016";

    /** The launcher after the intro slides were seen, signed out. */
    static IntroActivity startScreen() {
        // commit writes synchronously, so the flag is already stored when IntroActivity reads the
        // preferences during launch just below.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("app_intro_viewed_v1", "true").commit();
        // ACTION_MAIN starts the launcher as the home screen icon would.
        return Host.launch(IntroActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Clicks the button, then launches the Intent that click started and returns the new screen;
     * the click must start an activity for Host.nextActivity to have one to hand over.
     */
    static Activity open(Activity from, int buttonId) {
        from.findViewById(buttonId).performClick();
        return Host.launch(Host.nextActivity());
    }

    /** Opens a screen as a signed-in person does: the launcher, the home's profile tab, the entry with that label. */
    static Activity openFromProfile(int label) {
        // For a signed-in person the launcher moves straight on to home, so the next started
        // Intent is the home screen.
        startScreen();
        Activity home = Host.launch(Host.nextActivity());
        home.findViewById(R.id.tab_profile).performClick();
        // The tab click posts its work to the main looper; idling runs it so the profile list is
        // filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = home.findViewById(R.id.profileList);
        String text = Host.app().getString(label);
        // Entries are matched by their label text and not by position, so reordering the list does
        // not break callers.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (text.equals(entries.getAdapter().getItem(i))) {
                // performItemClick needs a row view, so one is built from the adapter for that
                // position.
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
                return Host.launch(Host.nextActivity());
            }
        }
        // Fails the test when no entry carries the label.
        throw new AssertionError("no profile entry " + text);
    }

    /** A new user signs in with a phone number, gives the name and email, then social networks. */
    @Test
    public void signInWithPhoneNumber() throws Exception {
        // The number changes with each run, so the backend treats it as new; for example a
        // remainder of 23456789 gives "+5215523456789".
        String phone = "+52155" + (System.nanoTime() % 100000000L);
        LoginActivity login = phoneSignIn(phone);

        // a new number: the screen asks for the name and email
        assertEquals(View.VISIBLE, login.findViewById(R.id.createAccountButton).getVisibility());
        assertTrue(login.findViewById(R.id.txtName).isShown());
        assertEquals(login.getString(R.string.account_name_hint), String.valueOf(((EditText) login.findViewById(R.id.txtName)).getHint()));
        ((EditText) login.findViewById(R.id.txtName)).setText("Paco Telefono");
        String email = "paco" + phone.substring(1) + "@example.com";
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        login.findViewById(R.id.createAccountButton).performClick();

        // One-element arrays let the lambda below store the fragment it finds, because a lambda
        // may only capture effectively final locals.
        DialogFragment[] networks = new DialogFragment[1];
        // The social networks dialog appears only after the backend answers, so it is polled for,
        // with a limit of 10000.
        assertTrue(Host.await(() -> (networks[0] = (DialogFragment) login.getFragmentManager()
                .findFragmentByTag("socialNetwork")) != null, 10000));
        // The fragment's dialog is an AlertDialog; its positive button sends the networks.
        AlertDialog dialog = (AlertDialog) networks[0].getDialog();
        ((EditText) dialog.findViewById(R.id.socialInstagram)).setText("paco.ig");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent[] home = new Intent[1];
        assertTrue(Host.await(() -> (home[0] = Host.nextActivity()) != null, 10000));
        assertEquals(NewHomeActivity.class.getName(), home[0].getComponent().getClassName());
        // The signed-in user's id is stored under "id" in the default preferences, and the
        // backend's copy of that user is compared with what was typed.
        String id = PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("id", null);
        JSONObject user = AccountBackend.user(id).getJSONObject("user");
        assertEquals("Paco Telefono", user.getString("name"));
        assertEquals(phone, user.getString("phone"));
        assertEquals(email, user.getString("email"));
        assertEquals("paco.ig", user.getString("instagram_id"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** From the launcher, signs in with a phone number on the login screen, as far as the app's next step. */
    private static LoginActivity phoneSignIn(String phone) {
        // Each test starts from a fresh app state with the backend running.
        Host.prepare();
        Host.startBackend();
        LoginActivity login = (LoginActivity) open(startScreen(), R.id.introSignInButton);
        // before signing in, the screen asks for no name or email
        assertFalse(login.findViewById(R.id.txtName).isShown() || login.findViewById(R.id.createAccountButton).isShown());

        login.findViewById(R.id.auth_button).performClick();
        // the device asks for the phone permissions and the person allows them
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(login).getLastRequestedPermission()
                .requestedPermissions[0]);
        // Takes the system permission screen's Intent off the queue so that the next
        // Host.nextActivity call returns the sign-in screen's Intent.
        Host.nextActivity(); // the device's permission screen
        // Robolectric does not answer permission requests by itself, so the permissions are
        // granted here and the callback is then called by hand.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        login.onRequestPermissionsResult(200, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent signInIntent = Host.nextActivity();
        // The phone screen's views are found by tag.
        Activity phoneScreen = Host.launch(signInIntent);
        ((EditText) phoneScreen.getWindow().getDecorView().findViewWithTag("phone_number")).setText(phone);
        phoneScreen.getWindow().getDecorView().findViewWithTag("confirm").performClick();
        // Confirming finishes the phone screen; its result code and Intent are then delivered to
        // the login screen as if it had returned.
        assertTrue(phoneScreen.isFinishing());
        shadowOf(login).receiveResult(signInIntent, shadowOf(phoneScreen).getResultCode(),
                shadowOf(phoneScreen).getResultIntent());

        return login;
    }

    /** Error path: when the backend can't be reached, the phone sign-in shows an error and stays there. */
    @Test
    public void signInWithPhoneNumberWithoutTheBackendShowsAnError() {
        // phoneSignIn already started the backend; it is taken down below, after the number has
        // been accepted.
        LoginActivity login = phoneSignIn("+52155" + (System.nanoTime() % 100000000L));
        ((EditText) login.findViewById(R.id.txtName)).setText("Paco Sinred");
        ((EditText) login.findViewById(R.id.txtEmail)).setText("sinred@example.com");
        // The test relies on starting and at once stopping a server on the API URL's port to leave
        // no backend answering there.
        BackendServer.start(Uri.parse(login.getString(R.string.mi_api_url)).getPort()).stop();
        // The dialog showing before the click is kept, so the wait can tell when a different one
        // appears.
        Dialog before = ShadowDialog.getLatestDialog();
        try {
            login.findViewById(R.id.createAccountButton).performClick();
            // An error dialog must be showing, and no screen may have been started.
            assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != before
                    && ShadowDialog.getLatestDialog().isShowing(), 10000));
            assertNull(Host.nextActivity());
            assertTrue(Host.sCrashes.isEmpty());
        } finally {
            // In finally, so later tests find a backend even if an assertion above fails.
            Host.startBackend();
        }
    }

    /** The seed user signs in with email and password and reaches home; forgot password opens the reset page. */
    @Test
    public void signInWithEmailAndPassword() {
        Host.prepare();
        Host.startBackend();
        NewLoginActivity login = (NewLoginActivity) open(startScreen(), R.id.introEmailSignInButton);

        // The trouble button opens the forgot password dialog fragment, found by its tag once the
        // looper has run.
        login.findViewById(R.id.newLoginTroubleButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment forgot = (android.support.v4.app.DialogFragment)
                login.getSupportFragmentManager().findFragmentByTag("forgtassword");
        AlertDialog forgotDialog = (AlertDialog) forgot.getDialog();
        ((EditText) forgotDialog.findViewById(R.id.forgotPasswordEmail)).setText("demo@example.com");
        forgotDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sending the email opens a web page, not an app screen: an ACTION_VIEW Intent on the
        // reset path with the email as a query parameter.
        Intent reset = Host.nextActivity();
        assertEquals(Intent.ACTION_VIEW, reset.getAction());
        assertEquals("/users/password/new", reset.getData().getPath());
        assertEquals("demo@example.com", reset.getData().getQueryParameter("email"));

        ((EditText) login.findViewById(R.id.newLoginEmailText)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.newLoginPasswordText)).setText("demo1234");
        login.findViewById(R.id.newLoginSignInButton).performClick();

        Intent[] home = new Intent[1];
        assertTrue(Host.await(() -> (home[0] = Host.nextActivity()) != null, 10000));
        assertEquals(NewHomeActivity.class.getName(), home[0].getComponent().getClassName());
        // The seed account's id is "1001", and it is stored once sign-in succeeds.
        assertEquals("1001", PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("id", null));
        // The login screen closes itself after handing over to home.
        assertTrue(login.isFinishing());
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Error path: a wrong password shows the sign-in error and stays signed out. */
    @Test
    public void wrongPasswordShowsTheError() {
        Host.prepare();
        Host.startBackend();
        NewLoginActivity login = (NewLoginActivity) open(startScreen(), R.id.introEmailSignInButton);
        ((EditText) login.findViewById(R.id.newLoginEmailText)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.newLoginPasswordText)).setText("wrong-password");
        login.findViewById(R.id.newLoginSignInButton).performClick();

        // The failure is reported by a toast, which appears only after the backend replies.
        assertTrue(Host.await(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(login.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertNull(Host.nextActivity());
        // No id is stored, so the person stays signed out.
        assertNull(PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("id", null));
        // The sign-in button is enabled again, so the person can retry.
        assertTrue(login.findViewById(R.id.newLoginSignInButton).isEnabled());
        assertTrue(Host.sCrashes.isEmpty());
    }

    /**
     * Fills every field of the create account form, with a matching password confirmation and
     * checkBox2 checked, then sends it; the bio text is asserted later by createAnAccount and
     * profileEditPhotoAndLogOut.
     */
    static void fillAccountForm(Activity screen, String name, String email, String phone) {
        ((EditText) screen.findViewById(R.id.nameText)).setText(name);
        ((EditText) screen.findViewById(R.id.emailText)).setText(email);
        ((EditText) screen.findViewById(R.id.phoneText)).setText(phone);
        ((EditText) screen.findViewById(R.id.bioText)).setText("Me gustan los tacos");
        ((EditText) screen.findViewById(R.id.passwordText)).setText("secreto99");
        ((EditText) screen.findViewById(R.id.passwordTextConfirm)).setText("secreto99");
        ((CheckBox) screen.findViewById(R.id.checkBox2)).setChecked(true);
        screen.findViewById(R.id.createAccountButton).performClick();
    }

    /** A person creates an account, is signed in with it and goes on to home. */
    @Test
    public void createAnAccount() throws Exception {
        Host.prepare();
        Host.startBackend();
        Activity create = open(startScreen(), R.id.introCreateAccountButton);
        // nanoTime keeps the email unique between runs, so the backend does not refuse it as
        // taken.
        String email = "nueva" + System.nanoTime() + "@example.com";
        fillAccountForm(create, "Nueva Cuenta", email, "+525511112222");

        Intent[] back = new Intent[1];
        assertTrue(Host.await(() -> (back[0] = Host.nextActivity()) != null, 10000));
        // After creating the account the app returns to the launcher, and launching it moves on to
        // home because the person is now signed in.
        assertEquals(IntroActivity.class.getName(), back[0].getComponent().getClassName());
        Host.launch(back[0]);
        assertEquals(NewHomeActivity.class.getName(), Host.nextActivity().getComponent().getClassName());

        String id = PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("id", null);
        JSONObject user = AccountBackend.user(id).getJSONObject("user");
        assertEquals("Nueva Cuenta", user.getString("name"));
        assertEquals(email, user.getString("email"));
        assertEquals("+525511112222", user.getString("phone"));
        assertEquals("Me gustan los tacos", user.getString("bio"));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Error path: an email that already has an account shows the backend's reason. */
    @Test
    public void createAccountWithATakenEmailShowsWhy() {
        Host.prepare();
        Host.startBackend();
        Activity create = open(startScreen(), R.id.introCreateAccountButton);
        fillAccountForm(create, "Otra Ana", "demo@example.com", "+525533334444");

        assertTrue(Host.await(() -> ShadowToast.getLatestToast() != null, 10000));
        // The toast shows the backend's own message text.
        assertEquals("Ya existe una cuenta con ese correo", ShadowToast.getTextOfLatestToast());
        assertNull(Host.nextActivity());
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** From the start screen: creates an account (unique email) and returns the home screen it leads to. */
    static NewHomeActivity newAccountAtHome(String name) {
        Activity create = open(startScreen(), R.id.introCreateAccountButton);
        fillAccountForm(create, name, "u" + System.nanoTime() + "@example.com", "+525511112222");
        Intent[] back = new Intent[1];
        assertTrue(Host.await(() -> (back[0] = Host.nextActivity()) != null, 10000));
        Host.launch(back[0]);
        return (NewHomeActivity) Host.launch(Host.nextActivity());
    }

    /**
     * Clicks a list row by position and then runs the looper so the click's posted work finishes
     * before the caller goes on.
     */
    private static void clickEntry(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /** The profile tab shows the user; edit it, change its photo, log out. */
    @Test
    public void profileEditPhotoAndLogOut() throws Exception {
        Host.prepare();
        Host.startBackend();
        NewHomeActivity home = newAccountAtHome("Perfil Prueba");
        home.findViewById(R.id.tab_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        TextView info = home.findViewById(R.id.profileInfo);
        assertEquals("Perfil Prueba", toolbar.getTitle().toString());
        // The info line is filled in after the backend answers: the bio, a newline, then the
        // phone.
        assertTrue(Host.await(() -> info.getText().toString().equals("Me gustan los tacos\n+525511112222"), 10000));
        // a new account has no photo: the profile shows the placeholder
        Drawable placeholder = ((ImageView) home.findViewById(R.id.profileImage)).getDrawable();
        // A missing drawable maps to 0, so the assertion fails with a value rather than a
        // NullPointerException.
        assertEquals(R.drawable.icon_silhouette, placeholder == null ? 0 : shadowOf(placeholder).getCreatedFromResId());
        String id = prefs().getString("id", null);

        // edit
        ListView list = home.findViewById(R.id.profileList);
        // Position 0 of the profile list is the edit entry.
        clickEntry(list, 0);
        Activity edit = Host.launch(Host.nextActivity());
        ((EditText) edit.findViewById(R.id.txtName)).setText("Perfil Cambiado");
        ((EditText) edit.findViewById(R.id.txtBio)).setText("Ahora prefiero el mezcal");
        ((EditText) edit.findViewById(R.id.txtPhone)).setText("+525599998888");
        edit.findViewById(R.id.btn_save).performClick();
        // Saving updates the toolbar title asynchronously, so that is waited for before the info
        // line is checked.
        assertTrue(Host.await(() -> "Perfil Cambiado".equals(toolbar.getTitle().toString()), 10000));
        assertEquals("Ahora prefiero el mezcal\n+525599998888", info.getText().toString());
        JSONObject stored = AccountBackend.user(id).getJSONObject("user");
        assertEquals("Perfil Cambiado", stored.getString("name"));
        assertEquals("Ahora prefiero el mezcal", stored.getString("bio"));
        assertEquals("+525599998888", stored.getString("phone"));

        // photo, from the library
        String photoBefore = stored.getString("profile_photo");
        // Position 1 opens a dialog asking where the photo comes from.
        clickEntry(list, 1);
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of that dialog is the photo library, which starts an ACTION_GET_CONTENT pick.
        sources.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = Host.nextActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A real 40x40 JPEG is written to the cache directory so the app has an image to decode
        // and upload.
        File picture = new File(Host.app().getCacheDir(), "perfil.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns that file as the pick's result, as a gallery would.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v4.app.DialogFragment preview = (android.support.v4.app.DialogFragment)
                home.getSupportFragmentManager().findFragmentByTag("photoupload");
        preview.getDialog().findViewById(R.id.photoUploadOKButton).performClick();
        // The upload takes longer, so the limit is 15000; the stored photo must be non-empty and
        // differ from the value before the upload.
        assertTrue(Host.await(() -> {
            String photo = prefs().getString("profile_photo", "");
            return !photo.isEmpty() && !photo.equals(photoBefore);
        }, 15000));
        assertEquals(prefs().getString("profile_photo", null),
                AccountBackend.user(id).getJSONObject("user").getString("profile_photo"));

        // log out
        String token = prefs().getString("remember_token", null);
        // Position 14 of the profile list is log out; the confirmation dialog's positive button
        // carries it out.
        clickEntry(list, 14);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent[] next = new Intent[1];
        assertTrue(Host.await(() -> (next[0] = Host.nextActivity()) != null, 10000));
        assertEquals(IntroActivity.class.getName(), next[0].getComponent().getClassName());
        assertNull(prefs().getString("id", null));
        // The old token is used once more on an update call; the backend answers "Inicia sesión",
        // showing that token no longer signs the person in.
        assertEquals("Inicia sesión", AccountBackend.get("users/update?token=" + token + "&bio=x").getString("description"));
        IntroActivity start = (IntroActivity) Host.launch(next[0]);
        assertNotNull(start.findViewById(R.id.introSignInButton));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** Changing the email notification settings sends them, and the stored name stays. */
    @Test
    public void notificationSettingsAreSentAndTheNameStays() throws Exception {
        Host.prepare();
        Host.startBackend();
        // The user is created through BackendCalls, with no screens involved.
        BackendCalls.signUpNewUser();
        String name = prefs().getString("username", null);
        boolean[] done = new boolean[1];
        // Calls the profile update service directly, passing "0" for both email notification
        // settings; the callback sets done[0] when the update finishes.
        UserAccountService.startActionUpdateProfile(Host.app(), BackendCalls.userId(), BackendCalls.token(),
                "Me gustan los tacos", "+525511112222", "0", "0", new CallbackEditProfile() {
                    @Override
                    public void create(ProfileView profileView) {
                    }

                    @Override
                    public void onComplete() {
                        done[0] = true;
                    }
                });
        assertTrue(Host.await(() -> done[0], 10000));
        JSONObject user = AccountBackend.user(BackendCalls.userId()).getJSONObject("user");
        assertEquals(0, user.getInt("settings_comment_email_notifications"));
        assertEquals(0, user.getInt("settings_like_email_notifications"));
        // The update sends no name, yet the stored name on the backend and in the preferences must
        // be unchanged.
        assertEquals(name, user.getString("name"));
        assertEquals(name, prefs().getString("username", null));
        assertTrue(Host.sCrashes.isEmpty());
    }

    /** When the backend says this version must not be used, the sign-in screen gives way to the upgrade screen. */
    @Test
    public void blockedVersionOpensTheUpgradeScreen() throws Exception {
        Host.prepare();
        Host.startBackend();
        // Blocking is undone in finally so other tests can still use this version.
        AccountBackend.blockVersion(APP_VERSION, true);
        try {
            // Opening sign-in makes the version check run, and the app then starts the upgrade
            // screen instead.
            open(startScreen(), R.id.introSignInButton);
            Intent[] next = new Intent[1];
            assertTrue(Host.await(() -> (next[0] = Host.nextActivity()) != null, 10000));
            assertEquals(UpgradeActivity.class.getName(), next[0].getComponent().getClassName());

            UpgradeActivity upgrade = (UpgradeActivity) Host.launch(next[0]);
            TextView message = upgrade.findViewById(R.id.upgradeMessage);
            // The message arrives asynchronously, so its text is waited for.
            assertTrue(Host.await(() -> message.getText().toString().startsWith("Esta versión ya no funciona"), 10000));
            View button = upgrade.findViewById(R.id.upgradeNowButton);
            assertTrue(button.isEnabled());
            button.performClick();
            Intent browser = Host.nextActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // The upgrade button opens the download page in a browser via an ACTION_VIEW Intent.
            assertEquals("/downloads/android-beta", browser.getData().getPath());
            assertTrue(Host.sCrashes.isEmpty());
        } finally {
            AccountBackend.blockVersion(APP_VERSION, false);
        }
    }
}
