/*
 * Tests LiveState's single-delivery rule under Robolectric: each test builds a Screen, registers
 * observers that append to plain lists, then sets or calls the state and compares what each list
 * received. The first test destroys one Screen and observes again from a fresh one. It checks that
 * a value already delivered is not replayed, and that a later value reaches only one of two
 * observers on the same owner. The second test checks that call() yields a single null once the
 * main looper has run.
 */
package com.alveto.lockdown.util;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job C: a LiveState value is delivered once, to one observer. */
@RunWith(RobolectricTestRunner.class)
public class LiveStateTest {

    /** A screen that observes: resumed on creation, destroyed on demand. */
    private static final class Screen implements LifecycleOwner {
        /**
         * The test reaches this registry directly, as before.lifecycle, to move an old screen to
         * DESTROYED.
         */
        private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

        Screen() {
            // Starting at RESUMED makes the owner active at once, so an observer added on it can
            // receive values without further lifecycle steps.
            lifecycle.setCurrentState(Lifecycle.State.RESUMED);
        }

        @NonNull
        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }
    }

    @Test
    public void valueReachesOneObserverOnce() {
        LiveState<String> state = new LiveState<>();
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        Screen before = new Screen();
        state.observe(before, first::add);

        state.setValue("a");
        // The screen is re-created and observes again: the old value is not delivered again.
        before.lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        Screen after = new Screen();
        state.observe(after, first::add);
        state.observe(after, second::add);
        // The list still holds only "a": registering again on the new screen did not hand the old
        // value back.
        assertEquals(Collections.singletonList("a"), first);

        state.setValue("b");
        // "b" lands in the first list once and never in second, so a new value goes to a single
        // observer even when two are registered.
        assertEquals(Arrays.asList("a", "b"), first);
        assertEquals(Collections.emptyList(), second);
    }

    @Test
    public void callDeliversOnce() {
        LiveState<Void> state = new LiveState<>();
        List<Void> received = new ArrayList<>();
        state.observe(new Screen(), received::add);

        state.call();
        // Draining the main looper runs anything queued on the main thread before the check, so a
        // delivery posted there is counted.
        ShadowLooper.idleMainLooper();

        // Void has no values, so the one delivery shows up as a single null entry.
        assertEquals(Collections.singletonList(null), received);
    }
}
