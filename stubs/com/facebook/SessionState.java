// Stand-in for the Facebook SDK's SessionState: the states of the local Session.
package com.facebook;

public enum SessionState {
    /**
     * The real SessionState also has states such as OPENING and CLOSED_LOGIN_FAILED.
     */
    CREATED,
    OPENED,
    CLOSED
}
