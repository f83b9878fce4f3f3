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
    public final EditText inputView;
    public final AlertDialog dialog;
    public final TextView titleView, summaryView, hintView;
    public final LinearLayout rowLayout, footerLayout;
    public RatingListener(
            MainActivity activity, AlertDialog dialog, TextView titleView, EditText inputView,
            LinearLayout rowLayout, LinearLayout footerLayout,
            TextView summaryView, TextView hintView
    ) {
        this.activity = activity;
        this.dialog = dialog;
        this.titleView = titleView;
        this.inputView = inputView;
        this.rowLayout = rowLayout;
        this.footerLayout = footerLayout;
        this.summaryView = summaryView;this.hintView = hintView;
    }
    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Every change, whether from the user or set in code, goes to the activity's handler together
        // with the captured views.
        activity.onRatingChanged(dialog, titleView, inputView,
                rowLayout, footerLayout, summaryView, hintView,
                ratingBar, rating, fromUser);
    }
}
