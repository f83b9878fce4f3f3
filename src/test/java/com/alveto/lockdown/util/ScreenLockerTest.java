/*
 * Tests ScreenLocker.performAction for lock types 0, 1 and 2 and for the ENABLE switch, under
 * Robolectric. Type 0 is tried without and then with an active device admin, type 1 with the
 * write-settings app-op at its default and then errored, and type 2 through a fake su script.
 * assertStarted takes the next activity started from the shadow application and checks its
 * component and the NEW_TASK flag, which a start from a non-activity context requires. The @After
 * hook deletes the fake su, so no test inherits another's shell.
 */
package com.alveto.lockdown.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;

import com.alveto.lockdown.MainActivity;
import com.alveto.lockdown.R;
import com.alveto.lockdown.service.AdminReceiver;
import com.alveto.lockdown.service.LockActivity;
import com.alveto.lockdown.service.LockScreen;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreenLockerTest {
    /**
     * A relative path, so it resolves against the test JVM's working directory.
     */
    private static final File SU = new File("target/su-bin/su");

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The keyguard's locked flag is how the tests see whether the device-admin path actually
     * locked.
     */
    private final KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);

    @After
    public void removeFakeSu() {
        // delete just returns false when a test wrote no script, so this is harmless after the
        // tests that never call fakeSu.
        SU.delete();
    }

    /** Installs a fake root shell: target/su-bin is first on the test JVM's PATH (see pom). */
    private static void fakeSu(String script) throws Exception {
        SU.getParentFile().mkdirs();
        // The shebang makes the kernel run the script with /bin/sh when it is started as su.
        Files.write(SU.toPath(), ("#!/bin/sh\n" + script + "\n").getBytes(StandardCharsets.UTF_8));
        // Failing here makes an unexecutable script show up at once, instead of as a later
        // wrong-path failure.
        assertTrue(SU.setExecutable(true));
    }

    private void activateAdmin() {
        // Marking AdminReceiver as the active admin is what switches type 0 from asking for admin
        // rights to locking.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, AdminReceiver.class));
    }

    private void assertStarted(Class<?> activity) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, activity), started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void typeZeroLocksThroughDeviceAdminOrAsksForIt() {
        ScreenLocker.INSTANCE.performAction(app, 0);
        assertFalse(keyguard.isKeyguardLocked());
        // With no admin, nothing locks and LockActivity is started instead.
        assertStarted(LockActivity.class);

        activateAdmin();
        ScreenLocker.INSTANCE.performAction(app, 0);
        assertTrue(keyguard.isKeyguardLocked());
        // With the admin active, the keyguard locks and no activity is started at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void typeOneOpensLockScreenOnlyWithWriteSettingsPermission() {
        ScreenLocker.INSTANCE.performAction(app, 1);
        assertStarted(LockScreen.class);

        // MODE_ERRORED denies WRITE_SETTINGS for this uid and package, which sends type 1 to
        // MainActivity instead of LockScreen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ScreenLocker.INSTANCE.performAction(app, 1);
        assertStarted(MainActivity.class);
    }

    @Test
    public void typeTwoSendsPowerKeyThroughRootShell() throws Exception {
        File stdin = temp.newFile();
        // The script copies whatever it reads on stdin into the temp file; the single quotes keep
        // the path one shell word.
        fakeSu("/bin/cat > '" + stdin + "'");

        ScreenLocker.INSTANCE.performAction(app, 2);
        // Polls at most 100 times 50 ms, five seconds, until the file holds the 18 bytes of "input
        // keyevent 26" plus its newline.
        for (int i = 0; i < 100 && stdin.length() < 18; i++) {
            Thread.sleep(50); // the shell runs on its own
        }
        assertEquals("input keyevent 26\n", new String(Files.readAllBytes(stdin.toPath()), StandardCharsets.UTF_8));
        // No toast shows the root path counted as a success.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /**
     * While the su file is open for writing, execve refuses it (ETXTBSY), so no root shell starts
     * (Java stops its PATH search there rather than falling through to the system su).
     */
    @Test
    public void typeTwoAsksForRootWhenNoRootShellStarts() throws Exception {
        fakeSu("exec /bin/cat > /dev/null"); // would take the command without complaint
        // Append mode opens su for writing without truncating the script; the try block closes it
        // right after the call, so the file is busy only during performAction.
        try (FileOutputStream keepsSuBusy = new FileOutputStream(SU, true)) {
            ScreenLocker.INSTANCE.performAction(app, 2);
        }
        assertEquals(app.getString(R.string.device_need_root), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingHappensWithEnableOff() {
        // ENABLE is switched off while an admin is active, so type 0 would otherwise lock and type
        // 1 would otherwise start an activity.
        LockdownSettings.INSTANCE.saveBooleanPref(app, "ENABLE", false);
        activateAdmin();
        ScreenLocker.INSTANCE.performAction(app, 0);
        ScreenLocker.INSTANCE.performAction(app, 1);
        assertFalse(keyguard.isKeyguardLocked());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
