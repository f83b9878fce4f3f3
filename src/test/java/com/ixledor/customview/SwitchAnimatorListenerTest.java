/*
 * Checks the state SwitchAnimatorListener leaves a SwitchButton in after onAnimationEnd, setting
 * and reading the button's animate state through SwitchButton's static accessors. A table pairs
 * each start state with its expected end state, and every row also checks that the checked flag
 * stays false. The switch state is tried last and alone, as the one step that turns checked on.
 */
package com.ixledor.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job E: the state step SwitchAnimatorListener takes when an animation ends. */
@RunWith(RobolectricTestRunner.class)
public class SwitchAnimatorListenerTest {

    @Test
    public void animationEndMovesEachStateToItsNext() {
        SwitchButton button = new SwitchButton(RuntimeEnvironment.getApplication());
        SwitchAnimatorListener listener = new SwitchAnimatorListener(button);
        int none = SwitchButton.getStateNone(button);
        int dragging = SwitchButton.getStateDragging(button);
        // Pending drag ends in dragging, dragging stays as it is, and pending reset and pending
        // settle both fall back to none.
        int[][] steps = {
                {SwitchButton.getStatePendingDrag(button), dragging},
                {dragging, dragging},
                {SwitchButton.getStatePendingReset(button), none},
                {SwitchButton.getStatePendingSettle(button), none},
        };
        for (int[] step : steps) {
            SwitchButton.setAnimateState(button, step[0]);
            listener.onAnimationEnd(null);
            // The message names the start state, so a failing row can be told apart from the
            // others.
            assertEquals("from state " + step[0], step[1], SwitchButton.getAnimateState(button));
            assertFalse(SwitchButton.isCheckedState(button));
        }

        // Only the switch step flips the checked state.
        SwitchButton.setAnimateState(button, SwitchButton.getStateSwitch(button));
        listener.onAnimationEnd(null);
        assertEquals(none, SwitchButton.getAnimateState(button));
        assertTrue(SwitchButton.isCheckedState(button));
    }
}
