/*
 * Handles device-admin broadcasts. When the system reports that admin rights were granted and this
 * receiver is confirmed active, it sends an app-wide enable action through
 * LockdownSettings.broadcastAction.
 */
package com.alveto.lockdown.service

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.alveto.lockdown.util.LockdownSettings

class AdminReceiver : DeviceAdminReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        // A broadcast without an action cannot match the enable check, so handling ends once the
        // base class has processed it.
        if (intent.action == null)
            return

        if (intent.action.equals(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)) {
            val policyManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE).let { it as DevicePolicyManager }
            val adminReceiver = ComponentName(context, AdminReceiver::class.java)

            if (policyManager.isAdminActive(adminReceiver))
                LockdownSettings.broadcastAction(context, "com.ixledor.doubletap.ACTION_ENABLE")
        }
    }
}
