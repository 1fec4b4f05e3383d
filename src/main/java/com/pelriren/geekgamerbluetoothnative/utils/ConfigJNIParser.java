package com.pelriren.geekgamerbluetoothnative.utils;

/**
 * The accessory's key modes (ConfigEntry.M) and attribute bits (ConfigEntry.P).
 * M 25/26/27 are the stance entries, 31 and 51 are read as literals by the overlay; P bits
 * 0x08..0x40 are the normal key's option flags, so the attributes keep clear of them.
 */
public class ConfigJNIParser {
    public static int MKEYNORMAL() { return 1; }
    public static int MKEYAUTO() { return 2; }
    public static int MKEYTRI() { return 3; }
    public static int MLKMOUSE() { return 4; }
    public static int MSLIDE() { return 5; }
    public static int MLKL() { return 6; }
    public static int MLKR() { return 7; }
    public static int MASSOCIATEMOUSEPOINTING() { return 8; }
    public static int MWASD() { return 9; }
    public static int MROCKER() { return 10; }
    public static int MGUN1() { return 11; }
    public static int MGUN2() { return 12; }
    public static int MGUNON() { return 13; }
    public static int MGUNOFF() { return 14; }
    public static int MGUNSHOT() { return 15; }

    public static int ATTDOWN() { return 0x01; }
    public static int ATTUP() { return 0x02; }
    public static int ATTNEATIVE() { return 0x01; }
    public static int ATTEXCLUSIVE() { return 0x02; }
    public static int ATTIntelligentcastingskills() { return 0x02; }
    public static int ATTDEFINE() { return 0x80; }
}
