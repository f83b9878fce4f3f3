/*
 * Walks from Home into Personalize, Language and About by tapping rows and pressing Up, and at
 * each step checks the fragment shown, the action bar title and the texts in its views. A second
 * test pushes About over Language through the view model's navigation event, then returns with
 * Back to check that the language list is not filled twice. A third test stores a lock type before
 * launch and checks that the row and the dialog reflect it. All three grant permissions first, so
 * launch opens Home.
 */
package com.alveto.lockdown;

import static com.alveto.lockdown.AppDriver.context;
import static com.alveto.lockdown.AppDriver.grantPermissions;
import static com.alveto.lockdown.AppDriver.launch;
import static com.alveto.lockdown.AppDriver.screen;
import static com.alveto.lockdown.AppDriver.tap;
import static com.alveto.lockdown.AppDriver.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alveto.lockdown.home.AboutFragment;
import com.alveto.lockdown.home.HomeFragment;
import com.alveto.lockdown.home.LanguageFragment;
import com.alveto.lockdown.home.PersonalizeFragment;
import com.alveto.lockdown.model.AppBundle;
import com.alveto.lockdown.util.LockdownSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job D: every screen opens from MainActivity as the app navigates, with its texts shown. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Casts to TextView, so the id must name a text view; the text is turned into a String so
     * assertEquals compares content.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void walkThroughEveryScreen() {
        grantPermissions();
        MainActivity activity = launch();
        assertTrue(screen(activity) instanceof HomeFragment);
        assertEquals("Lockdown", title(activity));

        tap(activity.findViewById(ViewIds.itemPersonalize));
        assertTrue(screen(activity) instanceof PersonalizeFragment);
        assertEquals("Personalize", title(activity));
        // These are the values shown when nothing is stored for these settings: 25 ms vibration,
        // 200 ms tap delay and English.
        assertEquals("25 ms", text(activity, ViewIds.vibrationValueText));
        assertEquals("200 ms", text(activity, ViewIds.tapDelayValueText));
        assertEquals("English", text(activity, ViewIds.languageText));

        tap(activity.findViewById(ViewIds.languageLayout));
        assertTrue(screen(activity) instanceof LanguageFragment);
        assertEquals("Language", title(activity));
        RecyclerView list = activity.findViewById(ViewIds.languageList);
        // Two rows: English first, marked as the current choice by its visible image, and one
        // other row without the mark.
        assertEquals(2, list.getChildCount());
        View english = list.getChildAt(0);
        assertEquals("English", ((TextView) english.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, english.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.image).getVisibility());

        // Up twice returns to Home, which then opens About.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The main looper is idled after each Up so that the pop has run before the next step.
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        assertTrue(screen(activity) instanceof HomeFragment);
        assertEquals("Lockdown", title(activity));

        tap(activity.findViewById(ViewIds.itemAbout));
        assertTrue(screen(activity) instanceof AboutFragment);
        assertEquals("About", title(activity));
        assertEquals("Version: 1.8.2", text(activity, ViewIds.versionText));
    }

    @Test
    public void languageListIsFilledOnceWhenItsViewReturnsFromTheBackStack() {
        grantPermissions();
        MainActivity activity = launch();
        tap(activity.findViewById(ViewIds.itemPersonalize));
        tap(activity.findViewById(ViewIds.languageLayout));
        LanguageFragment language = (LanguageFragment) screen(activity);

        // Another screen is pushed over Language, then Back brings its view back.
        language.getMainViewModel().getNavigationEvent().setValue(new AppBundle("ABOUT_TAG", null));
        // Idling runs the navigation, so About is on screen before Back is pressed.
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        // The same fragment instance comes back, so its view is recreated rather than a new
        // Language screen being made.
        assertSame(language, screen(activity));
        RecyclerView list = activity.findViewById(ViewIds.languageList);
        // Two items, not four, shows the list was not filled a second time on top of the first
        // fill when the view returned.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void lockTypeRowOpensLockTypeDialogWithStoredChoice() {
        // Index 2 is stored before launch, so both the row and the dialog have to read it when
        // they start.
        LockdownSettings.INSTANCE.saveIntPref(context(), "LOCK_TYPE", 2);
        grantPermissions();
        MainActivity activity = launch();
        View row = activity.findViewById(ViewIds.itemLockType);
        // The row is hidden from Pie on, so on SDK 35 only a direct click reaches it.
        assertEquals(View.GONE, row.getVisibility());
        // The value text is the lock_type array's entry at the stored index, so the array's order
        // and the stored ints must stay in step.
        assertEquals(context().getResources().getStringArray(R.array.lock_type)[2],
                text(activity, ViewIds.lockTypeValue));

        tap(row);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context().getString(R.string.lock_type), shadowOf(dialog).getTitle());
        assertFalse(((RadioButton) dialog.findViewById(R.id.item_lock_now_rb)).isChecked());
        // With index 2 stored, the rooted-lock radio is checked and the lock-now radio is not.
        assertTrue(((RadioButton) dialog.findViewById(R.id.item_rooted_lock_rb)).isChecked());
    }
}
