package app.config.data;

import lib.core.common.ad.AdData;
import lib.core.common.ad.GameAdInfo;

/**
 * The app's shared state: what the accessory reported, what the links are doing, and the
 * overlay's settings. Services write it, every screen reads it; writers that the screens read
 * together (the reading flags, lastInfo) hold the VariableData.class monitor.
 */
public class VariableData {
    // links
    public static boolean isBtConnected;
    public static boolean isUsbConnected;
    public static boolean isHostMode;
    public static boolean isPaused;
    public static boolean isBleDataReading;
    public static boolean isUsbDataReading;
    public static boolean isAppExiting;

    // what the accessory reported
    public static String modelName = "";
    public static String deviceName = "";
    public static String usbDeviceName = "";
    public static String firmwareVersion = "";
    /** 0 keyboard/mouse, 1/2/3 gamepad (1 and 3 multi-control), 16 host. */
    public static int deviceType;
    public static int devAttr;
    /** 1 left, 2 right handle. */
    public static int handleType;
    public static byte mainMode;
    public static byte subMode;
    /** The mode that the mode picker marks: mainMode for type 0, subMode otherwise. */
    public static byte currentMode;
    /** Bit 1 direct play, 2 mapping, 4 Bluetooth MT. */
    public static int supportedModes;
    public static int pressureVersion;
    public static int zkmProtocolVersion;
    public static boolean otherSettingEnabled;
    public static boolean otherSettingAvailable;
    public static boolean isActivated;
    public static String lastInfo = "";

    // key configuration read from the accessory
    public static Object currentConfig;
    /** The stance entries (M 25 stand, 26 crouch, 27 prone). */
    public static ConfigEntry upEntry;
    public static ConfigEntry crouchEntry;
    public static ConfigEntry downEntry;

    /** Keeps e as upEntry, crouchEntry or downEntry when it is one of the stance entries. */
    public static void keepStanceEntry(ConfigEntry e) {
        if (e.M == 0x19) upEntry = e;
        else if (e.M == 0x1A) crouchEntry = e;
        else if (e.M == 0x1B) downEntry = e;
    }

    // overlay
    public static boolean overlayEnabled = true;
    public static boolean overlayBlocked;
    public static int inputMode;
    public static int propertyEditMode;
    public static byte bannerState;
    public static boolean reopenFloatWindow;
    public static boolean restartMainService;
    public static boolean aiSlidingEnable;

    // phone and app
    public static int screenWidth;
    public static int screenHeight;
    public static Object deviceInfo;
    public static String appVersion = "";
    public static boolean isDebugBuild;
    public static int activatePort;

    // ads
    public static GameAdInfo gameAdInfo;
    public static AdData gameAd;
}
