/*
 * Holds the app's one-shot UI event channels, each a LiveState created once in the constructor and
 * exposed through a getter that always returns that same instance. A screen observes a channel
 * while another part of the app sets a value on it, and LiveState delivers each value at most
 * once. Void channels carry no payload and are fired with LiveState.call(), which posts null,
 * while the Boolean, String and AppBundle channels carry a value through setValue or postValue.
 */
package com.alveto.lockdown;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.alveto.lockdown.model.AppBundle;
import com.alveto.lockdown.util.LiveState;

public final class MainViewModel extends AndroidViewModel {
    private final Application application;
    private final LiveState<Boolean> backButtonEvent;
    private final LiveState<Void> backEvent;
    /**
     * Navigation values pair a required string tag with an optional Bundle, as defined in
     * AppBundle.
     */
    private final LiveState<AppBundle> navigationEvent;
    private final LiveState<String> titleEvent;
    private final LiveState<String> messageEvent;
    private final LiveState<Void> ratingEvent;
    private final LiveState<String> donateEvent;
    private final LiveState<Boolean> hideActionBarEvent;
    private final LiveState<Void> restartEvent;
    private final LiveState<Boolean> startEvent;
    private final LiveState<Void> clickEvent;
    private final LiveState<Void> accessibilityEvent;



    /**
     * Every field is final and assigned only here, so any observer and any producer that reach a
     * channel through its getter share one object for the life of this ViewModel.
     */
    public MainViewModel(Application context) {
        super(context);
            this.application = context;
            this.backButtonEvent = new LiveState<>();
            this.backEvent = new LiveState<>();
            this.navigationEvent = new LiveState<>();
            this.titleEvent = new LiveState<>();
            this.messageEvent = new LiveState<>();
            this.ratingEvent = new LiveState<>();
            this.donateEvent = new LiveState<>();
            this.hideActionBarEvent = new LiveState<>();
            this.restartEvent = new LiveState<>();
            this.startEvent = new LiveState<>();
            this.clickEvent = new LiveState<>();
            this.accessibilityEvent = new LiveState<>();
        }
    public final LiveState<Void> getAccessibilityEvent() {
        return accessibilityEvent;
    }
    public final LiveState<Void> getBackEvent() {
        return backEvent;
    }
    public final LiveState<Void> getClickEvent() {
        return clickEvent;
    }
    public final LiveState<Void> getRestartEvent() {
        return restartEvent;
    }
    public final LiveState<Void> getRatingEvent() {
        return ratingEvent;
    }
    public final LiveState<Boolean> getBackButtonEvent() {
        return backButtonEvent;
    }
    public final LiveState<AppBundle> getNavigationEvent() {
        return navigationEvent;
    }
    public final LiveState<Boolean> getHideActionBarEvent() {
        return hideActionBarEvent;
    }
    public final LiveState<Boolean> getStartEvent() {
        return startEvent;
    }
    public final LiveState<String> getTitleEvent() {
        return titleEvent;
    }
    public final LiveState<String> getMessageEvent() {
        return messageEvent;
    }
    public final LiveState<String> getDonateEvent() {
        return donateEvent;
    }
}
