// Stand-in for the AdMarvel ad SDK (an ad network, not rebuilt): told when a network is set up.
package com.admarvel.android.ads;

public interface AdMarvelInitializeListener {
    void onInitialized(AdMarvelUtils.SDKAdNetwork adNetwork);
}
