/*
 * Carries out a lock action chosen by an int, but only when the Lockdown setting is enabled, and
 * gives vibration feedback first. Action 0 locks through device admin when it is active and
 * otherwise launches LockActivity. Action 1 launches LockScreen when the write-settings permission
 * is granted and MainActivity otherwise. Action 2 sends a key event through a root shell. Any
 * other value only vibrates.
 */
package com.alveto.lockdown.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.alveto.lockdown.MainActivity;
import com.alveto.lockdown.R;
import com.alveto.lockdown.service.LockActivity;
import com.alveto.lockdown.service.LockScreen;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class ScreenLocker {

    public static final ScreenLocker INSTANCE = new ScreenLocker();
    // Sends the power key event through a root shell.
    private final void sendPowerKey(Context context) {
        // Declared outside the inner try so the finally block can close it on every path.
        OutputStream out = null;
        try {
            try {
                // If starting su or writing to it throws, the catch below shows the
                // device_need_root toast.
                out = java.lang.Runtime.getRuntime().exec("su").getOutputStream();
                // The trailing newline ends the command so the shell runs it.
                String lockCmd = "input keyevent 26\n";
                out.write(lockCmd.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {

                    Toast.makeText(context, R.string.device_need_root, Toast.LENGTH_SHORT).show();
                }

        } finally {
            // Closing ends the shell's input; a failure while closing is ignored.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {


                }

            }

        }

    }
    /**
     * When the setting is disabled nothing happens, not even the vibration.
     */
    public final void performAction(Context context, int action) {
        LockdownSettings settings = LockdownSettings.INSTANCE;
        if (settings.isEnabled(context)) {
            settings.vibrateFeedback(context);
            PendingIntent pendingIntent;
            Intent intent;
            switch(action) {
                case 0:
                    if (settings.isDeviceAdminActive(context)) {
                        settings.lockScreen(context);
                    } else {
                        try {
                            intent = new Intent(context, LockActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an
                            // activity; any failure while sending is swallowed without a trace in
                            // this branch.
                            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            pendingIntent.send();
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 1:
                    if (settings.hasWriteSettingsPermission(context)) {
                        try {
                            intent = new Intent(context, LockScreen.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            pendingIntent.send();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Without the permission, MainActivity is opened instead of
                            // LockScreen.
                            intent = new Intent(context, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            pendingIntent.send();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    // This is the last case, so no break is needed.
                    sendPowerKey(context);
            }
        }

    }
    private ScreenLocker() {
    }
}
