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
import java.util.Objects;

public final class PersonalizeFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_personalize;
    }

    @Override
    public void initViews(View view) {

        ((SeekBar) findCachedView(ViewIds.vibrationSeekBar)).setOnSeekBarChangeListener(new SeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                SeekBarListener.SeekBarListenerDefaults.onProgressChanged(this, seekBar, i, z);
                Context context = PersonalizeFragment.this.getContext();
                if (context != null) {
                    PersonalizeFragment personalizeFragment = PersonalizeFragment.this;
                    LockdownSettings lockdownSettings = LockdownSettings.instance;
                    // Skips all work when the progress already equals the stored value, so
                    // onResume writing the stored value back into the bar neither saves nor
                    // vibrates. Otherwise the value is snapped down to a multiple of 5, so 37
                    // becomes 35. It is saved before setProgress(35), which may call this method
                    // again with 35; that call finds 35 stored and does nothing.
                    if (lockdownSettings.getIntPref(context, "VIBRATION", 25) != i) {
                        int i2 = (i / 5) * 5;
                        Objects.requireNonNull(seekBar);
                        lockdownSettings.saveIntPref(context, "VIBRATION", i2);
                        seekBar.setProgress(i2);
                        // Vibrates for the snapped duration as immediate feedback.
                        lockdownSettings.vibrateFor(context, i2);
                        ((TextView) personalizeFragment.findCachedView(ViewIds.vibrationValueText)).setText(i2 + " ms");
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
            public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                SeekBarListener.SeekBarListenerDefaults.onProgressChanged(this, seekBar, i, z);
                Context context = PersonalizeFragment.this.getContext();
                if (context != null) {
                    PersonalizeFragment personalizeFragment = PersonalizeFragment.this;
                    // Snaps down to a multiple of 25, so 60 becomes 50. There is no stored-value
                    // check, so every callback saves again, including those from setProgress in
                    // onResume. The label adds 150, so 50 shows as 200 ms.
                    int i2 = (i / 25) * 25;
                    Objects.requireNonNull(seekBar);
                    seekBar.setProgress(i2);
                    LockdownSettings.instance.saveIntPref(context, "TAP_DELAY", i2);
                    ((TextView) personalizeFragment.findCachedView(ViewIds.tapDelayValueText)).setText(i2 + 150 + " ms");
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
            if (!LockdownSettings.instance.hasWriteSettingsPermission(Objects.requireNonNull(getContext()))
                    && LockdownSettings.instance.getLockType(Objects.requireNonNull(getContext())) == 1) {
                LockdownSettings.instance.saveIntPref(Objects.requireNonNull(getContext()), "LOCK_TYPE", 0);
            }


            /* Display vibration value */
            int vibrationValue = LockdownSettings.instance.getIntPref(context, "VIBRATION", 25);
            ((SeekBar) findCachedView(ViewIds.vibrationSeekBar)).setProgress(vibrationValue);
            ((TextView) findCachedView(ViewIds.vibrationValueText)).setText(vibrationValue + " ms");

            /* Display Delay Tap value */
            int tapDelayValue = LockdownSettings.instance.getIntPref(context, "TAP_DELAY", 50);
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

    public Map<Integer, View> viewCache5 = new LinkedHashMap<>();

    @Override
    public void clearViewCache() {
        // Called from onDestroyView, both here and in the base class, so references into a
        // destroyed hierarchy are dropped.
        this.viewCache5.clear();
    }

    /**
     * Lazily caches views by id from the current root view; misses are not stored, so a lookup
     * before the view exists returns null and is retried on the next call.
     */
    public View findCachedView(int id) {
        Map<Integer, View> map = this.viewCache5;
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
