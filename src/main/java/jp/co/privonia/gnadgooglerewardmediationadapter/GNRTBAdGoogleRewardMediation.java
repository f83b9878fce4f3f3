/*
 * Connects Google rewarded mediation to the SDK's reward video provider, requesting with true
 * passed to loadRequest. The same object is registered as the adapter and returned as the loaded
 * rewarded ad. After initialize reports success, loadRewardedAd checks for an Activity, reads the
 * zone id from the "parameter" server value, builds and readies the provider, and stores the load
 * callback. SDK events come back through rewardListener: the first receive or failure settles the
 * load callback, and success supplies the callback for start, close, reward and show-failure
 * events. showAd plays the video only when the provider can show it.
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
 * As both adapter and rewarded ad, the instance handed back by onSuccess is this one, so showAd
 * uses the provider it loaded.
 */
public class GNRTBAdGoogleRewardMediation extends Adapter implements MediationRewardedAd {

    private AdLogger logger = AdLogger.getInstance();
    /**
     * Held only while a load is outstanding; cleared on the first success or failure so it is
     * answered once.
     */
    private MediationAdLoadCallback<MediationRewardedAd,MediationRewardedAdCallback> loadCallback;
    /**
     * Set from the value onSuccess returns and null before that.
     */
    private MediationRewardedAdCallback rewardedCallback;
    private RewardVideoProvider rewardVideoAd;
    private String zoneId;

    /**
     * Reports the fixed string "8.5.0" as 8.5.0.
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
        // Succeeds immediately without touching the SDK.
        initializationCompleteCallback.onInitializationSucceeded();
    }

    @Override
    public void loadRewardedAd(MediationRewardedAdConfiguration mediationRewardedAdConfiguration, MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback> mediationAdLoadCallback) {
        Context context = mediationRewardedAdConfiguration.getContext();

        // A non-Activity context is refused because the provider is built with an Activity.
        if(!(context instanceof Activity)) {
            mediationAdLoadCallback.onFailure("Paramter error.");
            return;
        }

        Bundle bundle = mediationRewardedAdConfiguration.getServerParameters();

        // The "parameter" server value is used as the zone id without checks; zoneId is kept only
        // for the log lines.
        String parameter = bundle.getString("parameter");
        zoneId = parameter;

        rewardVideoAd = new RewardVideoProvider(parameter, (Activity)context);		//リワード広告SDK
        rewardVideoAd.setRewardVideoAdListener(rewardListener);
        rewardVideoAd.setup();
        rewardVideoAd.prepare();

        // Set before loadRequest so a result arriving from the provider has a callback to answer.
        loadCallback = mediationAdLoadCallback;

        logger.info("GNRTBAdGoogleRewardMediation", "GNSRewardVideoAd loadRequest = " + zoneId);

        // Passes true, unlike a false request, and starts the load whose outcome arrives through
        // rewardListener.
        rewardVideoAd.loadRequest(true);
    }

    @Override
    public void showAd(Context context) {
        logger.debug("GNRTBAdGoogleRewardMediation", "showAd show zoneId = " + zoneId);

        // If the provider cannot show, the failure goes to rewardedCallback, which a successful
        // load must already have supplied.
        if(rewardVideoAd.canShow()) {
            rewardVideoAd.show();
        } else {
            rewardedCallback.onAdFailedToShow("Ad is unavailable to show.");
        }
    }


    private RewardVideoAdListener rewardListener = new RewardVideoAdListener() {
        @Override
        public void rewardVideoAdDidStartPlaying(RewardVideoInfo rewardInfo) {
            logger.info("GNRTBAdGoogleRewardMediation", "rewardVideoAdDidStartPlaying: " + rewardInfo.adNetworkName);

            rewardedCallback.onVideoStart();
        }

        @Override
        public void rewardVideoAdDidClose(RewardVideoInfo rewardInfo) {
            logger.info("GNRTBAdGoogleRewardMediation", "rewardVideoAdDidClose" + rewardInfo.adNetworkName);

            rewardedCallback.onAdClosed();
        }

        @Override
        public void didRewardUserWithReward(final RewardVideoInfo rewardInfo) {
            logger.info("GNRTBAdGoogleRewardMediation", "didRewardUserWithReward: " + rewardInfo.adNetworkName);

            // The getters read rewardInfo lazily on each call; the int cast narrows amount, so a
            // fractional 3.7 would become 3.
            rewardedCallback.onUserEarnedReward(new RewardItem() {
                @Override
                public String getType() {
                    logger.info("GNRTBAdGoogleRewardMediation", "didRewardUserWithReward: getType "+rewardInfo.type);
                    return rewardInfo.type;
                }

                @Override
                public int getAmount() {
                    logger.info("GNRTBAdGoogleRewardMediation", "didRewardUserWithReward: getAmount "+rewardInfo.amount);
                    return (int) rewardInfo.amount;
                }
            });
        }

        @Override
        public void rewardVideoAdDidReceiveAd() {
            // The first success hands this object to Google and keeps the returned callback;
            // nulling loadCallback makes later receipts skip this step.
            if(loadCallback != null) {
                rewardedCallback = loadCallback.onSuccess(GNRTBAdGoogleRewardMediation.this);
                loadCallback = null;
            }
        }

        @Override
        public void didFailToLoadWithError(RewardVideoAdError adNetworkError) {
            logger.warn("GNRTBAdGoogleRewardMediation", "didFailToLoadWithError: AdNetwardName" + adNetworkError.getAdNetworkName() + " ErrorCode = " + adNetworkError.getCode() + " ErrorMessage = " + adNetworkError.getMessage());

            // Google Delegateエラーコード決定
            String errorMessage;
            // Only a message is chosen here, since onFailure and onAdFailedToShow both take
            // strings.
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


            logger.warn("GNRTBAdGoogleRewardMediation", "didFailToLoadWithError: Google ErrorMessage:" + errorMessage);

            // Before any success, the failure ends the load; after a success, when loadCallback is
            // already null, it is reported as a show failure instead.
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
