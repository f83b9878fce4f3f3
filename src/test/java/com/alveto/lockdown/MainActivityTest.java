/*
 * Checks which screen MainActivity shows first for each permission state: Welcome when nothing or
 * only the overlay is granted, and Home once grantPermissions has run. Permissions are set before
 * launch in each test, because the choice is made as the activity starts.
 */
package com.alveto.lockdown;

import static com.alveto.lockdown.AppDriver.grantPermissions;
import static com.alveto.lockdown.AppDriver.launch;
import static com.alveto.lockdown.AppDriver.screen;
import static org.junit.Assert.assertTrue;

import com.alveto.lockdown.home.HomeFragment;
import com.alveto.lockdown.home.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

/** Job A: the first screen depends on the two permissions. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsWelcomeWhilePermissionsAreMissing() {
        MainActivity activity = launch();

        assertTrue(screen(activity) instanceof WelcomeFragment);
        // The screen must be resumed as well as present, so it is running and not only added.
        assertTrue(screen(activity).isResumed());
    }

    @Test
    public void launchShowsWelcomeWhenOnlyTheOverlayIsGranted() {
        ShadowSettings.setCanDrawOverlays(true);

        MainActivity activity = launch();

        assertTrue(screen(activity) instanceof WelcomeFragment);
    }

    @Test
    public void launchShowsHomeWhenPermissionsAreGranted() {
        grantPermissions();

        MainActivity activity = launch();

        assertTrue(screen(activity) instanceof HomeFragment);
        assertTrue(screen(activity).isResumed());
    }
}
