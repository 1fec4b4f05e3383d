/*
 * Turns USB system broadcasts into actions on the shared UsbEngine, which it reaches through
 * GeekGamer.instance and the Bluetooth manager service. An attach broadcast, or a permission
 * result with granted set, hands the device to connectDevice. connectDevice starts a background
 * thread that polls until the service and its usbEngine exist, then calls tryConnect. A detach
 * broadcast clears VariableData.isHostMode and isUsbConnected, then wakes the engine's monitor.
 * That wakes a connect() call blocked in wait so it can tear down, and then reports onDisconnected
 * to the engine's callback.
 */
package com.pelriren.geekgamer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelriren.geekgamer.application.GeekGamer;

import app.config.data.VariableData;
import app.common.log.Logger;

/**
 * 与USB权限相关的 广播接收器
 */
public class USBReceiver extends BroadcastReceiver {

    private final String tag = "USBReceiver";

    // 等待 UsbEngine 就绪后再连接设备
    private void connectDevice(UsbDevice usbDevice) {
        Logger.debug(tag, "connectDev: productID = " + usbDevice.getProductId() + ", vendorID = " + usbDevice.getVendorId());
        Thread t = new Thread() {
            @Override
            public void run() {
                while (GeekGamer.instance.getBlueToothManagerService() == null)
                    SystemClock.sleep(30);
                while (GeekGamer.instance.getBlueToothManagerService().usbEngine == null)
                    SystemClock.sleep(10);
                GeekGamer.instance.getBlueToothManagerService().usbEngine.tryConnect(usbDevice);
            }
        };
        t.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        Logger.debug(tag, "onReceive: productId-> " + usbDevice.getProductId() + ", vendorID-> " + usbDevice.getVendorId() + ", devName-> " + usbDevice.getDeviceName());

        if (TextUtils.equals(PermissionManager.ACTION_USB_PERMISSION, action)) {    // Act: 用户点击 确定/取消 后的广播
            // A missing extra defaults to false, so it is treated the same as a refusal and
            // nothing is connected.
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            Logger.debug(tag, "ACTION_USB_PERMISSION. granted = " + granted);
            if (granted) {  // 用户选择"确定"
                Logger.debug(tag, "ACTION_USB_PERMISSION.");
                connectDevice(usbDevice);
            }
        } else if (TextUtils.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED, action)) { // Act: 插入设备 的广播
            Logger.debug(tag, "ACTION_USB_DEVICE_ATTACHED.");
            connectDevice(usbDevice);
        } else if (TextUtils.equals(UsbManager.ACTION_USB_DEVICE_DETACHED, action)) {   // Act: 与设备 断开物理连接
            Logger.debug(tag, "ACTION_USB_DEVICE_DETACHED: productId-> " + usbDevice.getProductId());
            // isHostMode must be cleared before the notify below. connect() checks it under the
            // same lock before waiting, so a detach that arrives early is not missed. ReadRunnable
            // also stops looping once it is false.
            VariableData.isHostMode = false;
            VariableData.isUsbConnected = false;
            if (GeekGamer.instance.getBlueToothManagerService().usbEngine != null) {
                // notify must be called while holding the monitor of the same engine object that
                // connect() waits on, otherwise Java throws IllegalMonitorStateException.
                synchronized (GeekGamer.instance.getBlueToothManagerService().usbEngine) {
                    GeekGamer.instance.getBlueToothManagerService().usbEngine.notify();
                }
                GeekGamer.instance.getBlueToothManagerService().usbEngine.callback.onDisconnected();
            }

        } else {
            Logger.error(tag, "DETACHED 设备异常");
        }
    }
}
