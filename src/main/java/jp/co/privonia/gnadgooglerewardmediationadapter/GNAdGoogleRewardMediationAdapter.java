/*
 * Serves Google rewarded ads through the SDK's reward video provider, with this one object acting
 * as both the Google adapter and the loaded rewarded ad. loadRewardedAd needs an Activity context,
 * builds the provider for the zone id in the server parameters, attaches rewardListener and
 * requests a load with false as the argument. rewardListener settles the stored load callback on
 * the first load result. On success it keeps the rewarded callback returned to it and forwards
 * later start, close and reward events there. initialize and the version methods answer Google
 * with fixed values.
 */
package jp.co.privonia.gnadgooglerewardmediationadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.InitializationCompleteCallback;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;
import com.google.android.gms.ads.mediation.VersionInfo;
import com.google.android.gms.ads.rewarded.RewardItem;

import adsdk.core.internal.ads.common.AdLogger;

import java.util.List;

import jp.co.privonia.gnadsdk.rewardvideo.RewardVideoProvider;
import jp.co.privonia.gnadsdk.rewardvideo.RewardVideoAdListener;
import jp.co.privonia.gnadsdk.rewardvideo.RewardVideoInfo;
import jp.co.privonia.gnadsdk.rewardvideo.RewardVideoAdError;

/**
 * The instance Google initializes is also returned from onSuccess as the rewarded ad, so showAd
 * acts on the provider this same instance loaded.
 */
public class GNAdGoogleRewardMediationAdapter extends Adapter implements MediationRewardedAd {

    private AdLogger logger = AdLogger.getInstance();
    /**
     * Pending from loadRewardedAd until the first load result, then cleared so it hears success or
     * failure only once.
     */
    private MediationAdLoadCallback<MediationRewardedAd,MediationRewardedAdCallback> loadCallback;
    /**
     * Obtained from loadCallback.onSuccess; null until a load has succeeded.
     */
    private MediationRewardedAdCallback rewardedCallback;
    private RewardVideoProvider rewardVideoAd;
    private String zoneId;

    /**
     * Parses the fixed three-part string, giving 8.5.0.
     */
    @Override
    public VersionInfo getSDKVersionInfo() {
        String versionString = "8.5.0";

        String[] splits = versionString.split("\\.");

        int major = Integer.parseInt(splits[0]);
        int minor = Integer.parseInt(splits[1]);
        int micro = Integer.parseInt(splits[2]);

        return new VersionInfo(major, minor, micro);
    }

    @Override
    public VersionInfo getVersionInfo() {
        String versionString = "8.5.0.0";

        String[] splits = versionString.split("\\.");

        int major = Integer.parseInt(splits[0]);
        int minor = Integer.parseInt(splits[1]);
        int micro = (Integer.parseInt(splits[2]) * 100) + Integer.parseInt(splits[3]);

        return new VersionInfo(major, minor, micro);
    }

    @Override
    public void initialize(Context context, InitializationCompleteCallback initializationCompleteCallback, List<MediationConfiguration> mediationConfigurations) {
        // Reports success at once; the provider is only set up during a load.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        Context context = mediationRewardedAdConfiguration.getContext();

        // The provider takes an Activity, so other contexts fail the load before anything is
        // built.
        if(!(context instanceof Activity)) {
            mediationAdLoadCallback.onFailure("Paramter error.");
            return;
        }

        Bundle bundle = mediationRewardedAdConfiguration.getServerParameters();

        // The zone id is the "parameter" server value, passed on unchecked; zoneId is kept only
        // for logging.
        String parameter = bundle.getString("parameter");
        zoneId = parameter;

        rewardVideoAd = new RewardVideoProvider(parameter, (Activity)context);		//リワード広告SDK
        rewardVideoAd.setRewardVideoAdListener(rewardListener);
        rewardVideoAd.setup();
        rewardVideoAd.prepare();

        // Stored before loadRequest so that a result reported by the provider finds the callback
        // waiting.
        loadCallback = mediationAdLoadCallback;

        logger.info("GNAdGoogleRewardMediationAdapter", "GNSRewardVideoAd loadRequest = " + zoneId);

        rewardVideoAd.loadRequest(false);
    }

    @Override
    public void showAd(Context context) {
        logger.debug("GNAdGoogleRewardMediationAdapter", "showAd show zoneId = " + zoneId);

        // When canShow is false, Google hears of it through onAdFailedToShow; that path and the
        // playback callbacks use rewardedCallback, which is set only by a successful load.
        if(rewardVideoAd.canShow()) {
            rewardVideoAd.show();
        } else {
            rewardedCallback.onAdFailedToShow("Ad is unavailable to show.");
        }
    }


    private RewardVideoAdListener rewardListener = new RewardVideoAdListener() {
        @Override
        public void rewardVideoAdDidStartPlaying(RewardVideoInfo rewardInfo) {
            logger.info("GNAdGoogleRewardMediationAdapter", "rewardVideoAdDidStartPlaying: " + rewardInfo.adNetworkName);

            rewardedCallback.onVideoStart();
        }

        @Override
        public void rewardVideoAdDidClose(RewardVideoInfo rewardInfo) {
            logger.info("GNAdGoogleRewardMediationAdapter", "rewardVideoAdDidClose" + rewardInfo.adNetworkName);

            rewardedCallback.onAdClosed();
        }

        @Override
        public void didRewardUserWithReward(final RewardVideoInfo rewardInfo) {
            logger.info("GNAdGoogleRewardMediationAdapter", "didRewardUserWithReward: " + rewardInfo.adNetworkName);

            // The reward item reads type and amount from rewardInfo at each getter call; the cast
            // narrows amount to int, so a fractional amount such as 2.5 would become 2.
            rewardedCallback.onUserEarnedReward(new RewardItem() {
                @Override
                public String getType() {
                    logger.info("GNAdGoogleRewardMediationAdapter", "didRewardUserWithReward: getType "+rewardInfo.type);
                    return rewardInfo.type;
                }

                @Override
                public int getAmount() {
                    logger.info("GNAdGoogleRewardMediationAdapter", "didRewardUserWithReward: getAmount "+rewardInfo.amount);
                    return (int) rewardInfo.amount;
                }
            });
        }

        @Override
        public void rewardVideoAdDidReceiveAd() {
            // Only the first success is passed on: onSuccess returns the callback for later show
            // and playback events, and clearing loadCallback keeps a repeat from calling it again.
            if(loadCallback != null) {
                rewardedCallback = loadCallback.onSuccess(GNAdGoogleRewardMediationAdapter.this);
                loadCallback = null;
            }
        }

        @Override
        public void didFailToLoadWithError(RewardVideoAdError adNetworkError) {
            logger.warn("GNAdGoogleRewardMediationAdapter", "didFailToLoadWithError: AdNetwardName" + adNetworkError.getAdNetworkName() + " ErrorCode = " + adNetworkError.getCode() + " ErrorMessage = " + adNetworkError.getMessage());

            // Google Delegateエラーコード決定
            String errorMessage;
            // The SDK code selects only a message string, since both Google failure calls here
            // take text.
            switch (adNetworkError.getCode()) {
                case 1101:
                case 1201:
                    // 広告リクエストが無効でした。一般的な原因は、広告のリクエスト内での広告ユニットIDの指定が正しくないことです。
                    errorMessage = "The ad request was invalid for instance, the ad unit ID was incorrect";
                    break;

                case 1001:
                    // このリクエストでは AdMob サーバーとの通信でネットワーク エラーが発生しました。
                    errorMessage = "The ad request was unsuccessful due to network connectivit";
                    break;

                case 80011:
                    // 広告リクエストは成功しましたが、広告在庫がないため広告が返されませんでした。
                    errorMessage = "The ad request was successful, but no ad was returned due to lack of ad inventory";
                    break;

                default:
                    // リクエスト内に無効なレスポンスの受け取りが発生した等の状態がここに該当します。
                    errorMessage = "Something happened internally for instance, an invalid response was received from the ad server";
                    break;
            }


            logger.warn("GNAdGoogleRewardMediationAdapter", "didFailToLoadWithError: Google ErrorMessage:" + errorMessage);

            // A failure before any success ends the pending load; once a success has cleared
            // loadCallback, a later failure is reported as a failure to show instead.
            if(loadCallback != null) {
                loadCallback.onFailure(errorMessage);
                loadCallback = null;
            }

            if(rewardedCallback != null) {
                rewardedCallback.onAdFailedToShow(errorMessage);
            }
        }
    };
}
