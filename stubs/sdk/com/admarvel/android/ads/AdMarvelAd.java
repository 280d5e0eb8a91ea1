// Stand-in for the AdMarvel ad SDK (an ad network, not rebuilt): an ad the network delivered.
package com.admarvel.android.ads;

public class AdMarvelAd {
}
