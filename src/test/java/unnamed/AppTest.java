/*
 * Runs two app-level checks under Robolectric. The first checks that BaseApp.onCreate installs an
 * uncaught-exception handler that writes the trace to a file under filesDir/StackTraces and then
 * passes the exception on to the handler set before it. The second checks that the about screen's
 * share row starts a chooser wrapping a send intent and that its privacy row starts a view intent
 * for the policy page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.alveto.lockdown.AppDriver;
import com.alveto.lockdown.MainActivity;
import com.alveto.lockdown.ViewIds;
import com.alveto.lockdown.base.BaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void uncaughtExceptionLeavesItsTraceAndReachesThePreviousHandler() throws Exception {
        BaseApp app = (BaseApp) RuntimeEnvironment.getApplication();
        AtomicReference<Throwable> previous = new AtomicReference<>();
        // Set before onCreate, so BaseApp finds this one as the previous handler; storing the
        // throwable lets the test confirm the chain reached it.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> previous.set(throwable));
        // Robolectric has already run onCreate once; this second call is the one that sees the
        // handler set just above.
        app.onCreate();

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join returns only after the thread has died, and the uncaught handler runs on that
        // thread before it dies, so the trace file exists by now.
        thread.join();

        File[] traces = new File(app.getFilesDir(), "StackTraces").listFiles();
        // A single uncaught exception must leave exactly one trace file.
        assertEquals(1, traces.length);
        assertTrue(new String(Files.readAllBytes(traces[0].toPath())).contains("IllegalStateException: boom"));
        assertEquals("boom", previous.get().getMessage());
    }

    @Test
    public void aboutShareAndPrivacyRowsOpenTheirOwnActions() {
        AppDriver.grantPermissions();
        MainActivity activity = AppDriver.launch();
        AppDriver.tap(activity.findViewById(ViewIds.itemAbout));
        // Clears the activity starts made while reaching the about screen, so the next read
        // returns the share row's intent.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(ViewIds.shareLayout).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());

        activity.findViewById(ViewIds.privacyLayout).performClick();

        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The privacy row opens the policy page by its address as a plain view intent.
        assertEquals("https://appstudio.example/policy", started.getDataString());
    }
}
