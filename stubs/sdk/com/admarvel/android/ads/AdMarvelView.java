// Stand-in for the AdMarvel ad SDK (an ad network, not rebuilt). The banner view logs each
// request, then answers "no ad" through its listener on the main thread.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Map;

public class AdMarvelView extends FrameLayout {

    public static final String LOGTAG = "AdMarvel";

    public interface AdMarvelViewListener {
        void onReceiveAd(AdMarvelView adMarvelView);

        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onClickAd(AdMarvelView adMarvelView, String clickUrl);

        void onRequestAd(AdMarvelView adMarvelView);

        void onExpand();

        void onClose();
    }

    private AdMarvelViewListener listener;

    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In this stub the method only logs and never calls the listener, whereas the real SDK sets up
     * the named ad networks and reports each one through onInitialized.
     */
    public static void initialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds,
            AdMarvelInitializeListener listener) {
        Log.i(LOGTAG, "initialize " + publisherIds);
    }

    public static void uninitialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
        Log.i(LOGTAG, "uninitialize " + publisherIds);
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    public void setEnableClickRedirect(boolean enable) {
    }

    public void setDisableAnimation(boolean disable) {
    }

    public void requestNewAd(Map<String, String> targetParams, String partnerId, String siteId, Activity activity) {
        Log.i(LOGTAG, "banner request partner=" + partnerId + " site=" + siteId + " targeting=" + targetParams);
        final AdMarvelViewListener requestListener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (requestListener != null) {
                    requestListener.onRequestAd(AdMarvelView.this);
                    requestListener.onFailedToReceiveAd(AdMarvelView.this, 204, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
                }
            }
        });
    }
}
