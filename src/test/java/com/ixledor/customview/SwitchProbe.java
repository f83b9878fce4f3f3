package com.ixledor.customview;

/** Lets tests outside this package read a SwitchButton's state through its package accessors. */
public final class SwitchProbe {
    public static final int NONE = SwitchButton.getStateNone(null);
    public static final int PENDING_DRAG = SwitchButton.getStatePendingDrag(null);
    public static final int DRAGGING = SwitchButton.getStateDragging(null);

    private SwitchProbe() {
    }

    public static boolean isChecked(SwitchButton button) {
        return SwitchButton.isCheckedState(button);
    }

    public static int animateState(SwitchButton button) {
        return SwitchButton.getAnimateState(button);
    }
}
