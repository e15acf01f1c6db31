/*
 * Stand-in for the Facebook SDK (see Session): the state of a session.
 */
package com.facebook;

public enum SessionState {
    OPENED
}
