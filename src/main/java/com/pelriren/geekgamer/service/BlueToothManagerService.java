/*
 * Runs the accessory link for the whole app. Incoming frames from either link arrive at
 * onDataReceived. Reports update VariableData and trigger broadcasts, key presses go to the float
 * service and a broadcast, and every other positive command goes into a queue. The blocking
 * readConfig, sendConfig and sendFirmware poll that queue for their answers. Outgoing frames all
 * go through write, which prefers USB over Bluetooth. The service puts itself in GeekGamer on
 * create and clears it on destroy, so callers must handle null.
 */
package com.pelriren.geekgamer.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.utils.AsyncHelper;
import com.pelriren.geekgamer.utils.PermissionManager;
import com.pelriren.geekgamer.utils.USBReceiver;
import com.pelriren.geekgamer.utils.UsbConnectionHandler;
import com.pelriren.geekgamer.utils.UsbEngine;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.common.log.Logger;
import app.config.data.ConfigEntry;
import app.config.data.VariableData;

/**
 * The app's main service: the link to the accessory over USB (UsbEngine) or Bluetooth
 * (BleManager), what the accessory reports (into VariableData, then the broadcasts the screens
 * listen to), and the commands the screens send it.
 */
@SuppressLint("MissingPermission")
public class BlueToothManagerService extends Service implements UsbConnectionHandler.ConnectionCallback {
    private static final String TAG = "BlueToothManagerService";
    public static final String ACTION_FIRMWARE = "zikway.geekgamer.action.BLE_FirmwareVersion";
    public static final String ACTION_DISCONNECT = "zikway.geekgamer.action.BLE_Disconnect";
    public static final String ACTION_DATA_READING = "zikway.geekgamer.action.BLE_Data_Reading";
    public static final String ACTION_REBOND = "zikway.geekgamer.action.BT_REBOND";
    public static final String ACTION_ACTIVE_REPORT = "zikway.geekgamer.action.activeDeviceReport";
    public static final String ACTION_KEY = "zikway.geekgamer.action.KEY";
    public static final String ACTION_SWITCH_ANDROID = "zikway.geekgamer.action.Switch_Android";
    /** How long a command waits for the accessory's answer. */
    public static final long ANSWER_TIMEOUT_MS = 3000;

    public UsbEngine usbEngine;
    public boolean isActivating;
    private BleManager bleManager;
    /**
     * Becomes true once the first report on the current link has been broadcast. onDisconnected
     * resets it, so ACTION_ACTIVE_REPORT goes out once per connection.
     */
    private boolean reported;
    /**
     * Holds answer frames from the accessory. Each blocking command clears it before sending, so
     * answers left over from earlier requests are dropped.
     */
    private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
    private final USBReceiver usbReceiver = new USBReceiver();

    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) return;
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                // Only a bonded device counts; an ACL link from an unbonded device is ignored.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) return;
                VariableData.isBtConnected = true;
                VariableData.deviceName = String.valueOf(device.getName());
                // Any earlier Bluetooth link is closed before the new one opens, so only one
                // BleManager is held.
                if (bleManager != null) bleManager.release();
                bleManager = new BleManager(BlueToothManagerService.this, device, BlueToothManagerService.this);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // A disconnect is skipped when no connection is recorded, so onDisconnected runs
                // once per Bluetooth link and not for unrelated devices.
                if (!VariableData.isBtConnected) return;
                VariableData.isBtConnected = false;
                VariableData.deviceName = "";
                if (bleManager != null) {
                    bleManager.release();
                    bleManager = null;
                }
                onDisconnected();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)
                    && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0) == BluetoothDevice.BOND_NONE
                    && device.getName() != null && device.getName().equals(VariableData.deviceName)) {
                // Fires only when the bond is removed from the device whose name matches the
                // current one; it asks the screens to bond again.
                send(ACTION_REBOND);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so any screen calling GeekGamer.getBlueToothManagerService from here on gets
        // this instance.
        GeekGamer.blueToothManagerService = this;
        usbEngine = new UsbEngine(this, this);
        IntentFilter usb = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usb.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        usb.addAction(PermissionManager.ACTION_USB_PERMISSION);
        ContextCompat.registerReceiver(this, usbReceiver, usb, ContextCompat.RECEIVER_EXPORTED);
        IntentFilter bt = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        bt.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bt.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        ContextCompat.registerReceiver(this, btReceiver, bt, ContextCompat.RECEIVER_EXPORTED);
        // An accessory already plugged in when the app starts
        for (UsbDevice device : usbEngine.getDevices()) {
            // Each connect attempt runs on its own thread, so onCreate does not wait while a
            // device is being opened.
            new Thread(() -> usbEngine.tryConnect(device)).start();
        }
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(usbReceiver);
        unregisterReceiver(btReceiver);
        if (bleManager != null) bleManager.release();
        // Cleared before super, so getBlueToothManagerService returns null once the service is
        // going away.
        GeekGamer.blueToothManagerService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The Bluetooth link, or null while none is open. */
    public BleManager getBleManager() {
        return bleManager;
    }

    /** Asks the accessory again for its report, as when the link opened. */
    public void restartService(Context context, int flags) {
        // Sends the same report request as onConnectionEstablished, so the report path in
        // onDataReceived runs again.
        write(JavaParserBLEData.frame(JavaParserBLEData.CMD_GET_REPORT));
    }

    public void setMode(byte mode, String model) {
        Logger.info(TAG, "setMode " + mode + " for " + model);
        // The write result is not returned, so a caller cannot tell whether the frame went out.
        write(JavaParserBLEData.frame(JavaParserBLEData.CMD_SET_MODE, mode));
    }

    public void setHandleType(int handleType) {
        Logger.info(TAG, "setHandleType " + handleType);
        write(JavaParserBLEData.frame(JavaParserBLEData.CMD_SET_HANDLE, (byte) handleType));
    }

    public void setOtherSetting(boolean enabled) {
        // true is sent as 1 and false as 0.
        write(JavaParserBLEData.frame(JavaParserBLEData.CMD_SET_OTHER, (byte) (enabled ? 1 : 0)));
    }

    /**
     * Reads the accessory's key configuration (blocking): the reading flags and broadcast are
     * up while it runs. Returns null when the accessory does not answer.
     */
    public List<ConfigEntry> readConfig() {
        // Raised before anything else and lowered in finally. Every exit, including a failed
        // write, a timeout or an interrupt, clears the flag and broadcasts again.
        setReading(true);
        try {
            answers.clear();
            // A failed write returns null at once, still passing through finally.
            if (!write(JavaParserBLEData.frame(JavaParserBLEData.CMD_READ_CONFIG))) return null;
            List<ConfigEntry> entries = new ArrayList<>();
            while (true) {
                // Each wait lasts up to ANSWER_TIMEOUT_MS measured from the last frame, not the
                // whole read. A long configuration can therefore take more than 3 s in total.
                byte[] f = answers.poll(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (f == null) return null;
                // Other answers taken from the queue are skipped and not put back.
                if (JavaParserBLEData.command(f) != JavaParserBLEData.CMD_CONFIG) continue;
                ConfigEntry e = JavaParserBLEData.parseConfigEntry(f);
                if (e != null) entries.add(e);
                // Reading stops when byte 3 plus one reaches byte 4, both read unsigned. For
                // example, bytes 4 and 5 end it while 2 and 5 do not, and a 0 in byte 4 ends it on
                // the first config frame. That frame's entry has already been added.
                if ((f[3] & 0xFF) + 1 >= (f[4] & 0xFF)) return entries;
            }
        } catch (InterruptedException e) {
            return null;
        } finally {
            setReading(false);
        }
    }

    /** Sends a key configuration to the accessory; true once it acknowledged it. */
    public boolean sendConfig(List<ConfigEntry> entries) {
        answers.clear();
        int count = entries.size();
        // An empty list still sends one frame, with 0 and 0 and no entry, so an empty
        // configuration is written too.
        if (count == 0) {
            write(JavaParserBLEData.configFrame(JavaParserBLEData.CMD_WRITE_CONFIG, 0, 0, null));
        }
        for (int i = 0; i < count; i++) {
            // Write results here are not checked; success is decided only by the acknowledgement.
            write(JavaParserBLEData.configFrame(JavaParserBLEData.CMD_WRITE_CONFIG, i, count, entries.get(i)));
        }
        return awaitAck(JavaParserBLEData.CMD_WRITE_CONFIG);
    }

    /** Sends a firmware image in order (blocking); true once the accessory took it. */
    public boolean sendFirmware(byte[] firmware) {
        answers.clear();
        // Each data frame carries at most MAX_FRAME - 3 bytes. With a chunk of 17, a 40-byte image
        // goes as 17, 17 and 6. An empty image sends only the end frame.
        int chunk = JavaParserBLEData.MAX_FRAME - 3;
        for (int at = 0; at < firmware.length; at += chunk) {
            byte[] part = new byte[Math.min(chunk, firmware.length - at)];
            System.arraycopy(firmware, at, part, 0, part.length);
            if (!write(JavaParserBLEData.frame(JavaParserBLEData.CMD_FW_DATA, part))) return false;
        }
        write(JavaParserBLEData.frame(JavaParserBLEData.CMD_FW_END));
        boolean done = awaitAck(JavaParserBLEData.CMD_FW_END);
        // After success it asks for a new report, which refreshes VariableData and the firmware
        // broadcast through onDataReceived.
        if (done) write(JavaParserBLEData.frame(JavaParserBLEData.CMD_GET_REPORT));
        return done;
    }

    private boolean awaitAck(int command) {
        try {
            while (true) {
                byte[] f = answers.poll(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (f == null) return false;
                // Only an acknowledgement whose byte 3 echoes this command ends the wait; other
                // frames are dropped. A byte 4 of 0 means success, and any other value gives
                // false.
                if (JavaParserBLEData.command(f) == JavaParserBLEData.CMD_ACK && (f[3] & 0xFF) == command) {
                    return f[4] == 0;
                }
            }
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** Writes a frame over the link that is up: USB first, else Bluetooth. */
    public boolean write(byte[] frame) {
        if (VariableData.isUsbConnected && usbEngine != null) {
            // USB counts as sent only when every byte went out; a short write returns false.
            return usbEngine.sendPackage(frame) == frame.length;
        }
        // For Bluetooth, true also covers a frame that is queued while the link opens.
        return bleManager != null && bleManager.write(frame);
    }

    private void setReading(boolean reading) {
        // Uses the same lock as onDisconnected, so a disconnect and a flag change never
        // interleave.
        synchronized (VariableData.class) {
            // The flag is chosen by the link in use at call time, with USB taking priority as in
            // write.
            if (VariableData.isUsbConnected) VariableData.isUsbDataReading = reading;
            else VariableData.isBleDataReading = reading;
        }
        send(ACTION_DATA_READING);
    }

    /**
     * The firmware broadcast; then, once the keys are read, the switch-to-Android prompt while the
     * accessory is in none of the modes the app runs it in on Android (one set for another host).
     */
    public void sendFirmwareState() {
        send(ACTION_FIRMWARE);
        byte mode = VariableData.currentMode;
        // Nothing is prompted until currentConfig has been set, and onDisconnected clears it
        // again.
        if (VariableData.currentConfig != null && mode != JavaParserBLEData.DIRECT_PLAY
                && mode != JavaParserBLEData.MAPPING && mode != JavaParserBLEData.MT && mode != 83) {
            send(ACTION_SWITCH_ANDROID);
        }
    }

    /** Tells the app's screens (their receivers) about a change. */
    public void send(String action) {
        // The package restriction keeps these broadcasts inside this app.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    @Override
    public void onConnectionEstablished(Object handler, UsbDevice device) {
        // BleManager passes itself and no device, so only a call that has a device and no handler
        // sets the USB name.
        if (device != null && handler == null) VariableData.usbDeviceName = String.valueOf(device.getProductName());
        write(JavaParserBLEData.frame(JavaParserBLEData.CMD_GET_REPORT));
    }

    @Override
    public void onDataReceived(byte[] data) {
        int cmd = JavaParserBLEData.command(data);
        if (cmd == JavaParserBLEData.CMD_REPORT) {
            JavaParserBLEData.parseReport(data);
            if (!reported) {
                reported = true;
                send(ACTION_ACTIVE_REPORT);
            }
            // The release list is fetched off the link's thread; the firmware broadcast follows it
            String model = VariableData.modelName;
            // The model is read before the thread starts, from the report just parsed. The
            // firmware broadcast waits until the release list has been refreshed.
            new Thread(() -> {
                AsyncHelper.refreshLatest(this, model);
                sendFirmwareState();
            }, "OtaRefresh").start();
        } else if (cmd == JavaParserBLEData.CMD_KEY) {
            // The key code is byte 3 read unsigned, 0 to 255. It is looked up by its decimal
            // string, so 17 becomes "17".
            int keyCode = data[3] & 0xFF;
            String icon = JavaParserBLEData.keyNameByCode.get(String.valueOf(keyCode));
            FloatViewManagerService floatService = GeekGamer.getFloatViewService();
            // The float service only gets keys that have a known name. The broadcast below goes
            // out for every key, with a null icon when the name is unknown.
            if (floatService != null && icon != null) floatService.onKey(keyCode, icon);
            sendBroadcast(new Intent(ACTION_KEY).setPackage(getPackageName())
                    .putExtra("icon", icon).putExtra("keycode", keyCode));
        } else if (cmd > 0) {
            // Commands of 0 or below are dropped. The rest are queued for whichever command is
            // waiting, and the queue has no size limit.
            answers.offer(data);
        }
    }

    @Override
    public void onDisconnected() {
        synchronized (VariableData.class) {
            // Model and firmware survive a USB drop while Bluetooth is still up. On the Bluetooth
            // path isBtConnected is already false, so they are cleared.
            if (!VariableData.isBtConnected) {
                VariableData.modelName = "";
                VariableData.firmwareVersion = "";
            }
            VariableData.isBleDataReading = false;
            VariableData.isUsbDataReading = false;
        }
        reported = false;
        // Clearing the configuration also stops sendFirmwareState from prompting until the keys
        // are read again.
        VariableData.currentConfig = null;
        send(ACTION_DISCONNECT);
        // The firmware broadcast follows the disconnect broadcast, so screens pick up the cleared
        // version.
        send(ACTION_FIRMWARE);
    }
}
