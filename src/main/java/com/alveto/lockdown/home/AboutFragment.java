/*
 * About screen that shows a version label and wires each row to a LockdownSettings action or a
 * MainViewModel event. On every resume it pushes the back button event, the title and the start
 * event to the shared view model. Views are looked up through findCachedView, whose cache is
 * emptied when the view is destroyed.
 */
package com.alveto.lockdown.home;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.alveto.lockdown.R;
import com.alveto.lockdown.ViewIds;
import com.alveto.lockdown.base.BaseFragment;
import com.alveto.lockdown.util.LockdownSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import unnamed.ClickListener;

public final class AboutFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_about;
    }

    @Override
    public void initViews(View view) {
        ((TextView) findCachedView(ViewIds.versionText)).setText(getString(R.string.version) + ": 1.8.2");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Listeners attached below replace any earlier ones on the same views, since
        // setOnClickListener keeps only one per view.
        super.onActivityCreated(savedInstanceState);

        /*
         * When relative layout is clicked, it will navigate corresponding events
         *  */
        ((RelativeLayout) findCachedView(ViewIds.feedbackLayout)).setOnClickListener(v -> onFeedbackClick(this, v));

        ((RelativeLayout) findCachedView(ViewIds.rateLayout)).setOnClickListener(v -> onRateClick(this, v));

        ((RelativeLayout) findCachedView(ViewIds.shareLayout)).setOnClickListener(new ClickListener());

        ((RelativeLayout) findCachedView(ViewIds.privacyLayout)).setOnClickListener(v -> onPrivacyClick(this, v));

        ((RelativeLayout) findCachedView(ViewIds.termsLayout)).setOnClickListener(v -> onTermsClick(this, v));

        ((RelativeLayout) findCachedView(ViewIds.licenseLayout)).setOnClickListener(v -> onLicenseClick(this, v));


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted each time the screen returns: Boolean.TRUE through the back button event's
        // setValue, the localized title through the title event's setValue, then the start event.
        getMainViewModel().getBackButtonEvent().setValue(Boolean.TRUE);
        getMainViewModel().getTitleEvent().setValue(getString(R.string.about_application));
        getMainViewModel().getStartEvent().call();
    }

    private static void onFeedbackClick(final AboutFragment aboutFragment, View v)
    {
        // Only fires the rating event; what happens next is decided by the view model's observers.
        aboutFragment.getMainViewModel().getRatingEvent().call();
    }

    private static void onRateClick(final AboutFragment aboutFragment, View v)
    {
        // Each handler below needs a context; requireNonNull throws if a click arrives after the
        // fragment is detached.
        LockdownSettings.INSTANCE.openDeveloperPage(Objects.requireNonNull(aboutFragment.getContext()));
    }

    /*
     * Public entry point that forwards to onShareClick
     *  */
    public static void dispatchShareClick(AboutFragment aboutFragment, View v)
    {
        onShareClick(aboutFragment, v);
    }

    private static void onShareClick(final AboutFragment aboutFragment, View v)
    {
        LockdownSettings.INSTANCE.shareApp(Objects.requireNonNull(aboutFragment.getContext()));
    }

    private static void onPrivacyClick(final AboutFragment aboutFragment, View v)
    {
        LockdownSettings.INSTANCE.openPrivacyPolicy(Objects.requireNonNull(aboutFragment.getContext()));
    }

    private static void onTermsClick(final AboutFragment aboutFragment, View v)
    {
        LockdownSettings.INSTANCE.sendFeedbackEmail(Objects.requireNonNull(aboutFragment.getContext()));
    }

    private static void onLicenseClick(final AboutFragment aboutFragment, View v)
    {
        LockdownSettings.INSTANCE.uninstallApp(Objects.requireNonNull(aboutFragment.getContext()));
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        // Drops cached references so that lookups after the view is recreated search the new
        // hierarchy.
        viewCache.clear();
    }

    /**
     * Returns the view with the given id from the current root view and remembers hits. A null
     * result is never stored, so a lookup made before the view exists, or for an id absent from
     * the layout, is retried on the next call. For example, a call before onCreateView returns
     * null and leaves the map empty.
     */
    public View findCachedView(int id) {
        Map<Integer, View> map = viewCache;
        View ret = map.get(id);
        if (ret == null) {
            View view = getView();
            View view2 = null;
            if (!(view == null || (view2 = view.findViewById(id)) == null)) {
                map.put(id, view2);
            }
            ret = view2;
        }
        return ret;
    }
}
