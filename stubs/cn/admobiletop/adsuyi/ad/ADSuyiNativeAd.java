// Stand-in for the ADSuyi ad SDK (cn.admobiletop.adsuyi), which is not available to this build.
// It only has what the app calls; no ad ever fills.
package cn.admobiletop.adsuyi.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.admobiletop.adsuyi.ad.entity.ADSuyiExtraParams;
import cn.admobiletop.adsuyi.ad.error.ADSuyiError;
import cn.admobiletop.adsuyi.ad.listener.ADSuyiNativeAdListener;

/** A native ad request. loadAd always fails: onAdFailed is posted to the main thread. */
public class ADSuyiNativeAd {
    public static final int ERROR_NO_FILL = -1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ADSuyiNativeAdListener listener;
    private boolean released;

    public ADSuyiNativeAd(Activity activity) {
    }

    public void setLocalExtraParams(ADSuyiExtraParams params) {
    }

    public void setOnlySupportPlatform(String platform) {
    }

    public void setListener(ADSuyiNativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String posId, int count) {
        handler.post(() -> {
            if (!released && listener != null) {
                listener.onAdFailed(new ADSuyiError(ERROR_NO_FILL, "no ad for " + posId));
            }
        });
    }

    /** After release no callback is delivered. */
    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
    }
}
