/*
 * main runs the nested Launch class through JUnitCore, prints each failure's trace and exits with
 * 0 or 1. Launch.launch starts the server from ApiServerStandIn on a free port and sets the
 * ApiService.BASE_URL_PROPERTY system property to its URL before the activity is created. It then
 * measures, lays out and draws LoginActivity's decor view at 720 x 1280 and saves the result. The
 * server is stopped in finally whether or not a step fails.
 */
package com.briderix.akerswellness.start;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.briderix.akerswellness.LoginActivity;
import com.briderix.akerswellness.service.ApiService;
import com.briderix.akerswellness.stubs.ApiServerStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the way its host would: the API stand-in on 127.0.0.1, the app's API setting
 * pointed at it, LoginActivity launched under Robolectric, and a PNG of the screen it shows
 * written to target/login.png.
 */
public class StartApp {

    public static void main(String[] args) {
        // The @RunWith Robolectric runner applies only when JUnit runs the class, so main hands
        // Launch to JUnitCore instead of calling launch itself.
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 only when every test passed, so a caller can check for success.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // Port 0 lets the system choose a free port; baseUrl reports the one actually bound.
            ApiServerStandIn server = ApiServerStandIn.start(0);
            // Set before LoginActivity is created, so the URL is already in place when the
            // activity starts.
            System.setProperty(ApiService.BASE_URL_PROPERTY, server.baseUrl());
            try {
                Activity activity = Robolectric.setupActivity(LoginActivity.class);
                View screen = activity.getWindow().getDecorView();
                // EXACTLY specs fix the screen at 720 x 1280 whatever the views ask for; layout
                // must follow measure, and both must come before draw.
                screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
                screen.layout(0, 0, 720, 1280);
                Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                // The path is relative to the working directory, and FileOutputStream fails if
                // target does not exist.
                File png = new File("target/login.png").getAbsoluteFile();
                try (OutputStream out = new FileOutputStream(png)) {
                    // PNG is lossless, so the quality of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("API stand-in at " + server.baseUrl());
                System.out.println("Login screen: " + png.getPath());
            } finally {
                // Stopping in finally frees the port even when launching or drawing throws.
                server.stop();
            }
        }
    }
}
