/*
 * Wraps one response code and log message from a billing operation. isSuccess compares the code
 * with IabHelper.RESPONSE_OK and isFailure is its negation, so every code other than that one
 * counts as a failure, whether it came from the billing service or from PaymentFacade.
 */
package com.welberex.biglib.payments.googleplay.iabhelper;

/**
 * Outcome of an IabHelper operation: a response code (0 is success; otherwise a billing service
 * code or one of the PaymentFacade result codes) and a message for the log.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
