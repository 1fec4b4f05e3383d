// Stand-in for the ADSuyi ad SDK (cn.admobiletop.adsuyi), which is not available to this build.
// It only has what the app calls; no ad ever fills.
package cn.admobiletop.adsuyi.util;

import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeAdInfo;

public class ADSuyiAdUtil {

    /** Whether the ad was released; null (no ad) is not a released ad. */
    public static boolean adInfoIsRelease(ADSuyiNativeAdInfo adInfo) {
        return adInfo != null && adInfo.isReleased();
    }
}
