/*
 * Serves a Google custom-event interstitial request with the SDK's full-screen interstitial ad.
 * requestInterstitialAd stores the Google listener, requires an Activity context, and builds the
 * ad object for the zone id given as the server parameter. It then attaches adListener and
 * prepares and loads the ad. adListener turns the SDK's load success into onAdLoaded and maps SDK
 * error codes to Google's error codes for onAdFailedToLoad. showInterstitial, onPause, onResume
 * and onDestroy act on the ad object only once a request has created it.
 */
package jp.co.privonia.gnadgooglefullscreeninterstitialmediationadapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import adsdk.core.internal.ads.common.AdLogger;
import adsdk.core.internal.ads.common.AdNetworkError;
import adsdk.core.internal.ads.fullscreen.FullscreenInterstitialAd;
import adsdk.core.internal.ads.fullscreen.FullscreenInterstitialAdListener;

/**
 * GNAdGoogleFullscreen Interstitial CustomEventInterstitial.
 */
public class GNAdGoogleFullscreenInterstitialMediationAdapter implements CustomEventInterstitial {

    /** LOG TAG. */
    private String logTag = "GNAdGoogleFullscreenInterstitialMediationAdapter";

    /** ロガー. */
    private AdLogger logger = AdLogger.getInstance();

    /** リスナー. */
    private CustomEventInterstitialListener listener;

    /** フルスクリーンインタースティシャル広告. */
    private FullscreenInterstitialAd interstitialAd;

    /** ゾーンID. */
    private String zoneId;

    /** GNAd Fullscreen Interstitial Delegate. */
    private FullscreenInterstitialAdListener adListener = new FullscreenInterstitialAdListener() {

        /**
         * Ad Load 完了通知.
         */
        @Override
        public void fullscreenInterstitialAdDidReceiveAd() {
            // listener is the one stored at the start of requestInterstitialAd, so this relies on
            // a request having set it.
            logger.info(logTag,
                    "fullscreenInterstitialAdDidReceiveAd load success");
            // GoogleにAd読み込み完了を通知
            listener.onAdLoaded();
        }

        /**
         * Ad Load 失敗通知.
         */
        @Override
        public void didFailToLoadWithError(AdNetworkError adNetworkError) {

            // Google Delegateエラーコード決定
            int googleErrorCode;
            String errorMessage;
            // The raw SDK error is logged in full before mapping.
            logger.warn(logTag, "didFailToLoadWithError: AdNetworkName"
                    + adNetworkError.getAdNetworkName() + " ErrorCode = "
                    + adNetworkError.getCode() + " ErrorMessage = "
                    + adNetworkError.getMessage());
            logger.error(logTag, "didFailToLoadWithError Err: "
                    + adNetworkError.getCode() + " " + adNetworkError.getMessage());
            // Any code without its own case, such as the 81101 built in requestInterstitialAd for
            // a non-Activity context, falls to default and reaches Google as
            // ERROR_CODE_INTERNAL_ERROR.
            switch (adNetworkError.getCode()) {
                case 1101:
                case 1201:
                    // Google:リクエスト無効の場合Google ErrorCode = ERROR_CODE_INVALID_REQUEST(1)を設定
                    // 広告リクエストが無効でした。一般的な原因は、広告のリクエスト内での広告ユニットIDの指定が正しくないことです。
                    googleErrorCode = AdRequest.ERROR_CODE_INVALID_REQUEST;
                    errorMessage = "The ad request was invalid for instance, the ad unit ID was incorrect";
                    break;

                case 1001:
                    // Google:ネットワークエラーの場合Google ErrorCode = ERROR_CODE_NETWORK_ERROR(2)を設定
                    // このリクエストでは AdMob サーバーとの通信でネットワーク エラーが発生しました。
                    googleErrorCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
                    errorMessage = "The ad request was unsuccessful due to network connectivit";
                    break;

                case 80011:
                    // Google:広告インベントリに在庫が無いの場合 code = ERROR_CODE_NO_FILL(3)を設定
                    // 広告リクエストは成功しましたが、広告在庫がないため広告が返されませんでした。
                    googleErrorCode = AdRequest.ERROR_CODE_NO_FILL;
                    errorMessage = "The ad request was successful, but no ad was returned due to lack of ad inventory";
                    break;

                default:
                    // Google:その他のエラーの場合はGoogle ErrorCode = ERROR_CODE_INTERNAL_ERROR(0)を設定
                    // リクエスト内に無効なレスポンスの受け取りが発生した等の状態がここに該当します。
                    googleErrorCode = AdRequest.ERROR_CODE_INTERNAL_ERROR;
                    errorMessage = "Something happened internally for instance, an invalid response was received from the ad server";
                    break;
            }

            // errorMessage goes only to the log; onAdFailedToLoad takes just the int code.
            logger.warn(logTag, "didFailToLoadWithError: Google ErrorCode:"
                    + googleErrorCode + " ErrorMessage:" + errorMessage);

            // GoogleにAd読み込み失敗を通知
            listener.onAdFailedToLoad(googleErrorCode);
        }
    };

    /**
     * Google SDKのライフサイクルに合わせたGNSSDKの処理です。
     */
    @Override
    public void onDestroy() {
        logger.info(logTag, "onDestroy");
        // interstitialAd exists only after a request passed the Activity check, so destroy, pause
        // and resume do nothing until then.
        if (this.interstitialAd != null) {
            this.interstitialAd.destroy();
        }
    }

    /** Google SDKのライフサイクルに合わせたGNSSDKの処理です。 */
    @Override
    public void onPause() {
        logger.info(logTag, "onPause");
        if (this.interstitialAd != null) {
            this.interstitialAd.pause();
        }
    }

    /** Google SDKのライフサイクルに合わせたGNSSDKの処理です。 */
    @Override
    public void onResume() {
        logger.info(logTag, "onResume");
        if (this.interstitialAd != null) {
            this.interstitialAd.resume();
        }
    }

    /**
     * GoogleAdMobSDKからの広告読み込み要求です。
     */
    @Override
    public void requestInterstitialAd(Context context,
            CustomEventInterstitialListener customInterstitialAd,
            String serverParameter, MediationAdRequest mediationAdRequest,
            Bundle customEventExtra) {

        // Google からcallbackのため
        this.listener = customInterstitialAd;

        // The full-screen ad takes an Activity; for any other context the failure goes through
        // adListener, which calls listener, so listener had to be stored just above.
        if (!(context instanceof Activity)) {
            logger.error(logTag, "requestInterstitialAd. Context is not activity.");

            adListener.didFailToLoadWithError(new AdNetworkError(81101));
            return;
        }

        logger.setContext(context);

        logger.info(logTag, "requestInterstitialAd");
        logger.info(logTag, "GNAdGoogleFullscreenInterstitialMediationAdapter version = 8.5.0.0");
        // The whole server parameter, unsplit, is the zone id given to the ad object; zoneId
        // itself is only logged.
        zoneId = serverParameter;
        logger.info(logTag, "zoneId: " + zoneId);

        // 広告リクエスト用にインタースティシャル広告用のオブジェクトを生成
        interstitialAd = new FullscreenInterstitialAd(serverParameter, (Activity) context);
        // 広告イベントハンドラーを設定
        interstitialAd.setAdListener(this.adListener);
        // adListener is attached before prepare and load so that this object's load result reaches
        // Google through it.
        interstitialAd.prepare();
        // 広告Load
        interstitialAd.load();
    }

    /**
     * GoogleAdMobSDKからの広告表示要求です。
     */
    @Override
    public void showInterstitial() {
        // When no request built an ad or it is not ready, nothing is shown and Google is not
        // notified; only a log line is written.
        if ((interstitialAd != null) && (interstitialAd.canShowAd())) {
            logger.info(logTag, "GNSFullscreenAd show");
            interstitialAd.show();
        } else {
            logger.info(logTag, "Did not show fullscreen interstitial ad.");
        }
    }
}
