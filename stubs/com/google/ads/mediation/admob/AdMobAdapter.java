// Stands in for Google Mobile Ads' AdMobAdapter class; only its name keys the request extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
