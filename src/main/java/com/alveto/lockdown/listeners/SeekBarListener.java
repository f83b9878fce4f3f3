/*
 * Seek bar callback interface whose nested class holds empty default bodies; implementers call
 * these from their own overrides, so each default currently does nothing.
 */
package com.alveto.lockdown.listeners;

import android.widget.SeekBar;

public interface SeekBarListener extends SeekBar.OnSeekBarChangeListener {

    public static final class SeekBarListenerDefaults {
        public static void onProgressChanged(SeekBarListener seekBarListener, SeekBar seekBar, int progress, boolean fromUser) {
        }

        public static void onStartTrackingTouch(SeekBarListener seekBarListener, SeekBar seekBar) {
        }

        public static void onStopTrackingTouch(SeekBarListener seekBarListener, SeekBar seekBar) {
        }
    }
}
