/*
 * Routes process lifecycle events to LifecycleService: ON_STOP calls onAppBackgrounded, ON_DESTROY
 * calls onAppDestroyed and ON_START calls onAppForegrounded. Any other event, and any dispatch
 * with onAny set, does nothing.
 */
package com.milatro.stringeeapp.service;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class LifecycleService_LifecycleAdapter implements GeneratedAdapter {
    public final LifecycleService mReceiver;

    public LifecycleService_LifecycleAdapter(LifecycleService lifecycleService) {
        this.mReceiver = lifecycleService;
    }

    public void callMethods(LifecycleOwner lifecycleOwner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_STOP) {
                // When a logger is present, approveCall is asked first with the method name and
                // call type 1, so the same handler is not run twice for one event. With no logger,
                // each handler runs directly.
                if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                    this.mReceiver.onAppBackgrounded();
                }
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                if (!hasLogger || logger.approveCall("onAppDestroyed", 1)) {
                    this.mReceiver.onAppDestroyed();
                }
            } else if (event == Lifecycle.Event.ON_START && (!hasLogger || logger.approveCall("onAppForegrounded", 1))) {
                this.mReceiver.onAppForegrounded();
            }
        }
    }
}
