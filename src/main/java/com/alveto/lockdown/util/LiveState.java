package com.alveto.lockdown.util;

import android.util.Log;

import androidx.lifecycle.j;
import androidx.lifecycle.p;
import androidx.lifecycle.q;

import e.h.a.b_2;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LiveState<T> extends p<T> {
    public static final Companion Companion = new Companion();
    /**
     * True from a set until the first delivery. This makes each value reach observers at most
     * once.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    // Delivers the value only if it was set since the last delivery.
    private static final <T> void notifyIfPending(LiveState<T> liveState, q<? super T> observer, T it) {
        b_2.e(liveState, "this$0");
        b_2.e(observer, "$observer");
        // The atomic check-and-clear lets only the first wrapped observer receive a value, even
        // when several are registered.
        if (liveState.pending.compareAndSet(true, false)) {
            observer.a(it);
        }
    }
    @Override
    public void e(j owner, final q<? super T> observer) {
        b_2.e(owner, "owner");
        b_2.e(observer, "observer");
        if (d()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }
        // The observer is wrapped, so every delivery passes through the pending check.
        super.e(owner, value -> notifyIfPending(this, observer, value));
    }
    @Override
    public void j(T t) {
        // Set before the value is handed on, so the wrapped observer sees the flag when the value
        // arrives.
        this.pending.set(true);
        super.j(t);
    }
    public final void call() {
        this.h(null);
    }
    public static final class Companion {
        private Companion() {
        }
    }
}
