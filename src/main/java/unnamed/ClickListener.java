/*
 * Click listener of About's share row: finds the fragment that holds the clicked view and hands
 * the click to its entry point.
 */
package unnamed;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.alveto.lockdown.home.AboutFragment;

public final class ClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        AboutFragment.dispatchShareClick(FragmentManager.findFragment(view), view);
    }
}
