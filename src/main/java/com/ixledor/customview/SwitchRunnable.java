/*
 * Posted as a deferred step on a SwitchButton: it starts the pending drag only when the button is
 * not already animating.
 */
package com.ixledor.customview;

final class SwitchRunnable implements Runnable {
    @Override
    public final void run() {
        if (!SwitchButton.isInAnimating(switchButton)) {
            SwitchButton.startPendingDrag(switchButton);
        }
    }

    SwitchRunnable(SwitchButton switchButton) {
        this.switchButton = switchButton;
    }

    final SwitchButton switchButton;
}
