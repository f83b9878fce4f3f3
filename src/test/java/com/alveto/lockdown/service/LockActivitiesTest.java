/*
 * Runs LockActivity, LockScreen and AdminReceiver under Robolectric and checks their effects.
 * These are the intent LockActivity starts from each button of its permission dialog, the screen
 * timeout LockScreen zeroes and later restores, and the enable broadcast AdminReceiver sends once
 * an admin is active. The effects are read from shadows and providers: started activities, the
 * system settings provider and the application's recorded broadcasts.
 */
package com.alveto.lockdown.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.stream.Collectors;

/** LockActivity's permission dialog, LockScreen's timeout, and AdminReceiver's enable broadcast. */
@RunWith(RobolectricTestRunner.class)
public class LockActivitiesTest {
    /**
     * The same action DoubleTapService handles to reread its settings.
     */
    private static final String ACTION_ENABLE = "com.ixledor.doubletap.ACTION_ENABLE";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the activity up so its dialog shows, clicks the given button on the latest dialog, and
     * idles so the click's work finishes before returning.
     */
    private LockActivity clickInPermissionDialog(int button) {
        LockActivity activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void lockActivityOkRequestsDeviceAdminAndFinishes() {
        LockActivity activity = clickInPermissionDialog(DialogInterface.BUTTON_POSITIVE);

        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // The admin requested is this app's AdminReceiver, passed in the device admin extra.
        assertEquals(new ComponentName(app, AdminReceiver.class),
                request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockActivityCancelOnlyFinishes() {
        LockActivity activity = clickInPermissionDialog(DialogInterface.BUTTON_NEGATIVE);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lockScreenZeroesScreenTimeoutUntilPaused() {
        // Starting from a nonzero timeout makes both the zeroing and the restore visible.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);

        ActivityController<LockScreen> lockScreen = Robolectric.buildActivity(LockScreen.class).setup();
        // A default of -1 keeps a missing value distinct from the 0 set on start.
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));

        lockScreen.pause();
        // Pausing puts the saved 60000 back and finishes the screen.
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertTrue(lockScreen.get().isFinishing());
    }

    @Test
    public void adminReceiverBroadcastsEnableOnlyOnceAdminIsActive() {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED);
        app.sendBroadcast(enabled);
        ShadowLooper.idleMainLooper();
        // Without an active admin, the receiver sends no enable broadcast.
        assertFalse(broadcastActions().contains(ACTION_ENABLE));

        // Marking AdminReceiver as an active admin makes the same broadcast now produce
        // ACTION_ENABLE.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        app.sendBroadcast(enabled);
        ShadowLooper.idleMainLooper();
        assertTrue(broadcastActions().contains(ACTION_ENABLE));
    }

    private List<String> broadcastActions() {
        // Every broadcast the app has sent is recorded, including the enabled intents sent here,
        // and contains checks only that the action is present, not how often.
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList());
    }
}
