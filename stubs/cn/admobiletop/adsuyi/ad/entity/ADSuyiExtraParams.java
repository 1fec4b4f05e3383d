// Stand-in for the ADSuyi ad SDK (cn.admobiletop.adsuyi), which is not available to this build.
// It only has what the app calls; no ad ever fills.
package cn.admobiletop.adsuyi.ad.entity;

/** Options for an ad request. */
public class ADSuyiExtraParams {
    private final ADSuyiAdSize adSize;
    private final ADSuyiAdSize mediaViewSize;
    private final boolean playWithMute;

    private ADSuyiExtraParams(Builder builder) {
        adSize = builder.adSize;
        mediaViewSize = builder.mediaViewSize;
        playWithMute = builder.playWithMute;
    }

    @Override
    public String toString() {
        return "adSize=" + adSize + ", mediaViewSize=" + mediaViewSize + ", mute=" + playWithMute;
    }

    public static class Builder {
        private ADSuyiAdSize adSize;
        private ADSuyiAdSize mediaViewSize;
        private boolean playWithMute;

        public Builder adSize(ADSuyiAdSize size) {
            adSize = size;
            return this;
        }

        public Builder nativeAdMediaViewSize(ADSuyiAdSize size) {
            mediaViewSize = size;
            return this;
        }

        public Builder nativeAdPlayWithMute(boolean mute) {
            playWithMute = mute;
            return this;
        }

        public ADSuyiExtraParams build() {
            return new ADSuyiExtraParams(this);
        }
    }
}
