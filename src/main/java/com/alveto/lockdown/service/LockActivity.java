/*
 * Activity with no layout of its own that shows a localized, non-cancelable dialog asking the user
 * to allow screen locking. OK starts the system device-admin request for AdminReceiver and closes
 * the activity. Cancel only closes it, so the activity never outlives the dialog choice.
 */
package com.alveto.lockdown.service;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.alveto.lockdown.R;
import com.alveto.lockdown.util.LocaleHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LockActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base)
    {
        // Applies the saved language to the base context before the activity uses it, so getString
        // in the dialog returns text in that language.
        super.attachBaseContext(LocaleHelper.INSTANCE.wrapContext(LocaleHelper.INSTANCE.wrapContextWithLanguage(base, LocaleHelper.INSTANCE.getSavedLanguage(base))));
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        showPermissionDialog();
    }

    /*
    * Create AlertDialog to show authorization to lock phones for users
    * */
    private void showPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.permission));
        builder.setMessage(getString(R.string.request_lock_screen_permission));
        // Non-cancelable, so back or an outside tap cannot dismiss it; the only exits are the two
        // buttons, and both finish the activity.
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.ok),  (d, id) -> {
            onPermissionOk(this, d, id);
        });
        builder.setNegativeButton(getString(R.string.cancel), (d, id) -> {
            onPermissionCancel(this,d, id);
        });
        Dialog alertDialog = builder.create();

        if (alertDialog.getWindow() != null) {
            // Shown as an overlay window; Android O and later require TYPE_APPLICATION_OVERLAY in
            // place of TYPE_SYSTEM_ALERT for app overlays, and either type needs the overlay
            // permission.
            alertDialog.getWindow().setType((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        }
        if (alertDialog.getWindow() != null) {
            WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
            if (wmlp != null) {
                // Window animations come from the DialogTheme style resource.
                wmlp.windowAnimations = R.style.DialogTheme;
            }
        }

        alertDialog.show();
    }

    /*
     * Launch Device policy manager to request authorize application
     * */
    private void launchAdminRequest()
    {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, com.alveto.lockdown.service.AdminReceiver.class));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.request_lock_screen_permission));
        startActivity(intent);
    }

    private static void onPermissionOk(final LockActivity lockActivity,DialogInterface d, int id)
    {
        lockActivity.launchAdminRequest();
        // Finishing right after startActivity leaves the system admin screen in front; its result
        // is not awaited here.
        lockActivity.finish();
    }

    private static void onPermissionCancel(final LockActivity lockActivity,DialogInterface d, int id)
    {
        lockActivity.finish();
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();
}
