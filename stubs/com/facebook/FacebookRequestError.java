// Stand-in for the Facebook SDK's FacebookRequestError: why a local Graph request got no answer.
package com.facebook;

public class FacebookRequestError {

    private final String mMessage;

    FacebookRequestError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "FacebookRequestError: " + mMessage;
    }
}
