package com.alveto.lockdown;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.alveto.lockdown.model.AppBundle;
import com.alveto.lockdown.util.LiveState;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds one LiveState per UI event. Each getter always returns the same instance, so observers and
 * posters share it.
 */
public final class MainViewModel extends AndroidViewModel {
    private final Application application;
    /**
     * Each LiveState delivers a value once per set, so one event is handled a single time even
     * after the observer is re-attached.
     */
    private final LiveState<Boolean> lockRequest;
    private final LiveState<Void> backEvent;
    private final LiveState<AppBundle> bundleEvent;
    private final LiveState<String> titleEvent;
    private final LiveState<String> messageEvent;
    /**
     * Void events carry no payload. They are fired with call(), which posts null.
     */
    private final LiveState<Void> closeEvent;
    private final LiveState<String> urlEvent;
    private final LiveState<Boolean> enabledEvent;
    private final LiveState<Void> unlockEvent;
    private final LiveState<Boolean> visibleEvent;
    private final LiveState<Void> lockEvent;
    private final LiveState<Void> finishEvent;



    /**
     * Every field is created here and never reassigned, which keeps the instances returned by the
     * getters stable for the model's whole lifetime.
     */
    public MainViewModel(Application context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
            LiveState<AppBundle> bundleEvent = new LiveState<>();
            LiveState<String> titleEvent = new LiveState<>();
            LiveState<String> messageEvent = new LiveState<>();
            LiveState<String> urlEvent = new LiveState<>();
            LiveState<Boolean> enabledEvent = new LiveState<>();
            LiveState<Boolean> visibleEvent = new LiveState<>();
            this.application = context;
            this.lockRequest = new LiveState<>();
            this.backEvent = new LiveState<>();
            this.bundleEvent = bundleEvent;
            this.titleEvent = titleEvent;
            this.messageEvent = messageEvent;
            this.closeEvent = new LiveState<>();
            this.urlEvent = urlEvent;
            this.enabledEvent = enabledEvent;
            this.unlockEvent = new LiveState<>();
            this.visibleEvent = visibleEvent;
            this.lockEvent = new LiveState<>();
            this.finishEvent = new LiveState<>();
        }
    public final LiveState<Void> getFinishEvent() {
        return finishEvent;
    }
    public final LiveState<Void> getBackEvent() {
        return backEvent;
    }
    public final LiveState<Void> getLockEvent() {
        return lockEvent;
    }
    public final LiveState<Void> getUnlockEvent() {
        return unlockEvent;
    }
    public final LiveState<Void> getCloseEvent() {
        return closeEvent;
    }
    public final LiveState<Boolean> getLockRequest() {
        return lockRequest;
    }
    public final LiveState<AppBundle> getBundleEvent() {
        return bundleEvent;
    }
    public final LiveState<Boolean> getEnabledEvent() {
        return enabledEvent;
    }
    public final LiveState<Boolean> getVisibleEvent() {
        return visibleEvent;
    }
    public final LiveState<String> getTitleEvent() {
        return titleEvent;
    }
    public final LiveState<String> getMessageEvent() {
        return messageEvent;
    }
    public final LiveState<String> getUrlEvent() {
        return urlEvent;
    }
}
