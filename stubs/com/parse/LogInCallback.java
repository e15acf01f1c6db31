/*
 * Stand-in for the Parse backend (see Backend): hears the outcome of a sign-in on the main thread.
 */
package com.parse;

public abstract class LogInCallback {
    public abstract void done(ParseUser user, ParseException e);
}
