/*
 * Stand-in for the store's billing service (not rebuilt): every purchase answers unpaid. Only
 * test code may switch the answer to paid, by setting the private field through reflection.
 */
package com.soltedex.stubs;

public final class Billing {

    private static boolean paid = false;

    private Billing() {
    }

    /** Asks the store to buy the product; true only when it was paid. */
    public static boolean purchase(String productId) {
        return paid;
    }
}
