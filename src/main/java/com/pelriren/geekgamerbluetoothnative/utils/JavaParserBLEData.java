package com.pelriren.geekgamerbluetoothnative.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.config.data.ConfigEntry;
import app.config.data.VariableData;

/**
 * The accessory's protocol. Every frame, over USB or Bluetooth, is
 * <pre>
 *   [0] 0xA5  [1] total length (header included, at most 64)  [2] command  [3..] payload
 * </pre>
 * REPORT: deviceType, devAttr, handleType, mainMode, subMode, supportedModes, pressureVersion,
 * protocolVersion, otherSetting (0/1, 0xFF when the model has none), then model, name and
 * firmware, each as a length byte and ASCII. CONFIG / WRITE_CONFIG: index, count, then one
 * entry (keyCode, M, P, D hi/lo, R hi/lo, X hi/lo, Y hi/lo, the
 * three recoil strengths); count 0 carries no entry.
 * KEY: keyCode. SET_MODE, SET_HANDLE, SET_OTHER: one value byte. FW_DATA: a firmware chunk.
 * ACK: command, status (0 = done).
 */
public class JavaParserBLEData {
    public static final byte DIRECT_PLAY = 1;
    public static final byte MAPPING = 2;
    public static final byte MT = 3;
    public static final byte MODE_DIRECT_PLAY = DIRECT_PLAY;
    public static final byte MODE_MAPPING = MAPPING;
    public static final byte MODE_BLUETOOTH_MT = MT;

    public static final int HEAD = 0xA5;
    public static final int MAX_FRAME = 64;
    public static final int CMD_REPORT = 0x01;
    public static final int CMD_GET_REPORT = 0x02;
    public static final int CMD_SET_MODE = 0x03;
    public static final int CMD_SET_HANDLE = 0x04;
    public static final int CMD_SET_OTHER = 0x05;
    public static final int CMD_READ_CONFIG = 0x06;
    public static final int CMD_CONFIG = 0x07;
    public static final int CMD_WRITE_CONFIG = 0x08;
    public static final int CMD_KEY = 0x09;
    public static final int CMD_FW_DATA = 0x0A;
    public static final int CMD_FW_END = 0x0B;
    public static final int CMD_ACK = 0x0C;

    /** The accessory's GATT service, the characteristic the app writes and the one it notifies. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    /** Icon name to the key's code (HID usage; 240 and up the accessory's own keys), decimal. */
    public static final Map<String, String> keyCodeByName = new HashMap<>();
    /** The inverse of keyCodeByName. */
    public static final Map<String, String> keyNameByCode = new HashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) key("ic_" + c, 4 + c - 'a');
        for (int i = 1; i <= 9; i++) key("ic_" + i, 29 + i);
        key("ic_0", 39);
        key("ic_enter", 40);
        key("ic_esc", 41);
        key("ic_backspace", 42);
        key("ic_tab", 43);
        key("ic_kongge", 44);
        for (int i = 1; i <= 12; i++) key("ic_f" + i, 57 + i);
        key("ic_right", 79);
        key("ic_left", 80);
        key("ic_down", 81);
        key("ic_up", 82);
        key("ic_ctrl", 224);
        key("ic_shift", 225);
        key("ic_alt", 226);
        key("ic_mouse", 240);
        key("ic_mouse_left", 241);
        key("ic_mouse_right", 242);
        key("ic_mouse_zhong", 243);
        key("ic_roller", 244);
        key("ic_rocker_l", 245);
        key("ic_rocker_r", 246);
        key("ic_fangxiangjian", 247);
        key("ic_one", 248);
        key("ic_two", 249);
    }

    private static void key(String name, int code) {
        keyCodeByName.put(name, String.valueOf(code));
        keyNameByCode.put(String.valueOf(code), name);
    }

    public static byte[] frame(int cmd, byte... payload) {
        byte[] f = new byte[3 + payload.length];
        f[0] = (byte) HEAD;
        f[1] = (byte) f.length;
        f[2] = (byte) cmd;
        System.arraycopy(payload, 0, f, 3, payload.length);
        return f;
    }

    /** The command of a well-formed frame, or -1. */
    public static int command(byte[] f) {
        if (f == null || f.length < 3 || (f[0] & 0xFF) != HEAD || (f[1] & 0xFF) < 3 || (f[1] & 0xFF) > f.length) {
            return -1;
        }
        return f[2] & 0xFF;
    }

    /** Reads a REPORT frame into VariableData. */
    public static void parseReport(byte[] f) {
        synchronized (VariableData.class) {
            VariableData.deviceType = f[3] & 0xFF;
            VariableData.devAttr = f[4] & 0xFF;
            VariableData.handleType = f[5] & 0xFF;
            VariableData.mainMode = f[6];
            VariableData.subMode = f[7];
            VariableData.currentMode = VariableData.deviceType == 0 ? f[6] : f[7];
            VariableData.supportedModes = f[8] & 0xFF;
            VariableData.pressureVersion = f[9] & 0xFF;
            VariableData.zkmProtocolVersion = f[10] & 0xFF;
            VariableData.otherSettingAvailable = (f[11] & 0xFF) != 0xFF;
            VariableData.otherSettingEnabled = f[11] == 1;
            int[] at = {12};
            VariableData.modelName = text(f, at);
            String name = text(f, at);
            VariableData.firmwareVersion = text(f, at);
            if (VariableData.isBtConnected) {
                VariableData.deviceName = name;
            } else {
                VariableData.usbDeviceName = name;
            }
        }
    }

    public static byte[] report(int deviceType, int devAttr, int handleType, int mainMode, int subMode,
                                int supportedModes, int pressureVersion, int protocolVersion, int otherSetting,
                                String model, String name, String firmware) {
        List<Byte> p = new ArrayList<>();
        for (int v : new int[]{deviceType, devAttr, handleType, mainMode, subMode, supportedModes,
                pressureVersion, protocolVersion, otherSetting}) p.add((byte) v);
        for (String s : new String[]{model, name, firmware}) {
            byte[] b = s.getBytes(StandardCharsets.US_ASCII);
            p.add((byte) b.length);
            for (byte x : b) p.add(x);
        }
        byte[] payload = new byte[p.size()];
        for (int i = 0; i < payload.length; i++) payload[i] = p.get(i);
        return frame(CMD_REPORT, payload);
    }

    private static String text(byte[] f, int[] at) {
        int n = f[at[0]] & 0xFF;
        String s = new String(f, at[0] + 1, n, StandardCharsets.US_ASCII);
        at[0] += 1 + n;
        return s;
    }

    /** A CONFIG or WRITE_CONFIG frame holding entry index of count; entry null when count is 0. */
    public static byte[] configFrame(int cmd, int index, int count, ConfigEntry e) {
        if (e == null) return frame(cmd, (byte) index, (byte) count);
        String code = keyCodeByName.get(e.keyNameIcon);
        int k = code == null ? 0 : Integer.parseInt(code);
        return frame(cmd, (byte) index, (byte) count, (byte) k, (byte) e.M, (byte) e.P,
                (byte) (e.D >> 8), (byte) e.D, (byte) (e.R >> 8), (byte) e.R,
                (byte) (e.X >> 8), (byte) e.X, (byte) (e.Y >> 8), (byte) e.Y,
                (byte) e.chargeValue, (byte) e.rifleValue, (byte) e.akValue);
    }

    /** The entry of a CONFIG or WRITE_CONFIG frame, or null when it carries none. */
    public static ConfigEntry parseConfigEntry(byte[] f) {
        if ((f[1] & 0xFF) < 19) return null;
        ConfigEntry e = new ConfigEntry();
        String name = keyNameByCode.get(String.valueOf(f[5] & 0xFF));
        e.keyNameIcon = name == null ? "" : name;
        e.M = f[6] & 0xFF;
        e.P = f[7] & 0xFF;
        e.D = u16(f, 8);
        e.R = u16(f, 10);
        e.X = u16(f, 12);
        e.Y = u16(f, 14);
        e.chargeValue = f[16] & 0xFF;
        e.rifleValue = f[17] & 0xFF;
        e.akValue = f[18] & 0xFF;
        return e;
    }

    private static int u16(byte[] f, int i) {
        return ((f[i] & 0xFF) << 8) | (f[i + 1] & 0xFF);
    }
}
