package app.config.data;

import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import java.util.ArrayList;
import java.util.List;

/**
 * One key of the accessory's key map: its icon name, centre on the screen and the mode (M),
 * attribute bits (P), packed times (D) and packed value (R) the accessory runs it with.
 * The overlay keeps entries as HashMap keys while editing them, so equals and hashCode stay
 * those of Object.
 */
public class ConfigEntry {
    public String keyNameIcon = "";
    public int X;
    public int Y;
    /** A new key is a normal key until a property page or its icon gives it another mode. */
    public int M = ConfigJNIParser.MKEYNORMAL();
    public int P;
    public int D;
    public int R;
    public int pageIndex;
    /** Recoil strengths of the stance entries (SMG, rifle, AK). */
    public int chargeValue;
    public int rifleValue;
    public int akValue;
    public final List<ConfigEntry> childKbtns = new ArrayList<>();

    /** Zeroes what a property page writes; the key's name, place and page stay. */
    public void clear() {
        M = 0;
        P = 0;
        D = 0;
        R = 0;
    }

    @Override
    public String toString() {
        return "ConfigEntry{" + keyNameIcon + " X=" + X + " Y=" + Y + " M=" + M + " P=" + P
                + " D=" + D + " R=" + R + " page=" + pageIndex + "}";
    }
}
