/*
 * Owns one GATT connection to a single device and turns it into a frame pipe. The constructor
 * connects, service discovery finds the write and notify characteristics, and each notification
 * goes straight to the callback. Until discovery sets the writer, writes are queued; discovery
 * then sends them in order and reports the link as established. Writing, flushing and release
 * share the object's lock.
 */
package com.pelriren.geekgamer.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.pelriren.geekgamer.utils.UsbConnectionHandler.ConnectionCallback;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth link to the accessory: a GATT connection, its notify and write characteristics.
 * After a release, the next frame opens the link to the same device again.
 */
@SuppressLint("MissingPermission")
public class BleManager extends BluetoothGattCallback {
    /**
     * The standard Client Characteristic Configuration descriptor, written to turn notifications
     * on.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Context context;
    private final BluetoothDevice device;
    private final ConnectionCallback callback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writer;
    /** Frames written while the link opens, sent once it is ready. */
    private final List<byte[]> pending = new ArrayList<>();

    public BleManager(Context context, BluetoothDevice device, ConnectionCallback callback) {
        this.context = context;
        this.device = device;
        this.callback = callback;
        this.gatt = device.connectGatt(context, false, this);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // With no writer, later writes wait in pending until the next discovery. The gatt
            // object is kept, so write does not reconnect at this point.
            writer = null;
        }
    }

    @Override
    public synchronized void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService service = g.getService(JavaParserBLEData.SERVICE_UUID);
        // Without the service, the writer stays null, pending frames stay queued and the callback
        // is never told.
        if (service == null) return;
        writer = service.getCharacteristic(JavaParserBLEData.WRITE_UUID);
        BluetoothGattCharacteristic notify = service.getCharacteristic(JavaParserBLEData.NOTIFY_UUID);
        if (notify != null) {
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor ccc = notify.getDescriptor(CCC);
            if (ccc != null) {
                ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(ccc);
            }
        }
        // Queued frames go out in the order they were written, before the callback hears that the
        // link is up.
        for (byte[] frame : pending) write(frame);
        pending.clear();
        // Passes itself as the handler and no USB device; the service relies on this to tell this
        // link apart from USB.
        callback.onConnectionEstablished(this, null);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        callback.onDataReceived(c.getValue());
    }

    /** Writes one frame; while the link (re)opens, the frame waits until it is ready. */
    public synchronized boolean write(byte[] frame) {
        // A null gatt means release has run, so the first write afterwards reconnects to the same
        // device.
        if (gatt == null) gatt = device.connectGatt(context, false, this);
        // Queueing also returns true, so true means sent or waiting, not delivered.
        if (writer == null) return pending.add(frame);
        writer.setValue(frame);
        return gatt.writeCharacteristic(writer);
    }

    /**
     * Frames still in pending are kept and go out after the next discovery.
     */
    public synchronized void release() {
        writer = null;
        if (gatt != null) gatt.close();
        gatt = null;
    }
}
