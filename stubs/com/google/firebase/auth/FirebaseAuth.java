// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served here): a sign-in
// service. The signed-in user is the phone number typed on the stand-in's sign-in screen
// (com.firebase.ui.auth.PhoneSignInActivity). Like the real one it keeps the session across
// restarts: in the app's own private preferences file "firebase_auth_standin" (so each Robolectric
// test starts signed out).
package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final String PREFS_NAME = "firebase_auth_standin";
    private static final String KEY_CURRENT_PHONE = "current_phone";
    private static final String KEY_EMAIL_PREFIX = "email:";

    private static final FirebaseAuth sInstance = new FirebaseAuth();

    /** Used only when no application is running (plain JVM). */
    private final Map<String, String> mMemoryStore = new HashMap<>();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        // No FirebaseApp is needed here; the real getInstance throws IllegalStateException when
        // the default app is uninitialised.
        return sInstance;
    }

    @Nullable
    public FirebaseUser getCurrentUser() {
        String phone = get(KEY_CURRENT_PHONE);
        if (phone == null) {
            return null;
        }
        return new FirebaseUser(this, uidForPhoneNumber(phone), phone);
    }

    public void signOut() {
        put(KEY_CURRENT_PHONE, null);
    }

    /**
     * Not in the real API: called by the stand-in's sign-in screen once the person has typed and
     * confirmed a phone number. The same number always gives the same user (uid).
     */
    public FirebaseUser signInWithTypedPhoneNumber(String phoneNumber) {
        put(KEY_CURRENT_PHONE, phoneNumber);
        return getCurrentUser();
    }

    /** The uid is derived from the phone number: 28 characters, like Firebase's uids. */
    static String uidForPhoneNumber(String phoneNumber) {
        return hex(sha256("uid:" + phoneNumber)).substring(0, 28);
    }

    String getEmail(String uid) {
        return get(KEY_EMAIL_PREFIX + uid);
    }

    void setEmail(String uid, String email) {
        put(KEY_EMAIL_PREFIX + uid, email);
    }

    private synchronized String get(String key) {
        SharedPreferences prefs = prefs();
        return prefs != null ? prefs.getString(key, null) : mMemoryStore.get(key);
    }

    private synchronized void put(String key, String value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            if (value == null) {
                prefs.edit().remove(key).commit();
            } else {
                prefs.edit().putString(key, value).commit();
            }
        } else if (value == null) {
            mMemoryStore.remove(key);
        } else {
            mMemoryStore.put(key, value);
        }
    }

    /** The real FirebaseAuth reaches the app through FirebaseApp; this one asks the process. */
    private static SharedPreferences prefs() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                return ((Context) app).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            }
        } catch (Exception ignored) {
            // no application: keep the session in memory
        }
        return null;
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
