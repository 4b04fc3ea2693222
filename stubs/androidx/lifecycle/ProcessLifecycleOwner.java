/*
 * Stand-in for androidx.lifecycle's ProcessLifecycleOwner (lifecycle-process), written for this
 * project: the lifecycle of the whole process, STARTED while at least one of its activities is
 * started. Observers get ON_START when the first activity starts and ON_STOP when the last one
 * stops, at once (the library waits 700 ms before ON_STOP to ride over configuration changes).
 */
package androidx.lifecycle;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class ProcessLifecycleOwner implements LifecycleOwner {
    private static ProcessLifecycleOwner instance;

    private final Application application;
    private final ProcessLifecycle lifecycle = new ProcessLifecycle();
    private int startedCounter;

    private ProcessLifecycleOwner(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedCounter++;
                if (startedCounter == 1) {
                    lifecycle.moveTo(Lifecycle.Event.ON_START);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCounter--;
                if (startedCounter == 0) {
                    lifecycle.moveTo(Lifecycle.Event.ON_STOP);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Made on first use for the running application (the library makes it at process start); a
     * new application, as each Robolectric test has, gets a new one.
     */
    public static LifecycleOwner get() {
        Application application = ActivityThread.currentApplication();
        if (instance == null || instance.application != application) {
            instance = new ProcessLifecycleOwner(application);
        }
        return instance;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private class ProcessLifecycle extends Lifecycle {
        private final List<LifecycleObserver> observers = new ArrayList<>();
        private final List<LifecycleEventObserver> eventObservers = new ArrayList<>();
        private State state = State.CREATED;

        @Override
        public void addObserver(LifecycleObserver observer) {
            LifecycleEventObserver eventObserver = Lifecycling.lifecycleEventObserver(observer);
            observers.add(observer);
            eventObservers.add(eventObserver);
            // A late observer is brought up to the current state, as the library does.
            eventObserver.onStateChanged(ProcessLifecycleOwner.this, Event.ON_CREATE);
            if (state == State.STARTED) {
                eventObserver.onStateChanged(ProcessLifecycleOwner.this, Event.ON_START);
            }
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            int index = observers.indexOf(observer);
            if (index >= 0) {
                observers.remove(index);
                eventObservers.remove(index);
            }
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        void moveTo(Event event) {
            state = event.getTargetState();
            for (LifecycleEventObserver eventObserver : new ArrayList<>(eventObservers)) {
                eventObserver.onStateChanged(ProcessLifecycleOwner.this, event);
            }
        }
    }
}
