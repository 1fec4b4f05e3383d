package com.pelriren.geekgamer.utils;

import android.hardware.usb.UsbDevice;

/** What the USB transport tells its owner. */
public interface UsbConnectionHandler {
    interface ConnectionCallback {
        /** The device's HID port is open; handler is null for the USB-HID transport. */
        void onConnectionEstablished(Object handler, UsbDevice device);

        void onDataReceived(byte[] data);

        void onDisconnected();
    }
}
