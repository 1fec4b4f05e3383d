// Stand-in for the ADSuyi ad SDK (cn.admobiletop.adsuyi), which is not available to this build.
// It only has what the app calls; no ad ever fills.
package cn.admobiletop.adsuyi.ad.data;

/** A loaded interstitial ad; the app only declares a field of this type. */
public interface ADSuyiInterstitialAdInfo {
}
