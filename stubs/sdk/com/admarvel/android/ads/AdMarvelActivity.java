// Stand-in for the AdMarvel ad SDK (an ad network, not rebuilt): the screen an interstitial shows in.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
