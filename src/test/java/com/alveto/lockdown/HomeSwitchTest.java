/*
 * Drives Home's five switch rows through row taps and raw touch events, then checks each switch
 * against the boolean setting read back through LockdownSettings. Each test grants permissions and
 * launches MainActivity so that Home is the screen shown. The row-tap test calls settle after each
 * tap, and the switch-tap and hold tests call it after their touches, so the switch animation has
 * ended before state is read. ROWS links each row to its switch, its setting key and the default
 * used when reading, so one table feeds both the stored-value loop and the row-tap loop.
 */
package com.alveto.lockdown;

import static com.alveto.lockdown.AppDriver.context;
import static com.alveto.lockdown.AppDriver.grantPermissions;
import static com.alveto.lockdown.AppDriver.launch;
import static com.alveto.lockdown.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.alveto.lockdown.util.LockdownSettings;
import com.ixledor.customview.SwitchButton;
import com.ixledor.customview.SwitchProbe;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/** Job E (issue 6): Home's switches follow the stored settings, by row tap, switch tap and hold. */
@RunWith(RobolectricTestRunner.class)
public class HomeSwitchTest {

    /** Row id, switch id, setting key, and the setting's default. */
    private static final Object[][] ROWS = {
            {ViewIds.itemEnable, ViewIds.switchEnable, "ENABLE", true},
            {ViewIds.itemHomeScreen, ViewIds.switchHomeScreen, "HOME_SCREEN", false},
            {ViewIds.itemHomeButton, ViewIds.switchHomeButton, "HOME_BUTTON", false},
            {ViewIds.itemVolumeButton, ViewIds.switchVolumeButton, "VOLUME_BUTTON", false},
            {ViewIds.itemPickPhone, ViewIds.switchPickPhone, "PICK_PHONE", false},
    };

    /**
     * Reads with the row's own default, so a key that was never saved still yields the value Home
     * would show; for example, an unset PICK_PHONE reads false.
     */
    private static boolean setting(String key, boolean defValue) {
        return LockdownSettings.INSTANCE.getBooleanPref(context(), key, defValue);
    }

    /** Lets any running switch animation finish, frame by frame. */
    private static void settle() {
        // 50 steps of 20 ms move the main looper clock one second in total, in steps small enough
        // for each frame callback to run in turn.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
        }
    }

    private static void touch(SwitchButton button, int action) {
        long now = SystemClock.uptimeMillis();
        // The event lands at the switch's centre, which is inside its bounds whatever its size;
        // down time and event time share one timestamp.
        MotionEvent event = MotionEvent.obtain(now, now, action, button.getWidth() / 2f, button.getHeight() / 2f, 0);
        button.dispatchTouchEvent(event);
        // MotionEvent objects come from a pool, and recycle returns this one once it has been
        // dispatched.
        event.recycle();
    }

    private static MainActivity launchHome() {
        grantPermissions();
        return launch();
    }

    @Test
    public void eachSwitchShowsItsStoredSetting() {
        // Each setting is stored as the opposite of its default, so a switch that only showed the
        // default would fail the check below.
        for (Object[] row : ROWS) {
            LockdownSettings.INSTANCE.saveBooleanPref(context(), (String) row[2], !(Boolean) row[3]);
        }
        MainActivity activity = launchHome();

        for (Object[] row : ROWS) {
            SwitchButton button = activity.findViewById((Integer) row[1]);
            assertEquals((String) row[2], !(Boolean) row[3], SwitchProbe.isChecked(button));
        }
    }

    @Test
    public void tappingARowFlipsItsSettingOnceAndTheSwitchWithIt() {
        MainActivity activity = launchHome();

        for (Object[] row : ROWS) {
            String key = (String) row[2];
            // The value is read the same way before and after the tap, so the expected result is
            // its negation whatever earlier rows in the loop changed.
            boolean before = setting(key, (Boolean) row[3]);
            tap(activity.findViewById((Integer) row[0]));
            settle();

            assertEquals(key, !before, setting(key, (Boolean) row[3]));
            assertEquals(key, !before, SwitchProbe.isChecked(activity.findViewById((Integer) row[1])));
        }
    }

    @Test
    public void tapOnTheSwitchFlipsTheSettingOnce() {
        MainActivity activity = launchHome();
        SwitchButton button = activity.findViewById(ViewIds.switchPickPhone);
        // A zero width would mean the switch was never laid out, and the centred touches below
        // would land at 0,0.
        assertTrue(button.getWidth() > 0);

        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        settle();

        // PICK_PHONE starts false, so one down-up pair must turn it on exactly once; a double flip
        // would read false again.
        assertTrue(setting("PICK_PHONE", false));
        assertTrue(SwitchProbe.isChecked(button));
    }

    @Test
    public void heldPressGrabsTheSwitchForDragging() {
        MainActivity activity = launchHome();
        SwitchButton button = activity.findViewById(ViewIds.switchPickPhone);

        // Frames wait for the clock, so the grab animation is still running right after the delay.
        ShadowChoreographer.setPaused(true);

        touch(button, MotionEvent.ACTION_DOWN);
        // With frames paused, 100 ms is long enough for the hold to be recognised but the
        // animation cannot advance, so the state is still the pending one.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
        assertEquals(SwitchProbe.PENDING_DRAG, SwitchProbe.animateState(button));

        // settle moves the clock forward, letting the paused frames run and the grab animation
        // finish in the dragging state.
        settle();
        assertEquals(SwitchProbe.DRAGGING, SwitchProbe.animateState(button));
        // A hold only grabs the switch; the setting keeps its default of false.
        assertFalse(setting("PICK_PHONE", false));
    }
}
