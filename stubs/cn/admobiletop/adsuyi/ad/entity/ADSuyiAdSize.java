// Stand-in for the ADSuyi ad SDK (cn.admobiletop.adsuyi), which is not available to this build.
// It only has what the app calls; no ad ever fills.
package cn.admobiletop.adsuyi.ad.entity;

/** An ad size in pixels; a height of 0 means "as high as the ad needs". */
public class ADSuyiAdSize {
    private final int width;
    private final int height;

    public ADSuyiAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public ADSuyiAdSize(int width) {
        this(width, 0);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
