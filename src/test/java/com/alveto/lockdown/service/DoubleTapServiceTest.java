/*
 * Starts DoubleTapService through Robolectric and feeds it what the system would send: enable,
 * screen and home broadcasts, outside touches on its one-pixel overlay, volume adjustments and
 * accelerometer readings. Settings are saved with LockdownSettings before the event that should
 * act on them, because the tests expect each change to apply at the next broadcast or touch. The
 * checks read shadows: the global actions performed, the vibrator's last duration, the overlays
 * added and the wake lock's hold count.
 */
package com.alveto.lockdown.service;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import com.alveto.lockdown.util.LockdownSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

/**
 * DoubleTapService as Android runs it: created by the system, driven by broadcasts, touches on its
 * overlay, volume keys and sensor readings. The app times taps and home presses with
 * System.currentTimeMillis, which Robolectric does not redirect to its clock in app classes, so
 * those gaps are real sleeps; the handler delays run on Robolectric's looper clock.
 */
@RunWith(RobolectricTestRunner.class)
public class DoubleTapServiceTest {
    /**
     * Broadcasting this action makes the service reread its settings and add or remove the
     * overlay, as the tests below show.
     */
    private static final String ACTION_ENABLE = "com.ixledor.doubletap.ACTION_ENABLE";
    /**
     * A lock appears as a single GLOBAL_ACTION_LOCK_SCREEN in the performed list, so a second lock
     * would no longer equal this list.
     */
    private static final List<Integer> LOCKED = Collections.singletonList(GLOBAL_ACTION_LOCK_SCREEN);

    private final Context context = RuntimeEnvironment.getApplication();

    private void set(String key, boolean on) {
        LockdownSettings.INSTANCE.saveBooleanPref(context, key, on);
    }

    /**
     * Idling the main looper after sending lets the receivers run before the caller asserts.
     */
    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    private void pressHome() {
        // A home press arrives as ACTION_CLOSE_SYSTEM_DIALOGS with reason homekey; idling runs the
        // receiver at once.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        ShadowLooper.idleMainLooper();
    }

    private List<View> overlays(DoubleTapService service) {
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The service's window manager is a WindowManagerImpl, whose shadow keeps the views added
        // to it, so this list holds the service's overlays.
        return ((ShadowWindowManagerImpl) Shadow.extract((WindowManagerImpl) windowManager)).getViews();
    }

    private static void tapOutside(View overlay) {
        // ACTION_OUTSIDE at 0,0 with zero times is used: only the action matters for a touch
        // outside the overlay's window.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
    }

    private long vibratedMs() {
        // The shadow keeps the duration of the last vibration; 0 means nothing vibrated.
        return shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void enableBroadcastShowsOverlayWhereDoubleOutsideTapLocks() {
        set("ENABLE", true);
        ShadowSettings.setCanDrawOverlays(true);
        // ENABLE is on but HOME_SCREEN is not yet set, so creating the service adds no overlay.
        DoubleTapService service = Robolectric.setupService(DoubleTapService.class);
        assertTrue(overlays(service).isEmpty());

        set("HOME_SCREEN", true);
        broadcast(ACTION_ENABLE);
        assertEquals(1, overlays(service).size());
        View overlay = overlays(service).get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
        // The overlay is one pixel square and of type TYPE_APPLICATION_OVERLAY; the ACTION_OUTSIDE
        // events sent below reach it.
        assertEquals(1, params.width);
        assertEquals(1, params.height);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);

        tapOutside(overlay);
        // One outside tap is not enough; only the second, sent right after it, locks.
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        tapOutside(overlay);
        // 25 ms is the vibration length Personalize shows when nothing is stored.
        assertEquals(25, vibratedMs());
        assertEquals(LOCKED, shadowOf(service).getGlobalActionsPerformed());

        set("HOME_SCREEN", false);
        broadcast(ACTION_ENABLE);
        // With HOME_SCREEN off, the next enable broadcast removes the overlay.
        assertTrue(overlays(service).isEmpty());
    }

    @Test
    public void noOverlayWithoutOverlayPermission() {
        set("HOME_SCREEN", true);
        // Without the overlay permission, HOME_SCREEN alone does not add a window.
        ShadowSettings.setCanDrawOverlays(false);
        DoubleTapService service = Robolectric.setupService(DoubleTapService.class);
        broadcast(ACTION_ENABLE);
        assertTrue(overlays(service).isEmpty());
    }

    @Test
    public void withEnableOffDoubleTapDoesNotLockAndBroadcastRemovesOverlay() {
        set("HOME_SCREEN", true);
        ShadowSettings.setCanDrawOverlays(true);
        DoubleTapService service = Robolectric.setupService(DoubleTapService.class);
        // The overlay exists straight after setup because HOME_SCREEN was saved before the service
        // was created.
        View overlay = overlays(service).get(0);

        set("ENABLE", false);
        // ENABLE is turned off after setup and without a broadcast, so it is checked at tap time:
        // no lock and no vibration.
        tapOutside(overlay);
        tapOutside(overlay);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        assertEquals(0, vibratedMs());

        broadcast(ACTION_ENABLE);
        assertTrue(overlays(service).isEmpty());
    }

    @Test
    public void doubleHomePressLocksOneHundredMsLaterWhenHomeButtonOn() throws InterruptedException {
        set("HOME_BUTTON", true);
        LockdownSettings.INSTANCE.saveIntPref(context, "TAP_DELAY", 1000); // window 60..1150 ms
        DoubleTapService service = Robolectric.setupService(DoubleTapService.class);

        pressHome();
        pressHome(); // well under 60 ms after the first: one press reported twice, ignored
        // 200 ms of looper time passes, more than the 100 ms lock delay, so a lock queued by this
        // pair would already show.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());

        // A real sleep is needed because the gap between presses is measured with
        // System.currentTimeMillis, which the looper clock does not move; 100 ms falls inside the
        // window.
        Thread.sleep(100);
        pressHome();
        // The lock waits on a handler delay, so nothing has been performed straight after the
        // second press.
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(LOCKED, shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void doubleHomePressDoesNotLockWhenHomeButtonOff() throws InterruptedException {
        set("HOME_BUTTON", false);
        LockdownSettings.INSTANCE.saveIntPref(context, "TAP_DELAY", 1000); // window 60..1150 ms
        DoubleTapService service = Robolectric.setupService(DoubleTapService.class);

        pressHome();
        Thread.sleep(100);
        pressHome();
        // Two presses 100 ms apart lock when HOME_BUTTON is on; with it off, 200 ms of looper time
        // passes and no action is performed.
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
    }

    @Test
    public void screenOffArmsVolumeKeyAndPickUpWakeAndScreenOnDisarmsThem() {
        set("ENABLE", true);
        set("VOLUME_BUTTON", true);
        set("PICK_PHONE", true);
        // The sensor is added before setupService, so it is registered with SensorManager when the
        // service is created.
        Sensor accelerometer = addAccelerometer();
        DoubleTapService service = Robolectric.setupService(DoubleTapService.class);
        MediaSessionCompat session = mediaSession(service);
        // The latest wake lock at this point is taken to be the one made while the service was set
        // up.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        broadcast(Intent.ACTION_SCREEN_OFF);
        assertTrue(session.isActive());
        // onAdjustVolume is called on the provider directly, as the helper below explains; the
        // wake lock being held is how the wake shows.
        volumeProvider(session).onAdjustVolume(1);
        assertTrue(wakeLock.isHeld());
        // After 100 ms on the looper clock, the wake lock has been released again.
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertFalse(wakeLock.isHeld());

        // Counting from here leaves out the hold caused by the volume key above.
        int wakes = shadowOf(wakeLock).getTimesHeld();
        holdUpright(accelerometer);
        // Two upright readings in a row give one more hold, not two: the pick-up wake fires once
        // until a flat reading resets it.
        holdUpright(accelerometer);
        assertEquals(wakes + 1, shadowOf(wakeLock).getTimesHeld());

        broadcast(Intent.ACTION_SCREEN_OFF);
        // SCREEN_ON after a fresh SCREEN_OFF deactivates the media session, and the count staying
        // at wakes + 1 below shows the sensor readings no longer wake the device.
        broadcast(Intent.ACTION_SCREEN_ON);
        assertFalse(session.isActive());
        tilt(accelerometer, 0f, 0f, 9.8f); // flat: resets the once-only guard, had the listener heard it
        holdUpright(accelerometer);
        assertEquals(wakes + 1, shadowOf(wakeLock).getTimesHeld());
    }

    @Test
    public void screenOffArmsNothingThatIsSwitchedOff() {
        set("ENABLE", false);
        set("VOLUME_BUTTON", true);
        set("PICK_PHONE", true);
        Sensor accelerometer = addAccelerometer();
        DoubleTapService service = Robolectric.setupService(DoubleTapService.class);
        MediaSessionCompat session = mediaSession(service);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        broadcast(Intent.ACTION_SCREEN_OFF);
        // With ENABLE off, turning the screen off activates neither the session nor the pick-up
        // wake.
        assertFalse(session.isActive());
        holdUpright(accelerometer);
        assertFalse(wakeLock.isHeld());

        set("ENABLE", true);
        set("VOLUME_BUTTON", false);
        set("PICK_PHONE", false);
        // With ENABLE on but both features off, turning the screen off still arms nothing.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(session.isActive());
        holdUpright(accelerometer);
        assertFalse(wakeLock.isHeld());
    }

    private Sensor addAccelerometer() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        return accelerometer;
    }

    private void holdUpright(Sensor accelerometer) {
        // 9.8 on the y axis is gravity along the phone's long axis, the reading of a phone held
        // upright.
        tilt(accelerometer, 0f, 9.8f, 0f);
    }

    private void tilt(Sensor accelerometer, float x, float y, float z) {
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
    }

    /** The service keeps its media session private and exposes no getter. */
    private static MediaSessionCompat mediaSession(DoubleTapService service) {
        // The private field is read by name, so renaming it in the service breaks this helper.
        return ReflectionHelpers.getField(service, "mediaSession");
    }

    /**
     * The system hands volume keys to the provider installed with setPlaybackToRemote; neither
     * MediaSession nor MediaSessionCompat exposes it, and Robolectric's session binder does not route
     * MediaController.adjustVolume to it.
     */
    private static android.media.VolumeProvider volumeProvider(MediaSessionCompat session) {
        // mVolumeProvider is read by name from the platform MediaSession that Robolectric runs, so
        // the name must match that class's field.
        return ReflectionHelpers.getField(session.getMediaSession(), "mVolumeProvider");
    }
}
