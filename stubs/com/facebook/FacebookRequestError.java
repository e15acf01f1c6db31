/*
 * Stand-in for the Facebook SDK (see Session): why a Graph request failed.
 */
package com.facebook;

public class FacebookRequestError {
    private final Exception exception;

    FacebookRequestError(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
