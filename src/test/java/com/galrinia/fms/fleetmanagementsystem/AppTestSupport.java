package com.galrinia.fms.fleetmanagementsystem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Base of the tests: the stub server runs, and the app's AsyncTasks are waited for. */
public abstract class AppTestSupport {

    /**
     * Runs once per test class, before any test uses the server.
     */
    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.ensureRunning();
    }

    /** waitUntil() --> runs the main looper until the condition holds (AsyncTasks finish on it). */
    public static void waitUntil(BooleanSupplier condition) {
        // Fails after 20 seconds. Each round idles the main looper, then sleeps 20 ms so
        // background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A final idle runs whatever the last round posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** withoutRoute() --> runs the step while the stub server answers the php file with 404, as a failing backend would. */
    public static void withoutRoute(String file, Runnable step) {
        // The handler is restored in finally, so the route is back for later steps even when the
        // step fails.
        StubServer.Handler handler = StubServer.ROUTES.remove(file);
        try {
            step.run();
        } finally {
            StubServer.ROUTES.put(file, handler);
        }
    }

    /** dialogShows() --> whether the latest alert dialog shows and its message holds this text. */
    public static boolean dialogShows(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a missing message into "null" instead of throwing.
        return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text);
    }

    /** text() --> every text the view shows. */
    public static String text(View view) {
        // Walks depth first and ends each TextView's text with a newline, which is why callers
        // trim the result.
        StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
