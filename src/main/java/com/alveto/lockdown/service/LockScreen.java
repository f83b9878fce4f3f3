/*
 * Activity that hides the status and navigation bars and sets the system screen-off timeout to
 * zero while it is in front. As soon as it is paused, it finishes and restores the previous
 * timeout.
 */
package com.alveto.lockdown.service;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LockScreen extends Activity {

    private int originalTimeout = 30000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remembers the current timeout, 30000 ms if unset, so onPause can put it back; writing
        // system settings needs the write-settings permission.
        originalTimeout = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0);

        /*Needs to execute this code to hide notifications bar */
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        finish();
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, originalTimeout);
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();
}
