package com.briderix.akerswellness;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.briderix.akerswellness.database.DatabaseHelper;
import com.briderix.akerswellness.service.ApiService;
import com.briderix.akerswellness.stubs.ApiServerStandIn;
import com.briderix.akerswellness.util.EventBus;
import com.squareup.otto.Bus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh API stand-in, with the app's API setting pointed at it, and does
 * the host's part: started ApiService intents are run as the OS would run them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServerStandIn server;
    protected AkersApplication app;

    /**
     * Statics are cleared before the application is touched, because they may still hold the
     * previous test's database helper and bus subscribers. Port 0 picks a free port.
     */
    @Before
    public void startServer() throws Exception {
        clearStatics();
        server = ApiServerStandIn.start(0);
        System.setProperty(ApiService.BASE_URL_PROPERTY, server.baseUrl());
        app = (AkersApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Cleared again so that nothing from this test reaches the next one.
        clearStatics();
    }

    /**
     * The database helper, the bus and the test screens' configurations outlive a test's
     * application; each test starts without them, as a new process would.
     */
    private static void clearStatics() throws Exception {
        for (Class<?> test : new Class<?>[]{NewKetoTestActivity.class, NewOxiTestActivity.class}) {
            Field configuration = test.getDeclaredField("mConfiguration");
            configuration.setAccessible(true);
            configuration.set(null, null);
        }
        Field helper = DatabaseHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        // The helper is closed before it is dropped, so its database is not left open.
        if (helper.get(null) != null) {
            ((DatabaseHelper) helper.get(null)).close();
        }
        helper.set(null, null);
        // Otto keeps its subscribers in these maps. Clearing them drops handlers that earlier
        // tests registered, which would otherwise receive this test's events.
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field handlers = Bus.class.getDeclaredField(name);
            handlers.setAccessible(true);
            ((Map<?, ?>) handlers.get(EventBus.getInstance())).clear();
        }
    }

    /** Runs the started ApiService intents and the main looper until done holds (10 s at most). */
    protected void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The condition is checked before the deadline, so an already-true condition passes
            // even after the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            step();
        }
    }

    /** Runs the started ApiService intents and the main looper for a while. */
    protected void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private void step() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent service;
        // Each started intent runs synchronously on the test thread in a fresh IntentService. The
        // loop also drains intents that are started while earlier ones are being handled.
        while ((service = shadowApp.getNextStartedService()) != null) {
            Robolectric.buildIntentService(ApiService.class, service).create().startCommand(0, 1);
        }
        // Runs the tasks posted to the main looper, where replies and callbacks are delivered.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // Gives the server's threads and other background work time to progress between steps.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** The next activity started from the given one, or null. */
    protected Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
