package lib.core.common.ad;

/**
 * The game ad shown on the add-game screen above the app list. A status of 0 means the ad is off.
 * iconImage and bannerImage are image URLs.
 */
public class AdData {
    public int status;
    public String actionTextZh;
    public String actionTextEn;
    public String gameNameZh;
    public String gameNameEn;
    public String gameTipsZh;
    public String gameTipsEn;
    public String iconImage;
    public String bannerImage;
    /** The advertised game's package; its launch screen is what the ad button and banner open. */
    public String packageName;
}
