/*
 * Serves a Google custom-event banner request with a banner view from the ad SDK. requestBannerAd
 * checks the server parameter and takes its first comma-separated field as a numeric app id. It
 * then rejects negative sizes and asks findBestSize for the closest of six standard Google sizes;
 * findBestSize filters them through isSizeAppropriate. With a size found, it builds the view,
 * wires an SDK listener that forwards load, click, browser and failure events to the Google
 * listener, and starts loading. Each failed check reports ERROR_CODE_INVALID_REQUEST and returns
 * before a view exists.
 */
package jp.co.privonia.gnadgooglebannermediationadapter;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import adsdk.core.internal.ads.common.AdLogger;
import jp.co.privonia.gnadsdk.banner.BannerAdListener;
import jp.co.privonia.gnadsdk.banner.BannerAdPattern;
import jp.co.privonia.gnadsdk.banner.BannerAdSize;
import jp.co.privonia.gnadsdk.banner.BannerAdView;

/**
 * GNAdGoogle Banner CustomEventBanner.
 */
public class GNAdGoogleBannerMediationAdapter implements CustomEventBanner {

    /**
     * Shared logger, fetched and given the request's context at the start of each requestBannerAd;
     * the listener callbacks below write through it too.
     */
    private AdLogger logger;

    /**
     * Banner view.
     */
    private MediationBannerView bannerView;

    @Override
    public void onDestroy() {
        // bannerView is only assigned once a request passes every check, so it is still null if
        // destroy comes before any request or after a rejected one.
        if (bannerView != null) {
            bannerView.stopAutoRefresh();
            bannerView.clearAdView();
        }
    }

    /**
     * Pause and resume are not passed on to the banner view.
     */
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void requestBannerAd(Context context, CustomEventBannerListener listener,
            String serverParameter, AdSize adSize, MediationAdRequest request, Bundle bundle) {
        logger = AdLogger.getInstance();
        logger.setContext(context);

        // A null or empty parameter fails at once, before any parsing or view creation.
        if (serverParameter == null || serverParameter.length() == 0) {
            logger.error("GNAdGoogleBannerMediationAdapter-8.5.0.0", "requestBannerAd :  Mediation Parameter AppId is empty.");
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // Only the first comma-separated field is the app id, e.g. "1234,abc" gives "1234"; a
        // parameter of just "," splits to an empty array, leaving appId empty so the number check
        // below rejects it.
        String[] paramAry = serverParameter.split(",");
        String appId = "";
        if (paramAry.length > 0) {
            appId = paramAry[0];
        }

        try {
            // The parse only checks that appId is a decimal int; the parsed value is dropped and
            // the string itself goes to the view. A value outside int range, such as "9999999999",
            // is rejected.
            Integer.parseInt(appId);
        } catch (NumberFormatException e) {
            logger.error("GNAdGoogleBannerMediationAdapter-8.5.0.0", "requestBannerAd :  Mediation Parameter AppId is not number:" + appId);
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        if (adSize != null) {
            logger.info("GNAdGoogleBannerMediationAdapter-8.5.0.0",
                    "requestBannerAd :  AdSize=" + adSize.toString() + " AppId=" + appId
                            + " start.");
        }

        // Negative dimensions are refused here, before the size search compares against them.
        if (adSize.getWidth() < 0 || adSize.getHeight() < 0) {
            logger.error("GNAdGoogleBannerMediationAdapter-8.5.0.0", "requestBannerAd :  Invalid GNAdSize.");
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }

        // Null means no standard size lies within the 0.8x to 1.25x window of the request on both
        // sides, so the request fails rather than showing a far-off size.
        final AdSize bestAdSize = findBestSize(adSize);

        if (bestAdSize == null) {
            logger.error("GNAdGoogleBannerMediationAdapter-8.5.0.0",
                    "requestBannerAd :  Can not find best size for AdSize.");
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        } else {
            logger.info("GNAdGoogleBannerMediationAdapter-8.5.0.0", "requestBannerAd : bestAdSize:" + bestAdSize.getWidth() + "x" + bestAdSize.getHeight());
        }

        // The view is built with the TAP pattern and with the chosen standard size's dimensions,
        // not the requested ones.
        BannerAdPattern adPattern = BannerAdPattern.TAP;

        bannerView = new MediationBannerView(context,
                BannerAdSize.getSize(bestAdSize.getWidth(), bestAdSize.getHeight()), adPattern);
        bannerView.setAppId(appId);

        bannerView.setListener(new BannerAdListener() {
            @Override
            public boolean shouldOverrideClick(String url) {
                return false;
            }

            @Override
            public void onStartInternalBrowser(BannerAdView view) {
                logger.info("GNAdGoogleBannerMediationAdapter-8.5.0.0",
                        "onStartInternalBrowser :  InternalBrowser Startup for Ad clicked.");
                // An internal-browser click counts as a click plus an opened ad, closed again when
                // that browser ends; an external browser instead reports leaving the application.
                listener.onAdClicked();
                listener.onAdOpened();
            }

            @Override
            public void onTerminateInternalBrowser(BannerAdView view) {
                logger.info("GNAdGoogleBannerMediationAdapter-8.5.0.0", "onTerminateInternalBrowser :  InternalBrowser Terminate.");
                listener.onAdClosed();
            }

            @Override
            public void onFailedToReceiveAd(BannerAdView view) {
                logger.info("GNAdGoogleBannerMediationAdapter-8.5.0.0",
                        "onFaildToReceiveAd :  Failed to receive Ad.");
                // Each load failure is reported with the same invalid-request code, whatever the
                // cause.
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            }

            @Override
            public void onStartExternalBrowser(BannerAdView view) {
                logger.info("GNAdGoogleBannerMediationAdapter-8.5.0.0",
                        "onStartExternalBrowser :  ExternalBrowser Startup for Ad clicked.");
                listener.onAdClicked();
                listener.onAdLeftApplication();
            }

            @Override
            public void onReceiveAd(BannerAdView view) {
                // Auto refresh is stopped before the view is handed to Google as the loaded ad.
                bannerView.stopAutoRefresh();
                logger.info("GNAdGoogleBannerMediationAdapter-8.5.0.0", "onReceiveAd :  Received Ad.");
                listener.onAdLoaded(bannerView);
            }
        });
        bannerView.loadAd();

    }

    /**
     * Scores each size that passes isSizeAppropriate by area ratio to the request and returns the
     * highest; ties keep the earlier size in the array. E.g. a 340x55 request: BANNER 320x50
     * scores 16000/18700 ≈ 0.86, while FULL_BANNER 468x60 exceeds the 425 width limit. A zero
     * width or height rejects every candidate, so null is returned and the division is never
     * reached.
     */
    public AdSize findBestSize(AdSize adSize) {

        AdSize[] adSizes = new AdSize[] { AdSize.BANNER, AdSize.FULL_BANNER, AdSize.LARGE_BANNER, AdSize.LEADERBOARD,AdSize.MEDIUM_RECTANGLE,AdSize.WIDE_SKYSCRAPER };

        int requestWidth = adSize.getWidth();
        int requestHeight = adSize.getHeight();
        float bestMatchRatio = 0;
        AdSize bestMatchSize = null;

        for (AdSize size : adSizes) {

            int sizeWidth = size.getWidth();
            int sizeHeight = size.getHeight();

            if(!isSizeAppropriate(adSize,sizeWidth,sizeHeight)) {
                // サイズが範囲外の場合ははじく
                continue;
            }

            float matchRatio = (float)(sizeWidth * sizeHeight) / (requestWidth * requestHeight);
            if(matchRatio > 1.0f){
                // Folding keeps scores in 0..1, so a size 25% larger (1.25 becomes 0.8) scores the
                // same as one 20% smaller.
                matchRatio = 1.0f / matchRatio;
            }

            if (matchRatio > bestMatchRatio) {
                bestMatchRatio = matchRatio;
                bestMatchSize = size;
            }
        }

        return bestMatchSize;
    }

    /**
     * Accepts a candidate only when both sides are within 0.8x to 1.25x of the request; for a
     * 320-wide request, widths 256 to 400 pass.
     */
    public boolean isSizeAppropriate(AdSize gadAdSize,int width , int height) {

        int adWidth = gadAdSize.getWidth();
        int adHeight = gadAdSize.getHeight();

        // 幅は0.8倍〜1.25倍まで許容
        if ((width > adWidth * 1.25f) || (width < adWidth * 0.8f)) {
            return false;
        }
        // 高さは0.8倍〜1.25倍まで許容
        if ((height > adHeight * 1.25f) || (height < adHeight * 0.8f)) {
            return false;
        }

        return true;
    }
}
