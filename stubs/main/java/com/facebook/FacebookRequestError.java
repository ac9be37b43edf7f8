// Stand-in for the Facebook SDK 3.x FacebookRequestError: the error a stand-in Response carries.
package com.facebook;

public final class FacebookRequestError {

    private final int errorCode;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // Unlike the SDK's string, this one leaves out the HTTP status and the error type.
        return "{FacebookRequestError: errorCode: " + errorCode + ", errorMessage: " + errorMessage + "}";
    }
}
