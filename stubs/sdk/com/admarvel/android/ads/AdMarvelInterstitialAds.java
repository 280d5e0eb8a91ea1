// Stand-in for the AdMarvel ad SDK (an ad network, not rebuilt). Interstitial requests are
// logged, then answered "no ad" through the listener on the main thread.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public class AdMarvelInterstitialAds {

    public interface AdMarvelInterstitialAdListener {
        void onRequestInterstitialAd();

        void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, AdMarvelAd adMarvelAd);

        void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId, int errorCode,
                AdMarvelUtils.ErrorReason errorReason);

        void onClickInterstitialAd(String clickUrl);

        void onCloseInterstitialAd();

        void onAdmarvelActivityLaunched(AdMarvelActivity activity);

        void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity);
    }

    private static AdMarvelInterstitialAdListener listener;

    public AdMarvelInterstitialAds(Context context, int textBackgroundColor, int textBorderColor, int textFontColor,
            int textBackgroundAlpha) {
    }

    public static void setListener(AdMarvelInterstitialAdListener interstitialListener) {
        listener = interstitialListener;
    }

    public static void setEnableClickRedirect(boolean enable) {
    }

    public void requestNewInterstitialAd(Context context, Map<String, String> targetParams, String partnerId,
            final String siteId, Activity activity) {
        Log.i(AdMarvelView.LOGTAG, "interstitial request partner=" + partnerId + " site=" + siteId + " targeting=" + targetParams);
        final AdMarvelInterstitialAdListener requestListener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (requestListener != null) {
                    requestListener.onRequestInterstitialAd();
                    requestListener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, siteId, 204,
                            AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                }
            }
        });
    }

    /**
     * This is empty in the stub, so nothing is ever shown, whereas the real SDK displays the
     * delivered interstitial here.
     */
    public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork sdkAdNetwork, String publisherId,
            AdMarvelAd adMarvelAd) {
    }
}
