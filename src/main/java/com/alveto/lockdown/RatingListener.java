package com.alveto.lockdown;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/** Forwards rating changes of the rating dialog to {@link MainActivity}. */

public final class RatingListener implements RatingBar.OnRatingBarChangeListener {
    /**
     * The views of one rating dialog, captured at creation. All fields are final, so each listener
     * serves only the dialog it was built for.
     */
    public final MainActivity activity;
    public final EditText feedback;
    public final AlertDialog dialog;
    public final TextView feedbackTitle, feedbackIcon, title;
    public final LinearLayout feedbackButtons, buttons;
    public RatingListener(
            MainActivity activity, AlertDialog dialog, TextView feedbackTitle, EditText feedback,
            LinearLayout feedbackButtons, LinearLayout buttons,
            TextView feedbackIcon, TextView title
    ) {
        this.activity = activity;
        this.dialog = dialog;
        this.feedbackTitle = feedbackTitle;
        this.feedback = feedback;
        this.feedbackButtons = feedbackButtons;
        this.buttons = buttons;
        this.feedbackIcon = feedbackIcon;this.title = title;
    }
    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Every change, whether from the user or set in code, goes to the activity's handler together
        // with the captured views.
        activity.onRatingChanged(dialog, feedbackTitle, feedback,
                feedbackButtons, buttons, feedbackIcon, title,
                ratingBar, rating, fromUser);
    }
}
