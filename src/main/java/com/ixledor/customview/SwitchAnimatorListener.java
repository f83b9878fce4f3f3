/*
 * Listens to the switch's animator and, when an animation ends, moves the owning SwitchButton to
 * its next animation state through the button's static accessors. Each path then redraws with
 * postInvalidate, and the settle and switch paths also broadcast an event. The start, repeat and
 * cancel callbacks do nothing.
 */
package com.ixledor.customview;

import android.animation.Animator;

public final class SwitchAnimatorListener implements Animator.AnimatorListener {
    /**
     * The button whose animation state this listener reads and changes.
     */
    final SwitchButton switchButton;

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Move the switch on to the next animation state once the running animation has finished.
        final int i = SwitchButton.getAnimateState(switchButton);
        // While dragging, the end of an animation leaves the state untouched.
        if (i == SwitchButton.getStateDragging(switchButton)) {
            return;
        }
        // A pending drag becomes an active drag: the checked line colour is cleared to 0 and the
        // radius set to the button radius before the redraw.
        if (i == SwitchButton.getStatePendingDrag(switchButton)) {
            SwitchButton.setAnimateState(switchButton, SwitchButton.getStateDragging(switchButton));
            SwitchButton.ViewState viewState = SwitchButton.getViewState(switchButton);
            viewState.setCheckedLineColor(0);
            viewState.setRadius(SwitchButton.getButtonRadius(switchButton));
            switchButton.postInvalidate();
            return;
        }
        if (i == SwitchButton.getStatePendingReset(switchButton)) {
            SwitchButton.setAnimateState(switchButton, SwitchButton.getStateNone(switchButton));
            switchButton.postInvalidate();
            return;
        }
        if (i == SwitchButton.getStatePendingSettle(switchButton)) {
            SwitchButton.setAnimateState(switchButton, SwitchButton.getStateNone(switchButton));
            switchButton.postInvalidate();
            SwitchButton.broadcastEvent(switchButton);
            return;
        }
        // Only this path flips the checked value, and it does so before the state returns to none
        // and before the event is broadcast.
        if (i == SwitchButton.getStateSwitch(switchButton)) {
            SwitchButton.setCheckedState(switchButton, !SwitchButton.isCheckedState(switchButton));
            SwitchButton.setAnimateState(switchButton, SwitchButton.getStateNone(switchButton));
            switchButton.postInvalidate();
            SwitchButton.broadcastEvent(switchButton);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    SwitchAnimatorListener(SwitchButton switchButton) {
        this.switchButton = switchButton;
    }
}
