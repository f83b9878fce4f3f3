package com.ixledor.preference;

import android.content.Context;

/** The authority of AGDProvider, derived from the package and declared with it in the manifest. */
public final class AuthorityResolver {

    private AuthorityResolver() {
    }

    public static String resolve(Context context) {
        return context.getPackageName() + ".preference";
    }
}
