// Stand-in for the Facebook SDK 3.x SessionState: the states a stand-in Session goes through.
package com.facebook;

public enum SessionState {
    /**
     * Unlike the SDK, there is no CREATED_TOKEN_LOADED, OPENED_TOKEN_UPDATED or
     * CLOSED_LOGIN_FAILED state here.
     */
    CREATED,
    OPENING,
    OPENED,
    CLOSED
}
