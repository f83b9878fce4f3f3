package com.ixledor.preference;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's one SharedPreferences store; AGDProvider serves it to other processes by this name. */
public final class PreferenceHelper {

    private PreferenceHelper() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
