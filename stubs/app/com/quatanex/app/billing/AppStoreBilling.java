/*
 * Stand-in for the app store's billing service, which can't be had here. Every purchase is answered
 * unpaid; only a test's own call to answerPaid makes it answer paid, with the purchase token given.
 */
package com.quatanex.app.billing;

public class AppStoreBilling {

    private static String paidToken = null;

    public static void answerPaid(String token) {
        paidToken = token;
    }

    // the purchase token of a paid purchase, or null when it is unpaid
    public static String purchase(String product) {
        return paidToken;
    }
}
