// Stand-in for the AdMob mediation adapter: only named as the network of an ad request's extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
