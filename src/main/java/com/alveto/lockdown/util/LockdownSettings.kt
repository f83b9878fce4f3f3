/*
 * Stateless helpers that the app's screens and services call for preferences, device-admin
 * locking, vibration, permission checks and outbound intents. Every preference read and write goes
 * through the store returned by PreferenceHelper.getPreferences, keyed by plain names such as
 * ENABLE, VIBRATION or TAP_DELAY, and writes are queued with apply. Locking the screen depends on
 * this app's AdminReceiver being an active device admin, and uninstalling drops that admin first.
 * The permission check combines the overlay grant with a scan of enabled accessibility services
 * for DoubleTapService.
 */
package com.alveto.lockdown.util

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager

import com.ixledor.preference.PreferenceHelper
import com.alveto.lockdown.R
import com.alveto.lockdown.service.AdminReceiver
import com.alveto.lockdown.service.DoubleTapService

object LockdownSettings {

    /**
     * Removes this app's admin component only while it is active, and returns without effect on a
     * null context; the !! assumes the policy service exists.
     */
    private fun removeDeviceAdmin(context: Context?) {
        if (context == null) {
            return
        }
        val devicePolicyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?
        val deviceAdmin = ComponentName(context, AdminReceiver::class.java)
        if (devicePolicyManager!!.isAdminActive(deviceAdmin)) {
            devicePolicyManager.removeActiveAdmin(deviceAdmin)
        }
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a
     * following getIntPref already sees the new value.
     */
    fun saveIntPref(context: Context, preference: String, value: Int) {
        PreferenceHelper.getPreferences(context).edit().putInt(preference, value).apply()
    }

    fun saveStringPref(context: Context, preference: String, value: String) {
        PreferenceHelper.getPreferences(context).edit().putString(preference, value).apply()
    }

    /**
     * Does nothing on a null context; otherwise it offers a chooser that shares the app name as
     * subject and the store link as text.
     */
    fun shareApp(context: Context?) {
        if (context != null) {
            val title = context.getString(R.string.app_name)
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            val link = "https://play.google.com/store/apps/details?id=" + "com.alveto.lockdown"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            shareIntent.putExtra(Intent.EXTRA_TEXT, link)
            val chooserIntent = Intent.createChooser(shareIntent, "Share via...")
            context.startActivity(chooserIntent)
        }
    }

    /**
     * Admin rights are removed first because the system will not uninstall an active device admin.
     * NEW_TASK lets a non-activity context open the uninstall screen, and any failure is silently
     * dropped.
     */
    fun uninstallApp(context: Context) {
        try {
            removeDeviceAdmin(context)
            val packageUri = Uri.parse("package:" + context.applicationContext.packageName)
            val uninstallIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri)
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(uninstallIntent)
        } catch (ignore: Exception) {}
    }

    /**
     * The VIBRATION preference falls back to 25 when unset; a stored value of 0 or less turns
     * feedback off because vibrateFor skips non-positive times.
     */
    fun vibrateFeedback(context: Context) {
        vibrateFor(context, getIntPref(context, "VIBRATION", 25))
    }

    fun vibrateFor(mContext: Context, vibrationTime: Int) {
        // The default amplitude lets the device pick its own strength.
        val amplitude = VibrationEffect.DEFAULT_AMPLITUDE
        if (vibrationTime > 0) {
            val vibrator = mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // From Oreo on, vibration uses a one-shot VibrationEffect, while earlier releases use
            // the plain millisecond overload; a value of 25 vibrates for 25 ms on both paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(vibrationTime.toLong(), amplitude))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(vibrationTime.toLong())
            }
        }
    }

    fun openDeveloperPage(context: Context) {
        try {
            val googlePlayLink = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID"
            val playStoreIntent = Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayLink))
            context.startActivity(playStoreIntent)
        } catch (ignore: Exception) {}
    }

    /**
     * The market scheme targets an installed store app. With no handler, ActivityNotFoundException
     * is swallowed and nothing opens; a null context also does nothing.
     */
    fun openStoreListing(context: Context?, packageName: String) {
        val uri = Uri.parse("market://details?id=$packageName")
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context?.startActivity(goToMarket)
        } catch (ignore: ActivityNotFoundException) {}
    }

    fun openPrivacyPolicy(context: Context) {
        try {
            val link = "https://appstudio.example/policy"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            context.startActivity(intent)
        } catch (ignore: Exception) {}
    }

    fun hasOverlayPermission(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    fun hasWriteSettingsPermission(context: Context): Boolean {
        return Settings.System.canWrite(context)
    }

    fun getBooleanPref(context: Context, preference: String, defValue: Boolean): Boolean {
        return PreferenceHelper.getPreferences(context).getBoolean(preference, defValue)
    }

    /**
     * Falls back to 50 when TAP_DELAY was never saved.
     */
    fun getTapDelay(context: Context): Int {
        return getIntPref(context, "TAP_DELAY", 50)
    }

    fun getIntPref(context: Context, preference: String, defValue: Int): Int {
        return PreferenceHelper.getPreferences(context).getInt(preference, defValue)
    }

    fun getLockType(context: Context): Int {
        return getIntPref(context, "LOCK_TYPE", 0)
    }

    fun getStringPref(context: Context, preference: String, defValue: String): String? {
        return PreferenceHelper.getPreferences(context).getString(preference, defValue)
    }

    /**
     * Defaults to true, so the feature counts as on until ENABLE is saved as false; the !! throws
     * on a null context.
     */
    fun isEnabled(context: Context?): Boolean {
        return getBooleanPref(context!!, "ENABLE", true)
    }

    fun isHomeButtonEnabled(context: Context): Boolean {
        return getBooleanPref(context, "HOME_BUTTON", false)
    }

    fun isHomeScreenEnabled(context: Context): Boolean {
        return getBooleanPref(context, "HOME_SCREEN", false)
    }

    fun isTextInputActive(context: Context): Boolean {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isAcceptingText())
            return true
        return false
    }

    fun isOreoOrNewer(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    fun isPieOrNewer(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
    }

    fun isPackageInstalled(context: Context, targetPackage: String): Boolean {
        val pm = context.packageManager
        val installedApplications = pm.getInstalledApplications(0)
        for (info in installedApplications) {
            if (info.packageName == targetPackage) {
                return true
            }
        }
        return false
    }

    fun isPickPhoneEnabled(context: Context): Boolean {
        return getBooleanPref(context, "PICK_PHONE", false)
    }

    fun needsStartSetup(context: Context): Boolean = getBooleanPref(context, "START_SETUP", false)

    fun isSupported(context: Context?): Boolean {
        return true
    }

    /**
     * True only while AdminReceiver is an active device admin, which is what lockNow in lockScreen
     * requires.
     */
    fun isDeviceAdminActive(context: Context): Boolean {
        val policyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?
        val adminReceiver = ComponentName(context, AdminReceiver::class.java)
        return policyManager!!.isAdminActive(adminReceiver)
    }

    fun isAndroidSOrNewer(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager

        // FEEDBACK_ALL_MASK returns enabled services of every feedback type, so the match does not
        // depend on which feedback type DoubleTapService declares.
        for (enabledService in accessibilityManager
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK))
        {
            val enabledServiceInfo = enabledService.id
            // The expected id has the short form "com.alveto.lockdown/.service.DoubleTapService".
            // Moving DoubleTapService out of the service subpackage, or renaming it, stops this
            // match.
            val matcher = context.packageName + "/.service." + DoubleTapService::class.java.simpleName

            // The first enabled service whose id contains the expected form ends the scan with
            // true; an empty service list falls through to false.
            if (enabledServiceInfo.contains(matcher))
                return true
        }

        return false
    }

    fun isVolumeButtonEnabled(context: Context): Boolean {
        return getBooleanPref(context, "VOLUME_BUTTON", false)
    }

    /**
     * lockNow throws SecurityException unless this app is an active device admin, so
     * isDeviceAdminActive is the matching precondition.
     */
    fun lockScreen(context: Context?) {
        if (context == null)
            return
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager?
        dpm!!.lockNow()
    }

    /**
     * Missing means either the overlay grant or the accessibility service is absent; through
     * short-circuiting, the service scan runs only when the overlay permission is granted.
     */
    fun isPermissionMissing(context: Context): Boolean {
        return !hasOverlayPermission(context) || !isAccessibilityServiceEnabled(context)
    }

    /**
     * Sends an implicit broadcast that carries only the action string, and sends nothing on a null
     * context; AdminReceiver uses it to announce that admin was enabled.
     */
    fun broadcastAction(context: Context?, action: String) {
        context?.let {
            val intent = Intent(action)
            it.sendBroadcast(intent)
        }
    }

    /**
     * SENDTO with a bare mailto URI limits the chooser to email apps, with the address and the app
     * name as subject prefilled; a failure to start is swallowed.
     */
    fun sendFeedbackEmail(context: Context) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        val emails = arrayOf("feedback@appstudio.example")
        intent.putExtra(Intent.EXTRA_EMAIL, emails)
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
        try {
            context.startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (ignore: java.lang.Exception) {}
    }

    fun saveBooleanPref(context: Context, preference: String, value: Boolean) {
        PreferenceHelper.getPreferences(context).edit().putBoolean(preference, value).apply()
    }
}
