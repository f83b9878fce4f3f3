/*
 * Runs as an accessibility service that locks the screen on a double home-button press or on a
 * double tap outside a one-pixel overlay, and wakes the screen while it is off. A broadcast
 * receiver registered in onCreate follows screen-off and screen-on to arm or disarm the
 * orientation listener and the media session, and shows or hides the overlay on the enable
 * broadcast. Accessibility window events decide whether the overlay is visible. Every wake goes
 * through acquireAndScheduleRelease, which takes the wake lock and has ServiceHandler release it
 * shortly afterwards.
 */
package com.alveto.lockdown.service

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Message
import android.os.PowerManager
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

import androidx.media.VolumeProviderCompat

import com.alveto.lockdown.util.LocaleHelper
import com.alveto.lockdown.util.LockdownSettings
import com.alveto.lockdown.util.ScreenLocker

import java.lang.ref.WeakReference

class DoubleTapService : AccessibilityService() {
    private var overlayView: View? = null
    private var windowManager: WindowManager? = null
    private var overlayShown = false
    private var orientationListener: OrientationEventListener? = null
    private var powerManager: PowerManager? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var mediaSession: MediaSessionCompat? = null

    /**
     * Time of the previous home-key close-dialogs broadcast, compared with the next one to detect
     * a double press.
     */
    private var lastCloseTime: Long = 0
    private var receiverRegistered = false
    private var currentPackage = ""
    /**
     * Message codes and delay for serviceHandler; ServiceHandler compares msg.what against these
     * fields, so the codes must stay distinct.
     */
    private val releaseWhat = 2
    private val releaseDelayMs = 100L
    private val lockWhat = 3
    private val extraWindowMs = 200
    /**
     * Built during field initialization, so the handler uses the looper of the thread constructing
     * the service.
     */
    private val serviceHandler = ServiceHandler(this)
    private val reasonKey = "reason"
    private val homeKeyValue = "homekey"

    private val screenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // On Pie or newer the enabled setting is checked again before the accessibility lock
        // action runs; older versions pass the configured lock type to ScreenLocker.
        private fun lockDevice(service: DoubleTapService, context: Context) {
            if (LockdownSettings.isPieOrNewer()) {
                if (LockdownSettings.isEnabled(service)) {
                    LockdownSettings.vibrateFeedback(service)
                    service.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
                }
            } else {
                val ctx = service.applicationContext
                ScreenLocker.INSTANCE.performAction(ctx, LockdownSettings.getLockType(context))
            }
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts missing a context, intent or action are ignored.
            if (context == null || intent == null || intent.action == null) return
            val action = intent.action
            val enabled = LockdownSettings.isEnabled(context)
            when (action) {
                Intent.ACTION_SCREEN_OFF -> {
                    // The flag is stored on every screen transition, even when the feature is
                    // disabled, so it always matches the last screen broadcast.
                    LockdownSettings.saveBooleanPref(context, "SCREEN_OFF", true)
                    if (enabled) {
                        // Volume wake and pick-up wake are armed only on screen-off with the
                        // feature enabled; screen-on disarms both unconditionally.
                        setMediaSessionActive(LockdownSettings.isVolumeButtonEnabled(context))
                        if (LockdownSettings.isPickPhoneEnabled(context)) {
                            orientationListener?.enable()
                        }
                    }
                }

                Intent.ACTION_SCREEN_ON -> {
                    LockdownSettings.saveBooleanPref(context, "SCREEN_OFF", false)
                    setMediaSessionActive(false)
                    orientationListener?.disable()
                }

                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> {
                    val reason = intent.getStringExtra(reasonKey)
                    if (reason != null && homeKeyValue == reason) {
                        // A second home press inside the tap window locks the screen
                        if (System.currentTimeMillis() - lastCloseTime > 60L && System.currentTimeMillis() - lastCloseTime < LockdownSettings.getTapDelay(this@DoubleTapService) + 150) {
                            if (LockdownSettings.isHomeButtonEnabled(context)) {
                                // The lock runs on serviceHandler 100 ms later rather than inside
                                // onReceive.
                                serviceHandler.postDelayed({
                                    lockDevice(
                                        this@DoubleTapService,
                                        context
                                    )
                                }, 100L)
                            }
                        }
                        // Updated on every home press, locked or not, so a third quick press pairs
                        // with the second.
                        lastCloseTime = System.currentTimeMillis()
                    }
                }

                "com.ixledor.doubletap.ACTION_ENABLE" -> {
                    // Both settings are re-read on each broadcast; showOverlay and hideOverlay
                    // ignore repeated calls through overlayShown.
                    if (enabled && LockdownSettings.isHomeScreenEnabled(context)) {
                        showOverlay()
                    } else {
                        hideOverlay()
                    }
                }

                "android.media.VOLUME_CHANGED_ACTION" -> {
                    Log.d("JDOE", "VOLUME_CHANGE_ACTION")
                }
            }
        }
    }

    /**
     * Set to 1 once a wake fires and back to -1 on an unknown reading, so holding the device in
     * the same range wakes it only once.
     */
    var orientation = -1

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Events are ignored unless the service and the home-screen option are on and no text
        // input is active.
        if (LockdownSettings.isEnabled(this) && LockdownSettings.isHomeScreenEnabled(this) && !LockdownSettings.isTextInputActive(
                this
            ) && event != null && event.className != null
        ) {
            // Events whose class is not a resolvable activity are dropped so they cannot toggle
            // the overlay; the one launcher class named here passes on devices matched by
            // isPixelDevice.
            if (!(isPixelDevice() && event.className.toString() == "com.google.android.apps.nexuslauncher.NexusLauncherActivity") && !isActivityAvailable(
                    event.packageName.toString(), event.className.toString()
                )
            ) {
                return
            }
            currentPackage = event.packageName.toString()
            // The overlay only catches taps while the home launcher is in front
            if (isHomeLauncher(currentPackage)) {
                overlayView?.visibility = View.VISIBLE
            } else {
                overlayView?.visibility = View.GONE
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // Created once and reused; acquireAndScheduleRelease acquires it with a 2000 ms timeout.
        wakeLock = powerManager?.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE, packageName)

        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        filter.addAction("com.ixledor.doubletap.ACTION_ENABLE")
        registerReceiver(screenReceiver, filter)
        // Set only after registration succeeds, so onDestroy unregisters only a receiver that was
        // registered.
        receiverRegistered = true

        // Wakes the device once it is held near upright while the screen is off
        orientationListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_GAME) {
            override fun onOrientationChanged(degrees: Int) {
                if (degrees < 0 || degrees == -1) {
                    orientation = -1
                    return
                }
                // Example: readings of 3 or 358 degrees fire a wake, 180 does nothing. After
                // firing, the listener disables itself until the next screen-off re-enables it.
                if ((degrees in 0 until 6 || 355 <= degrees && degrees < 361) && orientation != 1) {
                    orientationListener?.disable()
                    acquireAndScheduleRelease()
                    orientation = 1
                }
            }
        }

        setupMediaSession()
        // Runs last because it may add the overlay at once, which needs windowManager set above.
        setupOverlayView()
    }

    override fun onDestroy() {
        // unregisterReceiver throws for a receiver that is not registered, so the flag guards
        // against a second call.
        if (receiverRegistered) {
            unregisterReceiver(screenReceiver)
            receiverRegistered = false
        }
        orientationListener?.disable()
        releaseMediaSession()
        hideOverlay()
        super.onDestroy()
    }

    override fun onInterrupt() {}

    override fun onServiceConnected() {
        super.onServiceConnected()
        // A fresh info object is assigned, so the settings in effect are exactly the ones set
        // here.
        val info = AccessibilityServiceInfo()
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC
        info.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS
        info.notificationTimeout = 0L
        serviceInfo = info
    }

    /**
     * Returns a fixed start mode whatever the intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY

    fun releaseWakeLock() {
        // Releasing a wake lock that is not held throws, which can happen once the 2000 ms timeout
        // has already released it.
        if (wakeLock?.isHeld!!) wakeLock?.release()
    }

    fun hideOverlay() {
        // Removes the view only if it was added; overlayShown prevents a second removeView.
        if (overlayShown && overlayView != null && windowManager != null) {
            windowManager?.removeView(overlayView)
            overlayShown = false
        }
    }

    fun setMediaSessionActive(active: Boolean) {
        mediaSession?.setActive(active)
    }

    private fun setupMediaSession() {
        mediaSession = MediaSessionCompat(this, packageName)
        mediaSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mediaSession?.setPlaybackState(PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0L, 0.0f).build())
        mediaSession?.setPlaybackToRemote(createVolumeProvider())
    }

    private fun setupOverlayView() {
        overlayView = View(this)
        overlayView?.setOnTouchListener(object : View.OnTouchListener {
            private var lastTouchTime = 0L

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // ACTION_OUTSIDE: a touch anywhere outside the 1x1 overlay
                if (event.action == MotionEvent.ACTION_OUTSIDE) {
                    val delay = System.currentTimeMillis() - lastTouchTime
                    // Example with a tap delay of 300 ms: taps at 1000 and 1400 give 400, under
                    // 450, so the screen locks. lastTouchTime starts at 0, so the first tap never
                    // locks.
                    if (delay < LockdownSettings.getTapDelay(this@DoubleTapService) + 150) {
                        if (LockdownSettings.isPieOrNewer()) {
                            if (LockdownSettings.isEnabled(this@DoubleTapService)) {
                                LockdownSettings.vibrateFeedback(this@DoubleTapService)
                                performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN)
                            }
                        } else {
                            ScreenLocker.INSTANCE.performAction(
                                this@DoubleTapService, LockdownSettings.getLockType(
                                    this@DoubleTapService
                                )
                            )
                        }
                    }
                    // Set after every outside tap, locked or not, so each tap is measured against
                    // the one before it.
                    lastTouchTime = System.currentTimeMillis()
                }
                // Every touch is reported as consumed.
                return true
            }
        })
        // At creation the overlay appears only if the home-screen option is set; the enable
        // broadcast toggles it later.
        if (LockdownSettings.isHomeScreenEnabled(this)) showOverlay()
    }

    private fun releaseMediaSession() {
        mediaSession?.release()
    }

    private fun createVolumeProvider(): VolumeProviderCompat {
        // The provider starts from the stream's current and maximum volume read here.
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        return VolumeProvider(maxVolume, volume, this)
    }

    private fun createOverlayParams(): WindowManager.LayoutParams {
        // A 1x1 window; on Oreo and newer the overlay window type is required for app windows
        // drawn over others.
        val layoutParams = WindowManager.LayoutParams(
            1,
            1,
            if (LockdownSettings.isOreoOrNewer()) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            PixelFormat.TRANSPARENT
        )
        layoutParams.gravity = Gravity.BOTTOM
        return layoutParams
    }

    private fun isActivityAvailable(packageName: String, className: String): Boolean {
        return try {
            // Any exception, including a component that cannot be found, counts as not available.
            packageManager.getActivityInfo(ComponentName(packageName, className), 0) != null
        } catch (e: Exception) {
            false
        }
    }

    private fun isHomeLauncher(packageName: String): Boolean {
        return try {
            val intent = Intent("android.intent.action.MAIN")
            intent.addCategory("android.intent.category.HOME")
            val resolveActivity =
                packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            // On devices matched by isPixelDevice the resolved default HOME package must be the
            // settings package and the event package a fixed launcher package; elsewhere the event
            // package must equal the default HOME package. Any failure returns false.
            if (isPixelDevice()) {
                resolveActivity!!.activityInfo.packageName == "com.android.settings" &&
                        packageName == "com.google.android.apps.nexuslauncher"
            } else resolveActivity!!.activityInfo.packageName == packageName
        } catch (e: Exception) {
            false
        }
    }

    private fun isPixelDevice(): Boolean {
        val model = Build.MODEL
        val product = Build.PRODUCT
        // Case-insensitive substring match on the device model and product name.
        return product.contains("pixel", ignoreCase = true) || model.contains(
            "pixel",
            ignoreCase = true
        ) || model.contains("nocturne", ignoreCase = true) || model.contains(
            "atlas",
            ignoreCase = true
        )
    }

    // Wakes the screen; the handler releases the wake lock shortly after
    internal fun acquireAndScheduleRelease() {
        wakeLock?.acquire(2000L)
        // Dropping a pending release before posting a new one pushes it back: wakes at 0 and 80 ms
        // release at 180 ms, not at 100.
        if (serviceHandler.hasMessages(releaseWhat)) serviceHandler.removeMessages(releaseWhat)
        serviceHandler.sendEmptyMessageDelayed(releaseWhat, releaseDelayMs)
    }

    override fun attachBaseContext(base: Context?) {
        // Resources resolve through the locale-wrapped context; base must not be null.
        super.attachBaseContext(LocaleHelper.INSTANCE.wrapContext(base!!))
    }

    fun showOverlay() {
        // Without overlay permission nothing is added and overlayShown stays false, so a later
        // call retries.
        if (!overlayShown && overlayView != null && windowManager != null && LockdownSettings.hasOverlayPermission(
                this
            )
        ) {
            windowManager!!.addView(overlayView, createOverlayParams())
            overlayShown = true
        }
    }

    private class ServiceHandler(service: DoubleTapService) : Handler() {
        private val serviceRef = WeakReference(service)

        override fun handleMessage(msg: Message) {
            // Messages arriving after the service has been collected are dropped.
            val service = serviceRef.get() ?: return
            if (msg.what == service.releaseWhat) {
                service.releaseWakeLock()
            } else if (msg.what == service.lockWhat) {
                service.acquireAndScheduleRelease()
            }
        }
    }
}
