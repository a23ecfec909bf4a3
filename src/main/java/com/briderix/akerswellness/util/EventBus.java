package com.briderix.akerswellness.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one Otto bus. Objects may register from any thread; every post is delivered on the
 * main thread, because the subscribers touch views.
 */
public final class EventBus extends Bus {
    private static final EventBus INSTANCE = new EventBus();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private EventBus() {
        // ANY lets register, unregister and post run on any thread without Otto throwing; post
        // below moves delivery to the main thread.
        super(ThreadEnforcer.ANY);
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    @Override
    public void post(final Object event) {
        // On the main thread delivery is immediate; from other threads it is queued and runs after
        // the caller has moved on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // EventBus.super so the call goes to Bus and does not come back into this
                    // override.
                    EventBus.super.post(event);
                }
            });
        }
    }
}
