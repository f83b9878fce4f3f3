/*
 * Setup screen that shows whether the accessibility service and the overlay permission are in
 * place and lets the user act on each. Status icons are refreshed on every resume, so returning
 * from system settings updates them. The home button moves on only when LockdownSettings reports
 * no missing permission; otherwise it posts a message to the shared view model.
 */
package com.alveto.lockdown.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alveto.lockdown.R;
import com.alveto.lockdown.ViewIds;
import com.alveto.lockdown.base.BaseFragment;
import com.alveto.lockdown.model.AppBundle;
import com.alveto.lockdown.util.LockdownSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class WelcomeFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_welcome;
    }

    @Override
    public void initViews(View view) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /*
         * When the layout is clicked, it will navigate corresponding events
         *  */
        ((RelativeLayout) findCachedView(ViewIds.batteryLayout)).setOnClickListener(v -> onAccessibilityClick(WelcomeFragment.this, v));

        ((RelativeLayout) findCachedView(ViewIds.overlayLayout)).setOnClickListener(v -> onOverlayClick(WelcomeFragment.this, v));

        ((TextView) findCachedView(ViewIds.homeButton)).setOnClickListener(v -> onHomeClick(WelcomeFragment.this, v));


    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts Boolean.TRUE through the hide-action-bar event's setValue each time the screen
        // returns.
        getMainViewModel().getHideActionBarEvent().setValue(Boolean.TRUE);

        /* Show done or next icons depending on the accessibility and overlay states */
        if (LockdownSettings.INSTANCE.isAccessibilityServiceEnabled(Objects.requireNonNull(getContext()))) {
            ((ImageView) findCachedView(ViewIds.accessibilityStatusIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_done, null));
        } else {
            ((ImageView) findCachedView(ViewIds.accessibilityStatusIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_next, null));
        }
        // Each status row gets the done icon when its condition holds and the next icon otherwise;
        // passing a null theme to getDrawable resolves the drawable without theme attributes.
        if (LockdownSettings.INSTANCE.hasOverlayPermission(Objects.requireNonNull(getContext()))) {
            ((ImageView) findCachedView(ViewIds.overlayStatusIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_done, null));
        } else {
            ((ImageView) findCachedView(ViewIds.overlayStatusIcon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_next, null));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /*
     * Fires the accessibility event unless the accessibility service is already enabled
     *  */
    private static void onAccessibilityClick(final WelcomeFragment welcomeFragment, View v)
    {
        // Does nothing once the accessibility service is enabled; otherwise it only fires the
        // accessibility event and leaves the response to the view model's observers.
        if (!LockdownSettings.INSTANCE.isAccessibilityServiceEnabled(Objects.requireNonNull(welcomeFragment.getContext()))) {
            welcomeFragment.getMainViewModel().getAccessibilityEvent().call();
        }
    }

    /*
     * Opens the overlay permission settings unless the permission is already granted
     *  */
    private static void onOverlayClick(final WelcomeFragment welcomeFragment, View v)
    {
        if (!LockdownSettings.INSTANCE.hasOverlayPermission(Objects.requireNonNull(welcomeFragment.getContext()))) {
            // A package: URI with this app's package name makes the settings screen open on this
            // app's overlay entry.
            Uri uri = Uri.parse("package:" + Objects.requireNonNull(welcomeFragment.getContext()).getPackageName());
            welcomeFragment.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", uri));
        }
    }

    /*
     * When text button is clicked, it will navigate to this method
     *  */
    private static void onHomeClick(final WelcomeFragment welcomeFragment, View v)
    {
        // Checks all required permissions at once. With none missing, it posts the HOME_TAG_ROOT
        // destination and then the start event; with any missing, it posts the permission_notify
        // string as a message and stays on this screen.
        if (!LockdownSettings.INSTANCE.isPermissionMissing(Objects.requireNonNull(welcomeFragment.getContext()))) {
            welcomeFragment.getMainViewModel().getNavigationEvent().setValue(new AppBundle("HOME_TAG_ROOT", null));
            welcomeFragment.getMainViewModel().getStartEvent().call();
        } else {
            welcomeFragment.getMainViewModel().getMessageEvent().setValue(welcomeFragment.getString(R.string.permission_notify));
        }
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    /**
     * Lookup cache emptied in onDestroyView; only non-null results are stored, so a missing id is
     * searched again on every call.
     */
    public View findCachedView(int id) {
        Map<Integer, View> map = this.viewCache;
        View view2 = map.get(id);
        if (view2 == null) {
            View view = getView();
            View view3 = null;
            if (!(view == null || (view3 = view.findViewById(id)) == null)) {
                map.put(id, view3);
            }
            view2 = view3;
        }
        return view2;
    }
}
