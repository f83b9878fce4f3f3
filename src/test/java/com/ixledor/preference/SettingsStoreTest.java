/*
 * Tests that one preference store is shared by a screen, DoubleTapService and a content provider.
 * The first test starts the service with HOME_SCREEN on, keeps the single overlay view it added,
 * taps the enable row in MainActivity, then checks that ENABLE reads false and the overlay is
 * gone. The second test writes values through LockdownSettings and reads them back through the
 * provider's get, getall and contains paths, then turns ENABLE off through update.
 */
package com.ixledor.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.alveto.lockdown.AppDriver;
import com.alveto.lockdown.MainActivity;
import com.alveto.lockdown.ViewIds;
import com.alveto.lockdown.service.DoubleTapService;
import com.alveto.lockdown.util.LockdownSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;


/** The app's one settings store: written by a screen, read by the service and served by AGDProvider. */
@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    private Context context;
    private Uri store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Authority from AuthorityResolver, then the store name, then the segment 0; the queries
        // below add an operation name to this base.
        store = Uri.parse("content://" + AuthorityResolver.resolve(context) + "/" + context.getPackageName() + "_preferences/0");
    }

    @Test
    public void homeEnableRowIsWhatTheServiceReads() {
        AppDriver.grantPermissions();
        LockdownSettings.INSTANCE.saveBooleanPref(context, "HOME_SCREEN", true);
        DoubleTapService service = Robolectric.setupService(DoubleTapService.class);
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        // Exactly one view must have been added by the service, so index 0 below is its overlay.
        assertEquals(1, windows.getViews().size());
        // The same view is kept so that after the tap the test can check this exact instance was
        // removed.
        View overlay = windows.getViews().get(0);

        MainActivity activity = AppDriver.launch();
        AppDriver.tap(activity.findViewById(ViewIds.itemEnable));

        assertFalse(LockdownSettings.INSTANCE.isEnabled(context));
        // Switching the row off in the screen both updates the stored flag and takes the service's
        // overlay down.
        assertFalse(windows.getViews().contains(overlay));
    }

    @Test
    public void providerReadsAndWritesTheStore() throws Exception {
        LockdownSettings.INSTANCE.saveIntPref(context, "TAP_DELAY", 75);
        LockdownSettings.INSTANCE.saveStringPref(context, "LANGUAGE", "es");

        // The key to read goes in the projection; the first column of the single row holds the
        // stored 75.
        try (Cursor get = context.getContentResolver().query(Uri.withAppendedPath(store, "get"), new String[]{"TAP_DELAY"}, "50", null, "3")) {
            assertTrue(get.moveToFirst());
            assertEquals(75, get.getInt(0));
        }
        try (Cursor missing = context.getContentResolver().query(Uri.withAppendedPath(store, "get"), new String[]{"NONE"}, null, null, "1")) {
            // A key that was never stored gives an empty cursor rather than a row holding a
            // default.
            assertEquals(0, missing.getCount());
        }
        try (Cursor all = context.getContentResolver().query(Uri.withAppendedPath(store, "getall"), null, null, null, null)) {
            assertTrue(all.moveToFirst());
            // getall returns one row whose first column is a JSON object; each key maps to an
            // array whose index 1 holds the value, for example "es" for LANGUAGE and 75 for
            // TAP_DELAY.
            JSONObject json = new JSONObject(all.getString(0));
            assertEquals("es", json.getJSONArray("LANGUAGE").getString(1));
            assertEquals(75, json.getJSONArray("TAP_DELAY").getInt(1));
        }
        try (Cursor contains = context.getContentResolver().query(Uri.withAppendedPath(store, "contains"), new String[]{"LANGUAGE"}, null, null, null)) {
            assertTrue(contains.moveToFirst());
            // contains answers with 1 for a key that is present.
            assertEquals(1, contains.getInt(0));
        }

        ContentValues values = new ContentValues();
        values.put("ENABLE", false);
        // Updating the base URI with ContentValues writes ENABLE=false straight into the store
        // that LockdownSettings reads.
        context.getContentResolver().update(store, values, null, null);
        assertFalse(LockdownSettings.INSTANCE.isEnabled(context));
    }
}
