/*
 * Checked exception that wraps an IabResult built from a response code and message. The result's
 * message becomes the exception message, an optional cause is chained, and getResult hands the
 * result back to the catcher.
 */
package com.galmemex.schnopsn.iab.google;

class IabException extends Exception {
    private IabResult mResult;

    private IabException(IabResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    private IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /**
     * Returns the IAB result (error) that this exception signals.
     */
    public IabResult getResult() {
        return mResult;
    }
};
