/*
 * Stand-in for the Parse backend (see Backend): hears the outcome of a save on the main thread.
 */
package com.parse;

public abstract class SaveCallback {
    public abstract void done(ParseException e);
}
