/*
 * A MutableLiveData that hands each set value to observers at most once. setValue raises a pending
 * flag, and every observer is wrapped so that it clears the flag atomically before forwarding,
 * which means redelivery on resubscription or rotation is skipped.
 */
package com.alveto.lockdown.util;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LiveState<T> extends MutableLiveData<T> {
    private final AtomicBoolean pending = new AtomicBoolean(false);

    // Delivers the value only if it was set since the last delivery.
    private static final <T> void notifyIfPending(LiveState<T> liveState, Observer<? super T> observer, T it) {
        if (liveState.pending.compareAndSet(true, false)) {
            observer.onChanged(it);
        }
    }
    @Override
    public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
        // This only warns; with several observers the first to win compareAndSet receives the
        // value and the others find the flag cleared and are skipped.
        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }
        super.observe(owner, value -> notifyIfPending(this, observer, value));
    }
    @Override
    public void setValue(T value) {
        this.pending.set(true);
        super.setValue(value);
    }
    /**
     * postValue later runs the overridden setValue on the main thread, so the flag is raised there
     * and observers receive null once.
     */
    public final void call() {
        this.postValue(null);
    }
}
