/*
 * Stand-in for the accessory (the keyboard/mouse or gamepad adapter), which is hardware and is
 * not rebuilt. It keeps its own state (model, firmware, type, modes, stored key configuration)
 * and answers the app's frames (the layout of JavaParserBLEData) as the device does. The tests'
 * AccessoryLink carries the frames over Robolectric's USB and Bluetooth shadows.
 */
package com.pelriren.geekgamer.stub;

import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.config.data.ConfigEntry;

public class AccessoryStub {
    public int deviceType;
    public int devAttr;
    public int handleType;
    public int mainMode = JavaParserBLEData.MAPPING;
    public int subMode = JavaParserBLEData.MAPPING;
    public int supportedModes = 7;
    public int pressureVersion = 32;
    public int protocolVersion = 1;
    /** 0 off, 1 on, 0xFF: the model has no other setting. */
    public int otherSetting = 0xFF;
    public String model;
    public String name;
    public String firmware;
    public List<ConfigEntry> config = new ArrayList<>();
    /** False: the accessory takes configuration reads and never answers them. */
    public boolean answersReads = true;
    /** How long the accessory takes to answer a frame. */
    public long latencyMs;
    private final List<ConfigEntry> incoming = new ArrayList<>();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    public AccessoryStub(String model, String name, String firmware) {
        this.model = model;
        this.name = name;
        this.firmware = firmware;
    }

    /** The frames the accessory sends back for one frame of the app, after its latency. */
    public synchronized List<byte[]> answer(byte[] frame) {
        List<byte[]> out = new ArrayList<>();
        try {
            Thread.sleep(latencyMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        int cmd = JavaParserBLEData.command(frame);
        if (cmd < 0) return out;
        int value = frame.length > 3 ? frame[3] & 0xFF : 0;
        switch (cmd) {
            case JavaParserBLEData.CMD_SET_MODE:
                if (deviceType == 0) mainMode = value;
                subMode = value;
                out.add(report());
                break;
            case JavaParserBLEData.CMD_SET_HANDLE:
                handleType = value;
                out.add(report());
                break;
            case JavaParserBLEData.CMD_SET_OTHER:
                otherSetting = value;
                out.add(report());
                break;
            case JavaParserBLEData.CMD_GET_REPORT:
                out.add(report());
                break;
            case JavaParserBLEData.CMD_READ_CONFIG:
                if (!answersReads) break;
                if (config.isEmpty()) out.add(JavaParserBLEData.configFrame(JavaParserBLEData.CMD_CONFIG, 0, 0, null));
                for (int i = 0; i < config.size(); i++) {
                    out.add(JavaParserBLEData.configFrame(JavaParserBLEData.CMD_CONFIG, i, config.size(), config.get(i)));
                }
                break;
            case JavaParserBLEData.CMD_WRITE_CONFIG:
                ConfigEntry e = JavaParserBLEData.parseConfigEntry(frame);
                if (e != null) incoming.add(e);
                if (value + 1 >= (frame[4] & 0xFF)) {
                    config = new ArrayList<>(incoming);
                    incoming.clear();
                    out.add(ack(cmd));
                }
                break;
            case JavaParserBLEData.CMD_FW_DATA:
                image.write(frame, 3, (frame[1] & 0xFF) - 3);
                break;
            case JavaParserBLEData.CMD_FW_END:
                // The image starts with its version, on its own line
                String text = new String(image.toByteArray(), StandardCharsets.US_ASCII);
                image.reset();
                int eol = text.indexOf('\n');
                firmware = (eol < 0 ? text : text.substring(0, eol)).trim();
                out.add(ack(cmd));
                break;
            default:
                break;
        }
        return out;
    }

    /** The frame the accessory sends when one of its keys is pressed. */
    public byte[] keyPress(String icon) {
        return JavaParserBLEData.frame(JavaParserBLEData.CMD_KEY,
                (byte) Integer.parseInt(JavaParserBLEData.keyCodeByName.get(icon)));
    }

    public byte[] report() {
        return JavaParserBLEData.report(deviceType, devAttr, handleType, mainMode, subMode, supportedModes,
                pressureVersion, protocolVersion, otherSetting, model, name, firmware);
    }

    private static byte[] ack(int cmd) {
        return JavaParserBLEData.frame(JavaParserBLEData.CMD_ACK, (byte) cmd, (byte) 0);
    }
}
