/*
 * Drives the app's USB and Bluetooth code against an AccessoryStub inside Robolectric. plugUsb
 * registers a HID device and plays the permission exchange. Once the app reports connected, it
 * starts a daemon thread that reads frames from the shadow connection's outgoing data and writes
 * the stub's answers back. connectBluetooth marks a device bonded and wires each GATT the app
 * opens, so its writes come back as notifications. The two static consumers hold the latest link's
 * path into the app for fromAccessory, and waitFor with the main-looper idles interleaves worker
 * threads with main-thread callbacks.
 */
package com.pelriren.geekgamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.stub.AccessoryStub;
import com.pelriren.geekgamer.utils.PermissionManager;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import app.config.data.VariableData;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Carries an AccessoryStub's frames over Robolectric's USB and Bluetooth shadows, as the cable
 * and the radio would: a HID device with an IN and an OUT endpoint, or a paired device whose
 * GATT service has the protocol's write and notify characteristics.
 */
public class AccessoryLink {
    /**
     * The one address every Bluetooth accessory here gets; the posted connection notice reports it
     * too.
     */
    public static final String BT_ADDRESS = "00:11:22:33:44:55";
    /**
     * Set by plugUsb after a granted plug, and by wireGatt; until then the matching one is null.
     */
    private static java.util.function.Consumer<byte[]> usbToApp;
    private static java.util.function.Consumer<byte[]> btToApp;

    /** The accessory sends a frame of its own (a key press) over the link that is up. */
    public static void fromAccessory(byte[] frame) {
        // Routed by the app's own flag: USB while VariableData.isUsbConnected is set, else
        // Bluetooth, so the matching plug or connect must have run first.
        if (VariableData.isUsbConnected) usbToApp.accept(frame);
        else btToApp.accept(frame);
        // Runs what the app posted on the main thread while handling the frame, before the caller
        // checks the result.
        ShadowLooper.idleMainLooper();
    }

    /** Plugs the accessory in; once the app has asked, the user answers the permission dialog with grant. */
    public static UsbDevice plugUsb(Context context, AccessoryStub stub, boolean grant) {
        // 0x81 has the USB direction bit set, making it the IN endpoint; 0x01 is OUT. Both are
        // interrupt endpoints with 64-byte packets, the report size toApp pads to.
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        // The product name is the stub's name, the same name the Bluetooth device gets.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0,
                "Maker", stub.name, "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Registered without permission first, so the app has to go through its own permission
        // request.
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        Intent asked = new Intent(PermissionManager.ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        // FLAG_NO_CREATE makes getBroadcast return null instead of creating the PendingIntent, so
        // polling never makes the app's request appear to exist. It matches on action and package
        // with request code 0.
        waitFor(() -> PendingIntent.getBroadcast(context, 0, asked, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE) != null);
        // Permission is granted in the shadow only when grant is true, so hasPermission agrees
        // with the answer broadcast next.
        if (grant) shadowOf(manager).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(PermissionManager.ACTION_USB_PERMISSION).setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
        ShadowLooper.idleMainLooper();
        // On denial nothing is wired, and usbToApp keeps whatever an earlier plug left.
        if (!grant) return device;
        Object engine = GeekGamer.getBlueToothManagerService().usbEngine;
        waitFor(() -> VariableData.isUsbConnected);
        // The engine's private connection field is read by reflection only after the wait, when
        // the app reports the link up. That is the shadow connection whose streams carry the
        // frames.
        UsbDeviceConnection connection = ReflectionHelpers.getField(engine, "connection");
        usbToApp = frame -> toApp(connection, frame);
        Thread wire = new Thread(() -> carryUsb(connection, stub), "usb-wire");
        // Daemon, so a wire blocked on read never keeps the test JVM from exiting.
        wire.setDaemon(true);
        wire.start();
        return device;
    }

    public static void unplugUsb(Context context, UsbDevice device) {
        // Only the detach broadcast is sent; the device stays registered in the shadow manager.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the app's frames from the OUT pipe and writes the answers, as 64-byte reports, to IN.
     * A pipe reports itself broken while the thread that last wrote to it has ended and nothing
     * is buffered: the wire waits for the next frame then.
     */
    private static void carryUsb(UsbDeviceConnection connection, AccessoryStub stub) {
        InputStream outgoing = shadowOf(connection).getOutgoingDataStream();
        while (true) {
            try {
                int head = outgoing.read();
                // End of the outgoing stream ends the wire thread.
                if (head < 0) return;
                // Bytes before a head byte are dropped, so the wire resynchronises on the start of
                // the next frame.
                if (head != JavaParserBLEData.HEAD) continue;
                int length = outgoing.read();
                // The second byte is the whole frame's length, head and length byte included. A
                // length of 6 means four more bytes are read after them.
                byte[] frame = new byte[length];
                frame[0] = (byte) head;
                frame[1] = (byte) length;
                int at = 2;
                while (at < length) at += outgoing.read(frame, at, length - at);
                // Each answer goes back as its own report, in the order the stub returns them.
                for (byte[] answer : stub.answer(frame)) toApp(connection, answer);
            } catch (IOException e) {
                // A partly read frame is lost; the next pass starts by looking for a head byte
                // again.
                sleep(20);
            }
        }
    }

    public static void toApp(UsbDeviceConnection connection, byte[] frame) {
        // Pads with zeros or cuts to 64 bytes. A 9-byte frame becomes its 9 bytes followed by 55
        // zeros.
        byte[] report = Arrays.copyOf(frame, 64);
        for (int tries = 0; ; tries++) {
            try {
                shadowOf(connection).writeIncomingData(report);
                return;
            } catch (IllegalStateException notQueuedYet) {
                // Retried every 10 ms. The error is rethrown once tries reaches 1001, after about
                // ten seconds of waiting.
                if (tries > 1000) throw notQueuedYet;
                sleep(10);
            }
        }
    }

    /** A paired accessory comes in range; its GATT link opens and talks to the stand-in. */
    public static BluetoothDevice connectBluetooth(Context context, AccessoryStub stub) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_ADDRESS);
        shadowOf(device).setName(stub.name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Runs for every connectGatt the app makes on this device, so a reconnect is wired afresh.
        shadowOf(device).setGattConnectionInterceptor(gatt -> wireGatt(gatt, stub));
        // The system's broadcast for a device coming in range, which the app reacts to by
        // connecting.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
        return device;
    }

    public static void disconnectBluetooth(Context context, BluetoothDevice device) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        ShadowLooper.idleMainLooper();
    }

    private static void wireGatt(BluetoothGatt gatt, AccessoryStub stub) {
        // UUIDs come from the app's own parser, so discovery finds exactly the service and
        // characteristics it looks up.
        BluetoothGattService service = new BluetoothGattService(JavaParserBLEData.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(JavaParserBLEData.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(JavaParserBLEData.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which an app
        // writes to switch notifications on.
        notify.addDescriptor(new BluetoothGattDescriptor(
                java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Taken before the callback is replaced below, so the wrapper can forward to the app's own
        // callback.
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // Bound to the most recently wired GATT; a reconnect rebinds it.
        btToApp = frame -> {
            notify.setValue(frame);
            app.onCharacteristicChanged(gatt, notify);
        };
        // Each GATT the app opens to the device connects once connectGatt has returned, as the radio's would
        new Handler(Looper.getMainLooper()).post(() -> {
            // A GATT the app closes before the looper runs this is left unconnected.
            if (!shadowOf(gatt).isClosed()) shadowOf(gatt).notifyConnection(BT_ADDRESS);
        });
        // Only the three overridden events reach the app. BluetoothGattCallback's other methods
        // are empty, so callbacks such as descriptor writes stop here.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Answers arrive synchronously inside the write callback, each set on notify just
                // before the app is told it changed.
                for (byte[] answer : stub.answer(c.getValue())) {
                    notify.setValue(answer);
                    app.onCharacteristicChanged(g, notify);
                }
            }
        });
    }

    /** Waits (bounded) for a worker thread's result, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier done) {
        // Fifteen seconds, after which the test fails with an AssertionError.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            sleep(10);
        }
        // One last idle runs what the worker posted at the moment the condition became true.
        ShadowLooper.idleMainLooper();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt status is restored instead of being swallowed.
            Thread.currentThread().interrupt();
        }
    }
}
