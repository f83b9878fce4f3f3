/*
 * Settings screen with two seek bars and a language row. The listeners, attached once in
 * initViews, snap the raw progress to a step, store it under VIBRATION or TAP_DELAY and update a
 * label. onResume reads the stored values back into the bars and labels and shows the current
 * language. Tapping the language row posts a LANGUAGE_TAG destination to the shared view model.
 */
package com.alveto.lockdown.home;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alveto.lockdown.R;
import com.alveto.lockdown.ViewIds;
import com.alveto.lockdown.base.BaseFragment;
import com.alveto.lockdown.listeners.SeekBarListener;
import com.alveto.lockdown.model.AppBundle;
import com.alveto.lockdown.util.LocaleHelper;
import com.alveto.lockdown.util.LockdownSettings;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PersonalizeFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_personalize;
    }

    @Override
    public void initViews(View view) {

        ((SeekBar) findCachedView(ViewIds.vibrationSeekBar)).setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SeekBarListener.SeekBarListenerDefaults.onProgressChanged(this, seekBar, progress, fromUser);
                Context context = getContext();
                if (context != null) {
                    // Skips all work when the progress already equals the stored value, so
                    // onResume writing the stored value back into the bar neither saves nor
                    // vibrates. Otherwise the value is snapped down to a multiple of 5, so 37
                    // becomes 35. It is saved before setProgress(35), which may call this method
                    // again with 35; that call finds 35 stored and does nothing.
                    if (LockdownSettings.INSTANCE.getIntPref(context, "VIBRATION", 25) != progress) {
                        int snapped = (progress / 5) * 5;
                        LockdownSettings.INSTANCE.saveIntPref(context, "VIBRATION", snapped);
                        seekBar.setProgress(snapped);
                        // Vibrates for the snapped duration as immediate feedback.
                        LockdownSettings.INSTANCE.vibrateFor(context, snapped);
                        ((TextView) findCachedView(ViewIds.vibrationValueText)).setText(snapped + " ms");
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                SeekBarListener.SeekBarListenerDefaults.onStartTrackingTouch(this, seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SeekBarListener.SeekBarListenerDefaults.onStopTrackingTouch(this, seekBar);
            }
        });

        ((SeekBar) findCachedView(ViewIds.tapDelaySeekBar)).setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SeekBarListener.SeekBarListenerDefaults.onProgressChanged(this, seekBar, progress, fromUser);
                Context context = getContext();
                if (context != null) {
                    // Snaps down to a multiple of 25, so 60 becomes 50. There is no stored-value
                    // check, so every callback saves again, including those from setProgress in
                    // onResume. The label adds 150, so 50 shows as 200 ms.
                    int snapped = (progress / 25) * 25;
                    seekBar.setProgress(snapped);
                    LockdownSettings.INSTANCE.saveIntPref(context, "TAP_DELAY", snapped);
                    ((TextView) findCachedView(ViewIds.tapDelayValueText)).setText(snapped + 150 + " ms");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                SeekBarListener.SeekBarListenerDefaults.onStartTrackingTouch(this, seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                SeekBarListener.SeekBarListenerDefaults.onStopTrackingTouch(this, seekBar);
            }
        });

        ((LinearLayout) findCachedView(ViewIds.languageLayout)).setOnClickListener(v -> onLanguageClick(this, v));

    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts the back button event, the title and the start event on every resume, as the other
        // screens do.
        getMainViewModel().getBackButtonEvent().setValue(Boolean.TRUE);
        getMainViewModel().getTitleEvent().setValue(getString(R.string.personalize));
        getMainViewModel().getStartEvent().call();


        Context context = getContext();
        // Stored values are read only while attached; the defaults are 25 for vibration and 50 for
        // tap delay, which displays as 200 ms.
        if (context != null) {

            /*Without permission to change system settings, lock type 1 falls back to 0*/
            if (!LockdownSettings.INSTANCE.hasWriteSettingsPermission(context)
                    && LockdownSettings.INSTANCE.getLockType(context) == 1) {
                LockdownSettings.INSTANCE.saveIntPref(context, "LOCK_TYPE", 0);
            }


            /* Display vibration value */
            int vibrationValue = LockdownSettings.INSTANCE.getIntPref(context, "VIBRATION", 25);
            ((SeekBar) findCachedView(ViewIds.vibrationSeekBar)).setProgress(vibrationValue);
            ((TextView) findCachedView(ViewIds.vibrationValueText)).setText(vibrationValue + " ms");

            /* Display Delay Tap value */
            int tapDelayValue = LockdownSettings.INSTANCE.getIntPref(context, "TAP_DELAY", 50);
            ((SeekBar) findCachedView(ViewIds.tapDelaySeekBar)).setProgress(tapDelayValue);
            ((TextView) findCachedView(ViewIds.tapDelayValueText)).setText(tapDelayValue + 150 + " ms");

            /* Display language setting */
            ((TextView) findCachedView(ViewIds.languageText)).setText(LocaleHelper.INSTANCE.getCurrentLanguageLabel(context));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /*
     * When this view is clicked, it will navigate to language selection view
     *  */
    private static void onLanguageClick(final PersonalizeFragment personalizeFragment, View v)
    {
        // Navigation is left to observers of the navigation event; the destination carries the tag
        // and no extra data.
        personalizeFragment.getMainViewModel().getNavigationEvent().setValue(new AppBundle("LANGUAGE_TAG", null));
    }

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        // Called from onDestroyView, both here and in the base class, so references into a
        // destroyed hierarchy are dropped.
        this.viewCache.clear();
    }

    /**
     * Lazily caches views by id from the current root view; misses are not stored, so a lookup
     * before the view exists returns null and is retried on the next call.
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
