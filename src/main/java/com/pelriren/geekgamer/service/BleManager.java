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

import java.util.UUID;

/** The Bluetooth link to the accessory: a GATT connection, its notify and write characteristics. */
@SuppressLint("MissingPermission")
public class BleManager extends BluetoothGattCallback {
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final ConnectionCallback callback;
    private final BluetoothGatt gatt;
    private BluetoothGattCharacteristic writer;

    public BleManager(Context context, BluetoothDevice device, ConnectionCallback callback) {
        this.callback = callback;
        this.gatt = device.connectGatt(context, false, this);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            writer = null;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService service = g.getService(JavaParserBLEData.SERVICE_UUID);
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
        callback.onConnectionEstablished(this, null);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        callback.onDataReceived(c.getValue());
    }

    /** Writes one frame; false while the link is not ready. */
    public boolean write(byte[] frame) {
        if (writer == null) return false;
        writer.setValue(frame);
        return gatt.writeCharacteristic(writer);
    }

    public void release() {
        writer = null;
        gatt.close();
    }
}
