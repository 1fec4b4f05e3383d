package lib.core.common.ad;

/**
 * The game ad shown on the home screen under the game list. An id of 0 means there is no ad.
 * The plain fields hold the Chinese texts, the *En fields the English ones.
 */
public class GameAdInfo {
    public int id;
    public String action;
    public String actionEn;
    public String name;
    public String nameEn;
    public String tips;
    public String tipsEn;
    public String iconUrl;
    /** The advertised game's package; its launch screen is what the ad button opens. */
    public String packageName;
}
