package com.pelriren.geekgamer.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.Vector;

/** USB permission requests (answered to USBReceiver) and the attached HID devices. */
public class PermissionManager {
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final PermissionManager INSTANCE = new PermissionManager();
    private Context context;

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean hasPermission(UsbManager usbManager, UsbDevice device) {
        return usbManager.hasPermission(device);
    }

    public void requestPermission(UsbManager usbManager, UsbDevice device, Context context) {
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
    }

    /** The attached devices that have a HID interface. */
    public Vector<UsbDevice> getDeviceList(UsbManager usbManager) {
        Vector<UsbDevice> devices = new Vector<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                    devices.add(device);
                    break;
                }
            }
        }
        return devices;
    }
}
