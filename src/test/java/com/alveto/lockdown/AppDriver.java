/*
 * Test helper that drives MainActivity under Robolectric from a launcher intent, clicks views and
 * reads back the current fragment and title. Launch and tap each idle the main Looper afterwards,
 * so work posted by the app has run before a test looks at views. grantPermissions only changes
 * shadow state, which the app sees from the next time it checks.
 */
package com.alveto.lockdown;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/** Drives the app as a user does: launch from the launcher, tap views, read the screen. */
public final class AppDriver {
    private AppDriver() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the overlay permission and turns on the app's accessibility service. */
    public static void grantPermissions() {
        ShadowSettings.setCanDrawOverlays(true);
        AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        // The enabled-service list is replaced by this single entry, whose package and class must
        // match the service as the app looks for it.
        service.setComponentName(new ComponentName("com.alveto.lockdown",
                "com.alveto.lockdown.service.DoubleTapService"));
        AccessibilityManager manager =
                (AccessibilityManager) context().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabledAccessibilityServiceList(Collections.singletonList(service));
    }

    public static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start and resume, and idling then runs messages posted during them,
        // such as fragment transactions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    public static void tap(View view) {
        // performClick runs the listener at once, but anything it posts waits for the idle that
        // follows.
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static String title(MainActivity activity) {
        // The cast fails if that id is not a TextView, and a missing view gives a
        // NullPointerException.
        return ((TextView) activity.findViewById(R.id.action_bar_title_text)).getText().toString();
    }
}
