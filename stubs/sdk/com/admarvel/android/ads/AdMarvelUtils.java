// Stand-in for the AdMarvel ad SDK (an ad network, not rebuilt): only the members the app calls.
package com.admarvel.android.ads;

public class AdMarvelUtils {

    public enum SDKAdNetwork {
        ADMARVEL, MEDIALETS
    }

    public enum ErrorReason {
        NO_AD_FOUND
    }
}
