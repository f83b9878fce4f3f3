/*
 * Shows a reward video on a screen locked to portrait. onCreate takes the view held by
 * RewardVideoProvider, binds it to this activity, starts it if it is ready, and later callbacks
 * pause, resume and destroy it. A static reference to the live instance lets finishCurrentActivity
 * close the screen from elsewhere.
 */
package jp.co.privonia.gnadsdk.rewardvideo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import sdk.ads.core.common.video.player.VideoPlayer;

public class GNSRewardVideoActivity extends Activity {
    private RewardVideoView rewardVideoView;
    /**
     * Holds the most recently created instance. onDestroy clears it only while it still points to
     * that instance, so a newer instance stays reachable.
     */
    private static Activity currentActivity;

    public static void finishCurrentActivity() {
        if (currentActivity != null) {
            currentActivity.finish();
            currentActivity = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        currentActivity = this;

        rewardVideoView = RewardVideoProvider.getView();
        if (rewardVideoView != null) {
            rewardVideoView.setActivity(this);
            rewardVideoView.setPaused(false);

            if (rewardVideoView != null && rewardVideoView.isReady()) {
                rewardVideoView.start();
                rewardVideoView.getGNNativeAd().notifyStart();
            }
            setContentView(rewardVideoView);
        } else {
            // With no view to show, the activity closes at once.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(rewardVideoView != null) {
            rewardVideoView.destroy();
            rewardVideoView = null;
        }
        if (currentActivity == this) {
            currentActivity = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (rewardVideoView != null) {
            // Back during playback goes to the view instead of closing. Otherwise the activity
            // finishes and the view is told it closed.
            if(rewardVideoView.isPlaying()) {
                rewardVideoView.onBackPressedWhilePlaying();
            } else {
                super.onBackPressed();
                rewardVideoView.onClosed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rewardVideoView != null) {
            // A finished video is not resumed when the activity returns to the foreground.
            if (rewardVideoView.getPlayStatus() != VideoPlayer.PlayStatus.FINISHED) {
                rewardVideoView.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rewardVideoView != null) {
            rewardVideoView.pause();
        }
    }
}
