/*
 * HomeFragment is a settings screen in which each row flips a stored preference through
 * LockdownSettings and shows the new value in a SwitchButton or a label. Views are fetched through
 * findCachedView, which keeps them in viewCache until onDestroyView clears it. initViews wires the
 * row clicks to private handlers. onResume re-reads every switch from the stored prefs, resets
 * settings whose permissions are missing, and sends the enable broadcast. The home-button and
 * double-tap toggles can open a permission dialog that leads to LockActivity, while the lock-type
 * dialog writes LOCK_TYPE as 0, 1 or 2 and may send the user to the system write-settings screen.
 */
package com.alveto.lockdown.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog

import com.ixledor.customview.SwitchButton
import com.alveto.lockdown.R
import com.alveto.lockdown.ViewIds
import com.alveto.lockdown.model.AppBundle
import com.alveto.lockdown.util.LockdownSettings
import com.alveto.lockdown.base.BaseFragment
import com.alveto.lockdown.service.LockActivity

class HomeFragment : BaseFragment() {
    /**
     * Maps view ids to views found in the current hierarchy. It must be emptied when the view is
     * destroyed, or later lookups would return views from the old, detached layout.
     */
    @JvmField
    val viewCache = mutableMapOf<Int, View>()
    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    /**
     * Every id here is cast without a null check, so each must resolve to a RelativeLayout in
     * fragment_home. Each listener passes this fragment to its handler.
     */
    override fun initViews(view: View) {
        (findCachedView(ViewIds.itemPersonalize) as RelativeLayout).setOnClickListener { view ->
            onPersonalizeClick(this, view)
        }
        (findCachedView(ViewIds.itemAbout) as RelativeLayout).setOnClickListener { view ->
            onAboutClick(this, view)
        }
        (findCachedView(ViewIds.itemEnable) as RelativeLayout).setOnClickListener { view ->
            onEnableClick(this, view)
        }
        (findCachedView(ViewIds.itemVolumeButton) as RelativeLayout).setOnClickListener { view ->
            onVolumeButtonClick(this, view)
        }
        (findCachedView(ViewIds.itemPickPhone) as RelativeLayout).setOnClickListener { view ->
            onPickPhoneClick(this, view)
        }
        (findCachedView(ViewIds.itemHomeButton) as RelativeLayout).setOnClickListener { view ->
            onHomeButtonClick(this, view)
        }
        (findCachedView(ViewIds.itemHomeScreen) as RelativeLayout).setOnClickListener { view ->
            onDoubleTapClick(this, view)
        }
        (findCachedView(ViewIds.itemMenu) as RelativeLayout).setOnClickListener { view ->
            onMenuClick(this, view)
        }
        (findCachedView(ViewIds.itemLockType) as RelativeLayout).setOnClickListener { view ->
            onLockTypeClick(this, view)
        }
        (findCachedView(ViewIds.itemDialer) as RelativeLayout).setOnClickListener { view ->
            onDialerClick(this, view)
        }
    }

    /**
     * Looks up a view by id, caching it for later calls.
     * */
     fun findCachedView(id: Int): View? {
        // A cache hit returns at once. A miss searches the fragment's root view and stores only
        // non-null results, so an id that is not found is searched again on every call. The result
        // is null while there is no view or the id is absent.
        return viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }

    /**
     * Clears the view cache.
     * */
    override fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Releases the `viewCache`.
     * */
    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super so that the next findCachedView call searches the new hierarchy instead
        // of returning stale views.
        clearViewCache()
    }

    override fun onResume() {
        super.onResume()
        // Restores the host's chrome for this screen: no back button, action bar shown, and the
        // app name as title.
        mainViewModel.backButtonEvent.setValue(false)
        mainViewModel.hideActionBarEvent.setValue(false)
        mainViewModel.titleEvent.setValue(getString(R.string.app_name))
        context?.let {
            val enabled = LockdownSettings.isEnabled(it)
            // The volume row is hidden only when lockdown is enabled on Android S or newer. It is
            // shown again on the next resume once either condition fails.
            if (enabled && LockdownSettings.isAndroidSOrNewer()) {
                (findCachedView(ViewIds.itemVolumeButton) as RelativeLayout).visibility = View.GONE
            } else {
                (findCachedView(ViewIds.itemVolumeButton) as RelativeLayout).visibility = View.VISIBLE
            }

            // 双击锁屏也取消
            if (!LockdownSettings.isDeviceAdminActive(it) && !LockdownSettings.isPieOrNewer()) {
                // Runs before the switches below are synced, so on pre-Pie devices without device
                // admin both home switches show off.
                LockdownSettings.saveBooleanPref(requireContext(), "HOME_SCREEN", false)
                LockdownSettings.saveBooleanPref(requireContext(), "HOME_BUTTON", false)
            }

            // 启动后设置SwitchButton状态
            (findCachedView(ViewIds.switchEnable) as SwitchButton).setChecked(LockdownSettings.isEnabled(it))
            (findCachedView(ViewIds.switchVolumeButton) as SwitchButton).setChecked(LockdownSettings.isVolumeButtonEnabled(it))
            (findCachedView(ViewIds.switchPickPhone) as SwitchButton).setChecked(LockdownSettings.isPickPhoneEnabled(it))
            (findCachedView(ViewIds.switchHomeButton) as SwitchButton).setChecked(LockdownSettings.isHomeButtonEnabled(it))
            (findCachedView(ViewIds.switchHomeScreen) as SwitchButton).setChecked(LockdownSettings.isHomeScreenEnabled(it))

            // 加这个是为了防止用户强制关闭WriteSetting权限，归0设置
            if (!LockdownSettings.hasWriteSettingsPermission(it) && LockdownSettings.getIntPref(it, "LOCK_TYPE", 0) == 1) {
                // Runs before the label is read. Example: stored LOCK_TYPE 1 with write-settings
                // access revoked becomes 0, and the label shows lock_type entry 0. The array is
                // indexed by the stored value, so it needs an entry for each type from 0 to 2.
                LockdownSettings.saveIntPref(it, "LOCK_TYPE", 0)
            }
            (findCachedView(ViewIds.lockTypeValue) as TextView).text =
                resources.getStringArray(R.array.lock_type)[LockdownSettings.getLockType(it)]

            (findCachedView(ViewIds.itemLockType) as RelativeLayout).visibility =
                if (LockdownSettings.isPieOrNewer()) View.GONE else View.VISIBLE

            // Sent on every resume, after the pref adjustments above have been saved.
            LockdownSettings.broadcastAction(it, "com.ixledor.doubletap.ACTION_ENABLE")

            if (LockdownSettings.isPickPhoneEnabled(it)) {
                // Only ever set to true here; disabling pick-phone does not clear it.
                LockdownSettings.saveBooleanPref(it, "VIP_USER", true)
            }
        }
    }

    private fun onPersonalizeClick(fragment: HomeFragment, view: View) {
        // Posts the navigation target first, then fires clickEvent.
        fragment.mainViewModel.navigationEvent.setValue(AppBundle("PERSONALIZE_TAG", null))
        fragment.mainViewModel.clickEvent.call()
    }

    private fun onAboutClick(fragment: HomeFragment, view: View) {
        fragment.mainViewModel.navigationEvent.setValue(AppBundle("ABOUT_TAG", null))
    }

    /**
     * Reads the stored flag, saves its negation and sets the switch to match, so the switch
     * follows the pref and not its own touch state.
     */
    private fun onEnableClick(fragment: HomeFragment, view: View) {
        fragment.context?.let {
            val enabled = LockdownSettings.isEnabled(it)
            LockdownSettings.saveBooleanPref(it, "ENABLE", !enabled)
            (fragment.findCachedView(ViewIds.switchEnable) as SwitchButton).setChecked(!enabled)
        }

        // Sits outside the let block, so the broadcast is attempted even when context is null and
        // receives it as a nullable argument.
        LockdownSettings.broadcastAction(fragment.context, "com.ixledor.doubletap.ACTION_ENABLE")
    }

    /**
     * Same read, negate, save and sync pattern as enable, but with no broadcast.
     */
    private fun onVolumeButtonClick(fragment: HomeFragment, view: View) {
        fragment.context?.let {
            val volumeButton = LockdownSettings.isVolumeButtonEnabled(it)
            LockdownSettings.saveBooleanPref(it, "VOLUME_BUTTON", !volumeButton)
            (fragment.findCachedView(ViewIds.switchVolumeButton) as SwitchButton).setChecked(!volumeButton)
        }
    }

    /**
     * Same toggle pattern for PICK_PHONE. The VIP_USER effect in onResume happens only on the next
     * resume.
     */
    private fun onPickPhoneClick(fragment: HomeFragment, view: View) {
        fragment.context?.let {
            val pickPhone = LockdownSettings.isPickPhoneEnabled(it)
            LockdownSettings.saveBooleanPref(it, "PICK_PHONE", !pickPhone)
            (fragment.findCachedView(ViewIds.switchPickPhone) as SwitchButton).setChecked(!pickPhone)
        }
    }

    private fun onHomeButtonClick(fragment: HomeFragment, view: View) {
        fragment.context?.let {
            val homeButton = LockdownSettings.isHomeButtonEnabled(it)
            // The pref is saved as true before any permission check. Cancelling the dialog is what
            // reverts it.
            LockdownSettings.saveBooleanPref(it, "HOME_BUTTON", !homeButton)
            (fragment.findCachedView(ViewIds.switchHomeButton) as SwitchButton).setChecked(!homeButton)

            // 引导用户开启锁屏权限
            if (!LockdownSettings.isDeviceAdminActive(it) && !homeButton && !LockdownSettings.isPieOrNewer()) {
                fragment.showPermissionDialog()
            }
        }
    }

    private fun onDoubleTapClick(fragment: HomeFragment, view: View) {
        fragment.context?.let {
            val doubleTap = LockdownSettings.isHomeScreenEnabled(it)
            LockdownSettings.saveBooleanPref(it, "HOME_SCREEN", !doubleTap)
            (fragment.findCachedView(ViewIds.switchHomeScreen) as SwitchButton).setChecked(!doubleTap)

            // 引导用户开启锁屏权限
            if (LockdownSettings.isDeviceAdminActive(it) || doubleTap || LockdownSettings.isPieOrNewer()) {
                LockdownSettings.broadcastAction(it, "com.ixledor.doubletap.ACTION_ENABLE")
            } else {
                fragment.showPermissionDialog()
                fragment.mainViewModel.clickEvent.call()
            }
        }
    }

    private fun onMenuClick(fragment: HomeFragment, view: View) {
        // The menu row only fires donateEvent; the host decides what that does.
        fragment.mainViewModel.donateEvent.call()
    }

    private fun onLockTypeClick(fragment: HomeFragment, view: View) {
        fragment.showLockTypeDialog()
        fragment.mainViewModel.clickEvent.call()
    }

    private fun onDialerClick(fragment: HomeFragment, view: View) {
        // Opens the store page for a separate app package and does not touch any settings.
        LockdownSettings.openStoreListing(fragment.context, "com.mobile.icall.callios.dialer")
    }

    /**
     * 请求锁屏权限
     */
    private fun showPermissionDialog() {
        val builder = AppCompatAlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.permission))
        builder.setMessage(getString(R.string.request_lock_screen_permission))
        // Non-cancelable on the builder and again on the dialog, so only the two buttons can close
        // it.
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.ok)) { dialog, which ->
            onPermissionOk(this, dialog, which)
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, which ->
            onPermissionCancel(this, dialog, which)
        }
        val dialog = builder.create()
        dialog?.setCancelable(false)
        // The animation style is applied before show so that the opening transition uses it.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogTheme
        dialog?.show()
    }

    private fun onPermissionOk(fragment: HomeFragment, dialog: DialogInterface, which: Int) {
        // Launches LockActivity and leaves both prefs as the toggle saved them.
        fragment.startActivity(Intent(fragment.context, LockActivity::class.java))
    }

    private fun onPermissionCancel(fragment: HomeFragment, dialog: DialogInterface, which: Int) {
        // Reverts both options no matter which one opened the dialog. The null-safe lookups skip
        // switches that cannot be found.
        LockdownSettings.saveBooleanPref(fragment.requireContext(), "HOME_SCREEN", false)
        LockdownSettings.saveBooleanPref(fragment.requireContext(), "HOME_BUTTON", false)
        fragment.findCachedView(ViewIds.switchHomeButton)?.let { view ->
            (view as SwitchButton).setChecked(false)
        }
        fragment.findCachedView(ViewIds.switchHomeScreen)?.let { view ->
            (view as SwitchButton).setChecked(false)
        }
    }

    /**
     * 申请修改系统设置权限
     */
    private fun requestWriteSettings() {
        // Opens the system page that grants write-settings access to this package. The message
        // event is posted as soon as the activity is started.
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:${requireContext().packageName}")
        )
        startActivity(intent)
        mainViewModel.messageEvent.setValue(getString(R.string.write_permission_sum))
    }

    private fun showLockTypeDialog() {
        val mView = LayoutInflater.from(activity).inflate(R.layout.dialog_lock_type, null)
        val itemLockNow = mView.findViewById<RelativeLayout>(R.id.item_lock_now)
        val itemLockNowRb = mView.findViewById<RadioButton>(R.id.item_lock_now_rb)
        val itemReduceTimeout = mView.findViewById<RelativeLayout>(R.id.item_reduce_timeout)
        val itemReduceTimeoutRb = mView.findViewById<RadioButton>(R.id.item_reduce_timeout_rb)
        val itemRootedLock = mView.findViewById<RelativeLayout>(R.id.item_rooted_lock)
        val itemRootedLockRb = mView.findViewById<RadioButton>(R.id.item_rooted_lock_rb)

        // Radio states come from the stored type. A value outside 0 to 2 leaves every radio
        // unchecked.
        val lockType = LockdownSettings.getLockType(requireContext())
        itemLockNowRb.setChecked(lockType == 0)
        itemReduceTimeoutRb.setChecked(lockType == 1)
        itemRootedLockRb.setChecked(lockType == 2)

        // Uses the platform AlertDialog, unlike the permission dialog. Only Cancel is a button; a
        // choice is made by clicking a row.
        val builder = AlertDialog.Builder(context)
        builder.setView(mView)
        builder.setTitle(resources.getString(R.string.lock_type))
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, which ->
            onLockTypeCancel(dialog, which)
        }

        val dialog = builder.create()
        dialog.window?.attributes?.windowAnimations = R.style.DialogTheme
        dialog.show()

        // Listeners are attached after show and capture this dialog so each choice can dismiss it.
        itemLockNow.setOnClickListener { view ->
            onLockNowSelected(itemLockNowRb, this, dialog, view)
        }

        itemReduceTimeout.setOnClickListener { view ->
            onReduceTimeoutSelected(itemReduceTimeoutRb, this, dialog, view)
        }

        itemRootedLock.setOnClickListener { view ->
            onRootedLockSelected(itemRootedLockRb, this, dialog, view)
        }
    }

    private fun onLockTypeCancel(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    private fun onLockNowSelected(itemLockNowRb: RadioButton, fragment: HomeFragment, dialog: AlertDialog, view: View) {
        itemLockNowRb.setChecked(true)
        // Saves type 0, sets the label from the array entry with the same index, then closes the
        // dialog.
        LockdownSettings.saveIntPref(fragment.requireContext(), "LOCK_TYPE", 0)
        (fragment.findCachedView(ViewIds.lockTypeValue) as TextView).text =
            fragment.resources.getStringArray(R.array.lock_type)[0]
        dialog.dismiss()
    }

    private fun onReduceTimeoutSelected(itemReduceTimeoutRb: RadioButton, fragment: HomeFragment, dialog: AlertDialog, view: View) {
        itemReduceTimeoutRb.setChecked(true)
        LockdownSettings.saveIntPref(fragment.requireContext(), "LOCK_TYPE", 1)
        (fragment.findCachedView(ViewIds.lockTypeValue) as TextView).text =
            fragment.resources.getStringArray(R.array.lock_type)[1]
        dialog.dismiss()

        // Checked after dismissal. If access is still missing on return, onResume resets the type
        // to 0.
        if (!LockdownSettings.hasWriteSettingsPermission(fragment.requireContext())) {
            fragment.requestWriteSettings()
        }
    }

    private fun onRootedLockSelected(itemRootedLockRb: RadioButton, fragment: HomeFragment, dialog: AlertDialog, view: View) {
        itemRootedLockRb.setChecked(true)
        (fragment.findCachedView(ViewIds.lockTypeValue) as TextView).text =
            fragment.resources.getStringArray(R.array.lock_type)[2]
        // Here the label is set before saving, but the result matches the other choices: type 2
        // with label entry 2.
        LockdownSettings.saveIntPref(fragment.requireContext(), "LOCK_TYPE", 2)
        dialog.dismiss()
    }

}
