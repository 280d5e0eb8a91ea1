// Stand-in for the AdMarvel ad SDK (an ad network, not rebuilt): the screen a video ad shows in.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity {
}
