// Stand-in for the ADSuyi ad SDK (cn.admobiletop.adsuyi), which is not available to this build.
// It only has what the app calls; no ad ever fills.
package cn.admobiletop.adsuyi.ad.listener;

import java.util.List;

import cn.admobiletop.adsuyi.ad.data.ADSuyiNativeAdInfo;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;

/** Native ad events, delivered on the main thread. */
public interface ADSuyiNativeAdListener {
    void onAdReceive(List<ADSuyiNativeAdInfo> list);

    void onAdExpose(ADSuyiNativeAdInfo adInfo);

    void onAdClose(ADSuyiNativeAdInfo adInfo);

    void onRenderFailed(ADSuyiNativeAdInfo adInfo, ADSuyiError error);

    void onAdClick(ADSuyiNativeAdInfo adInfo);

    void onAdFailed(ADSuyiError error);
}
