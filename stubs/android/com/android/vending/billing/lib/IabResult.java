/*
 * Stand-in for the result type of Google's in-app billing v3 sample helper. Only the members the
 * project calls.
 */
package com.android.vending.billing.lib;

public class IabResult {
    private final int response;
    private final String message;

    /**
     * Keeps the message as given; the sample helper appends the response's description to it.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /** 0 is BILLING_RESPONSE_RESULT_OK. */
    public boolean isSuccess() {
        return response == 0;
    }

    public int getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
