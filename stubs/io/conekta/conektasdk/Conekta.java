// Stand-in for io.conekta.conektasdk.Conekta (the Conekta SDK is not served here, and its payment
// service can't be reached): card tokenizing answers unpaid (an error) unless a test's own call to
// setApproveForTests(true) makes it approve valid cards.
package io.conekta.conektasdk;

import android.app.Activity;

public class Conekta {
    private static String sPublicKey;
    private static String sApiVersion;
    private static boolean sApproveForTests;

    public static void setPublicKey(String publicKey) {
        sPublicKey = publicKey;
    }

    public static void setApiVersion(String apiVersion) {
        sApiVersion = apiVersion;
    }

    /** The real SDK fingerprints the device for fraud checks; nothing to collect here. */
    public static void collectDevice(Activity activity) {
    }

    /**
     * Not in the real SDK; for tests only. true: Token.create approves cards that pass the
     * number (Luhn), month, year and CVC checks. false (the default): every card is declined.
     */
    public static void setApproveForTests(boolean approve) {
        sApproveForTests = approve;
    }

    static boolean isApprovingForTests() {
        return sApproveForTests;
    }
}
