/*
 * Stand-in for the Parse backend (see Backend): loads the local store.
 */
package com.parse;

import android.content.Context;

public final class Parse {
    private Parse() {
    }

    public static void initialize(Context context, String applicationId, String clientKey) {
        Backend.load(context);
    }
}
