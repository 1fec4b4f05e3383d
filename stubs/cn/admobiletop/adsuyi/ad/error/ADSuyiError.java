// Stand-in for the ADSuyi ad SDK (cn.admobiletop.adsuyi), which is not available to this build.
// It only has what the app calls; no ad ever fills.
package cn.admobiletop.adsuyi.ad.error;

/** Why an ad request or render failed. */
public class ADSuyiError {
    private final int code;
    private final String error;

    public ADSuyiError(int code, String error) {
        this.code = code;
        this.error = error;
    }

    @Override
    public String toString() {
        return "ADSuyiError{code=" + code + ", error=" + error + "}";
    }
}
