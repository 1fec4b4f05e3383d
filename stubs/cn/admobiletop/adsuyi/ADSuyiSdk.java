// Stand-in for the ADSuyi ad SDK (cn.admobiletop.adsuyi), which is not available to this build.
// It only has what the app calls; no ad ever fills.
package cn.admobiletop.adsuyi;

import android.content.Context;
import android.util.Log;

/** The SDK entry point; init only records that it ran. */
public class ADSuyiSdk {
    private static final ADSuyiSdk INSTANCE = new ADSuyiSdk();
    private boolean initialized;

    public static ADSuyiSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        if (!initialized) {
            initialized = true;
            Log.i("ADSuyiSdk", "init (stand-in, no ads)");
        }
    }
}
