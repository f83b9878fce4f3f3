/*
 * Launches MainActivity through the shared driver, taps rows on Home, About, Personalize and
 * Welcome, and checks what the activity shows in response: the rating dialog and its feedback
 * form, toasts, the language restart, the accessibility and donate dialogs, and the action bar.
 * Tests that need Home call grantPermissions before launch. Tests that tap Welcome's rows launch
 * without it, so Welcome stays the first screen. Dialogs and toasts are read back through
 * Robolectric shadows, which keep the latest one shown.
 */
package com.alveto.lockdown;

import static com.alveto.lockdown.AppDriver.context;
import static com.alveto.lockdown.AppDriver.grantPermissions;
import static com.alveto.lockdown.AppDriver.launch;
import static com.alveto.lockdown.AppDriver.screen;
import static com.alveto.lockdown.AppDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.alveto.lockdown.home.HomeFragment;
import com.alveto.lockdown.util.LockdownSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job B: events posted on MainViewModel by the screens reach MainActivity's handlers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityEventsTest {

    /**
     * Expected toast text, compared character for character with the latest toast rather than
     * looked up from resources.
     */
    private static final String VIP_MESSAGE =
            "Install Click Assistant or Focus IOS Application to become VIP user";

    /**
     * Opens About from Home, then its feedback row, and returns the last dialog shown; callers
     * treat it as the rating dialog, so no other dialog may open between these taps.
     */
    private static Dialog openRatingDialog() {
        grantPermissions();
        MainActivity activity = launch();
        tap(activity.findViewById(ViewIds.itemAbout));
        tap(activity.findViewById(ViewIds.feedbackLayout));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void feedbackRowShowsRatingDialogAndLowRatingSwitchesToFeedbackForm() {
        Dialog dialog = openRatingDialog();
        assertTrue(dialog.isShowing());
        RatingBar ratingBar = dialog.findViewById(R.id.dialog_rating_rating_bar);
        // The feedback field starts hidden, so its change of visibility after setRating is the
        // effect being checked.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_rating_feedback).getVisibility());

        // Even 4.5 is expected to switch to the feedback form while the dialog stays open: the
        // rating bar and its buttons give way to the form's field, title and buttons.
        ratingBar.setRating(4.5f);

        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_rating_feedback).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_rating_feedback_title).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_rating_feedback_buttons).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_rating_buttons).getVisibility());
        assertEquals(View.GONE, ratingBar.getVisibility());
    }

    @Test
    public void feedbackSubmitNeedsTextAndThenClosesWithThanks() {
        Dialog dialog = openRatingDialog();
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(2f);
        EditText feedback = dialog.findViewById(R.id.dialog_rating_feedback);
        View submit = dialog.findViewById(R.id.dialog_rating_button_feedback_submit);

        // Whitespace alone counts as empty: the dialog stays open and no toast appears.
        feedback.setText("   ");
        tap(submit);
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());

        feedback.setText("Works well");
        tap(submit);
        assertFalse(dialog.isShowing());
        // The thanks text comes from string resources, so the check holds in whatever locale the
        // resources resolve to.
        assertEquals(context().getString(R.string.thank_you_very_much), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void choosingALanguageStoresItAndRestartsMainActivity() {
        grantPermissions();
        MainActivity activity = launch();
        tap(activity.findViewById(ViewIds.itemPersonalize));
        tap(activity.findViewById(ViewIds.languageLayout));

        RecyclerView list = activity.findViewById(ViewIds.languageList);
        View spanish = null;
        // The row is found by its shown name, not its position, so the order of the list does not
        // matter; if no row matches, spanish stays null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Español".contentEquals(((TextView) row.findViewById(R.id.name)).getText())) {
                spanish = row;
            }
        }
        tap(spanish);

        // The choice is stored under LANGUAGE as its code; with an empty default, an unset key
        // fails the check.
        assertEquals("es", LockdownSettings.INSTANCE.getStringPref(context(), "LANGUAGE", ""));
        // A restart shows up as a new MainActivity intent being started while the current instance
        // is finishing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void welcomeAccessibilityRowOpensAccessibilityDialog() {
        // No grantPermissions here, so launch shows Welcome, whose battery row is tapped.
        MainActivity activity = launch();

        tap(activity.findViewById(ViewIds.batteryLayout));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context().getString(R.string.accessibility_service), shadowOf(dialog).getTitle());
    }

    @Test
    public void welcomeContinueWithPermissionsMissingShowsNotice() {
        MainActivity activity = launch();

        // With neither permission granted, continuing is expected to show the permission notice as
        // a toast.
        tap(activity.findViewById(ViewIds.homeButton));

        assertEquals(context().getString(R.string.permission_notify), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void donatePremiumRowChecksOnlyPremium() {
        grantPermissions();
        MainActivity activity = launch();
        tap(activity.findViewById(ViewIds.itemMenu));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // Install is chosen first so that tapping premium has to clear it; checking premium alone
        // would not show that the other radios are unset.
        tap(dialog.findViewById(R.id.install_newapp));
        tap(dialog.findViewById(R.id.buy_premium));

        assertTrue(((RadioButton) dialog.findViewById(R.id.buy_premium_check)).isChecked());
        assertFalse(((RadioButton) dialog.findViewById(R.id.buy_a_coffee_check)).isChecked());
        assertFalse(((RadioButton) dialog.findViewById(R.id.support_team_check)).isChecked());
        assertFalse(((RadioButton) dialog.findViewById(R.id.install_newapp_check)).isChecked());
        // The premium row also resets the chosen index, so OK no longer acts on "install".
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // No toast means OK had no visible effect once premium was chosen.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void donateOkWithInstallRowShowsVipMessage() {
        grantPermissions();
        MainActivity activity = launch();
        tap(activity.findViewById(ViewIds.itemMenu));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        tap(dialog.findViewById(R.id.install_newapp));
        // With the install row chosen, OK closes the dialog and shows the VIP message.
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertFalse(dialog.isShowing());
        assertEquals(VIP_MESSAGE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionBarFollowsEachScreen() {
        MainActivity activity = launch();
        ActionBar bar = activity.getSupportActionBar();
        // Welcome comes first because no permissions are granted yet; granting them afterwards
        // lets the same activity move on to Home.
        assertFalse("Welcome hides the bar", bar.isShowing());

        grantPermissions();
        tap(activity.findViewById(ViewIds.homeButton));
        assertTrue(screen(activity) instanceof HomeFragment);
        assertTrue("Home shows the bar", bar.isShowing());
        // Masking with DISPLAY_HOME_AS_UP isolates the Up flag: Home has it cleared and About has
        // it set.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        tap(activity.findViewById(ViewIds.itemAbout));
        assertTrue(bar.isShowing());
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
