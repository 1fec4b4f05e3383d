// Stand-in for the ADSuyi ad SDK (cn.admobiletop.adsuyi), which is not available to this build.
// It only has what the app calls; no ad ever fills.
package cn.admobiletop.adsuyi.ad.data;

/** A loaded native ad. */
public interface ADSuyiNativeAdInfo {
    /** Whether this is a template ("express") ad that renders itself. */
    boolean isNativeExpress();

    boolean isReleased();
}
