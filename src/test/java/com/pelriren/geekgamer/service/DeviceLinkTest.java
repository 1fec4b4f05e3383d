/*
 * Robolectric tests that link an AccessoryStub to the app over USB or Bluetooth through
 * AccessoryLink, then check the static VariableData fields, HomeActivity's labels, dialogs and
 * toasts. setUp clears VariableData, starts the app services and builds HomeActivity before each
 * test runs. Link work finishes asynchronously, so each test polls with AccessoryLink.waitFor
 * until a label or field changes, and only then asserts. Read timeouts are reached by advancing
 * the main looper's clock with idleFor rather than by waiting in real time. Several tests set
 * fields on the stub before connecting, such as its modes, its key list or whether it answers
 * reads, to steer the app down one path.
 */
package com.pelriren.geekgamer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelriren.geekgamer.AccessoryLink;
import com.pelriren.geekgamer.AppRunner;
import com.pelriren.geekgamer.activity.HomeActivity;
import com.pelriren.geekgamer.activity.SelectModeActivity;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.stub.AccessoryStub;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.config.data.ConfigEntry;
import core.config.store.IniStore;

import app.config.data.VariableData;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    private Application app;
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        // VariableData is read through static fields, so it is cleared before the services start
        // to keep state from an earlier test out of this one.
        AppRunner.resetVariableData();
        app = RuntimeEnvironment.getApplication();
        AppRunner.startServices(app);
        // setup() takes HomeActivity to the resumed state, so its views exist for text() and
        // controller.pause()/resume() work in the mode-picker test.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    /**
     * Reads the current text of a TextView in home; it throws if the id is absent or is not a
     * TextView.
     */
    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void usbAttachShowsDeviceAndDetachShowsDisconnected() {
        AccessoryStub stub = new AccessoryStub("ZK-KM1", "Throne", "V1.0.0");
        stub.mainMode = JavaParserBLEData.MT;
        stub.subMode = JavaParserBLEData.MT;
        // The final argument is the USB permission answer: true here, false in the
        // refused-permission test.
        UsbDevice device = AccessoryLink.plugUsb(app, stub, true);
        // The play-mode label is polled because the link is handled asynchronously; the assertions
        // below assume it has finished.
        AccessoryLink.waitFor(() -> home.getString(R.string.usb_line_mode).equals(text(R.id.tv_play_mode)));

        assertTrue(VariableData.isUsbConnected);
        assertEquals("V1.0.0", VariableData.firmwareVersion);
        assertEquals(home.getString(R.string.device_connect), text(R.id.tv_device_connected));
        assertEquals(home.getString(R.string.usb_device), text(R.id.tv_device_type));
        assertEquals(home.getString(R.string.usb_line_mode), text(R.id.tv_play_mode));

        // After unplugging, the connected flag is expected to go false and modelName to be
        // emptied.
        AccessoryLink.unplugUsb(app, device);
        AccessoryLink.waitFor(() -> home.getString(R.string.device_disconnect).equals(text(R.id.tv_device_connected)));
        assertFalse(VariableData.isUsbConnected);
        assertEquals("", VariableData.modelName);
    }

    @Test
    public void refusedUsbPermissionLeavesAppDisconnected() {
        // Asserted at once with no waitFor, since refusing permission is expected to leave the
        // disconnected state untouched.
        AccessoryLink.plugUsb(app, new AccessoryStub("ZK-KM1", "Throne", "V1.0.0"), false);
        assertFalse(VariableData.isUsbConnected);
        assertEquals(home.getString(R.string.device_disconnect), text(R.id.tv_device_connected));
    }

    @Test
    public void bluetoothConnectShowsDeviceAndDropShowsDisconnected() {
        AccessoryStub stub = new AccessoryStub("ZK-H2", "Pad", "V2.0.0");
        // With deviceType 2 the home screen is expected to show the hand-device label, as checked
        // below.
        stub.deviceType = 2;
        BluetoothDevice device = AccessoryLink.connectBluetooth(app, stub);
        AccessoryLink.waitFor(() -> home.getString(R.string.hand_device).equals(text(R.id.tv_device_type)));

        assertTrue(VariableData.isBtConnected);
        // The connection label is the str_device_connect prefix followed directly by the stub's
        // name, "Pad".
        assertEquals(home.getString(R.string.str_device_connect) + "Pad", text(R.id.tv_device_connectname));
        assertEquals(home.getString(R.string.hand_device), text(R.id.tv_device_type));
        assertEquals(home.getString(R.string.mapping_mode), text(R.id.tv_play_mode));

        // No waitFor here: the Bluetooth drop is expected to update the flag and the label by the
        // time the call returns.
        AccessoryLink.disconnectBluetooth(app, device);
        assertFalse(VariableData.isBtConnected);
        assertEquals(home.getString(R.string.device_disconnect), text(R.id.tv_device_connected));
    }

    /**
     * Builds a normal-press key entry for the stub's configuration at the given X and Y.
     */
    private static ConfigEntry key(String icon, int x, int y) {
        ConfigEntry e = new ConfigEntry();
        e.keyNameIcon = icon;
        e.M = ConfigJNIParser.MKEYNORMAL();
        e.X = x;
        e.Y = y;
        return e;
    }

    @Test
    public void configurationReadShowsReadingDialogUntilItEnds() {
        AccessoryStub stub = new AccessoryStub("ZK-KM1", "Throne", "V1.0.0");
        stub.config.add(key("ic_w", 300, 700));
        stub.config.add(key("ic_mouse_left", 1800, 800));
        // The 200 ms answer delay means the reading dialog is created before the configuration
        // comes back.
        stub.latencyMs = 200;
        AccessoryLink.connectBluetooth(app, stub);
        AccessoryLink.waitFor(() -> VariableData.currentConfig != null);

        Dialog reading = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.datareading),
                ((TextView) reading.findViewById(R.id.tv_update)).getText().toString());
        // Once the configuration has arrived, the reading dialog must already be closed, and the
        // keys must be in the same order the stub holds them.
        assertFalse(reading.isShowing());
        List<?> keys = (List<?>) VariableData.currentConfig;
        assertEquals("ic_w", ((ConfigEntry) keys.get(0)).keyNameIcon);
        assertEquals("ic_mouse_left", ((ConfigEntry) keys.get(1)).keyNameIcon);
        // Idling 19 s, past the 18 s read timeout, checks that a completed read cancels the
        // failure path and no toast appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void silentAccessoryEndsReadingWithFailureToastAfter18s() {
        AccessoryStub stub = new AccessoryStub("ZK-KM1", "Throne", "V1.0.0");
        // With answersReads false the configuration read never completes, so only the timeout can
        // end it.
        stub.answersReads = false;
        AccessoryLink.connectBluetooth(app, stub);
        AccessoryLink.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        // Before the clock is advanced no failure toast exists yet; after 18 s the dialog closes
        // and data_read_failed is shown.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(home.getString(R.string.data_read_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modePickerSwitchesTheAccessoryAndHomeShowsTheNewMode() {
        AccessoryStub stub = new AccessoryStub("ZK-KM1", "Throne", "V1.0.0");
        // With supportedModes 3 the picker is expected to hide the ll_3 row and to disable the
        // mapping-mode row, which is the current mode.
        stub.supportedModes = 3;
        AccessoryLink.connectBluetooth(app, stub);
        AccessoryLink.waitFor(() -> home.getString(R.string.mapping_mode).equals(text(R.id.tv_play_mode)));

        home.findViewById(R.id.ll_play_mode).performClick();
        // Home is paused while the picker is in front and resumed after the picker finishes, as
        // happens when one activity starts another.
        controller.pause();
        // getNextStartedActivity returns the Intent home fired on the click, so the picker is
        // built with the same extras.
        SelectModeActivity picker = Robolectric.buildActivity(SelectModeActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(android.view.View.GONE, picker.findViewById(R.id.ll_3).getVisibility());
        assertFalse(picker.findViewById(R.id.rl_mapping_mode).isEnabled());
        picker.findViewById(R.id.rl_direct_play_mode).performClick();

        assertTrue(picker.isFinishing());
        controller.resume();
        AccessoryLink.waitFor(() -> home.getString(R.string.direct_play_mode).equals(text(R.id.tv_play_mode)));
        // Checking stub.mainMode shows the choice reached the accessory, not only the home label.
        assertEquals(JavaParserBLEData.DIRECT_PLAY, stub.mainMode);
    }

    @Test
    public void accessorySetForAnotherHostBringsUpTheSwitchToAndroidDialog() {
        AccessoryStub stub = new AccessoryStub("ZK-H2", "Pad", "V2.0.0");
        stub.deviceType = 2;
        stub.mainMode = 4; // a mode the app does not use on Android
        stub.subMode = 4;
        // The locationPermissionTag setting is stored before the link so it is in place when the
        // connection is handled.
        IniStore.getInstance(app).putBoolean("locationPermissionTag", true);
        AccessoryLink.connectBluetooth(app, stub);
        // Waits for a showing dialog that contains bt_switch, since another dialog, such as the
        // reading dialog, may be the latest one first.
        AccessoryLink.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.bt_switch) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_switch).performClick();

        AccessoryLink.waitFor(() -> home.getString(R.string.direct_play_mode).equals(text(R.id.tv_play_mode)));
        // The switch is expected to change the stub's subMode to DIRECT_PLAY and then close the
        // dialog.
        assertEquals(JavaParserBLEData.DIRECT_PLAY, stub.subMode);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void reportDuringTheReadLeavesTheAccessoryKeysOnceEach() throws InterruptedException {
        // Single-element arrays let the lambdas and the anonymous classes change these counters,
        // since captured locals must be effectively final.
        int[] reads = {0};
        int[] firmwareBroadcasts = {0};
        CountDownLatch reportTaken = new CountDownLatch(1);
        AccessoryStub stub = new AccessoryStub("ZK-KM1", "Throne", "V1.0.0") {
            @Override
            public List<byte[]> answer(byte[] frame) {
                // Only the first read-config frame is held, for up to 5 s on the latch, while
                // every read is counted so a second read would fail the check at the end.
                if (JavaParserBLEData.command(frame) == JavaParserBLEData.CMD_READ_CONFIG && reads[0]++ == 0) {
                    try {
                        reportTaken.await(5, TimeUnit.SECONDS); // the first read's keys come after the report
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and still lets the held read answer.
                        Thread.currentThread().interrupt();
                    }
                }
                return super.answer(frame);
            }
        };
        stub.config.add(key("ic_w", 300, 700));
        stub.config.add(key("ic_a", 200, 800));
        stub.config.add(key("ic_mouse_left", 1800, 800));
        AccessoryLink.connectBluetooth(app, stub);
        AccessoryLink.waitFor(() -> reads[0] == 1);
        // Registered after the first read has started, so it counts only ACTION_FIRMWARE
        // broadcasts that the report causes; NOT_EXPORTED keeps it to in-app broadcasts.
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                firmwareBroadcasts[0]++;
            }
        }, new IntentFilter(BlueToothManagerService.ACTION_FIRMWARE), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The report arrives while the first read is still held; the wait on the broadcast
        // confirms the app has processed it.
        AccessoryLink.fromAccessory(stub.report());
        AccessoryLink.waitFor(() -> firmwareBroadcasts[0] > 0);
        // Leaves 300 ms in which a second read, if the report started one, would be counted before
        // the held read is released.
        Thread.sleep(300);
        reportTaken.countDown();
        AccessoryLink.waitFor(() -> VariableData.currentConfig != null);
        // A further 500 ms after the configuration arrives lets any late duplicate read or
        // duplicate keys show up in the assertions.
        long settled = System.currentTimeMillis() + 500;
        AccessoryLink.waitFor(() -> System.currentTimeMillis() > settled);

        assertEquals(1, reads[0]);
        StringBuilder icons = new StringBuilder();
        for (Object e : (List<?>) VariableData.currentConfig) icons.append(((ConfigEntry) e).keyNameIcon).append(' ');
        // Each icon must appear exactly once and in the stub's order; the trailing space comes
        // from the loop.
        assertEquals("ic_w ic_a ic_mouse_left ", icons.toString());
    }

    @Test
    public void lostPairingOfTheLinkedAccessoryShowsTheRebondDialog() {
        BluetoothDevice device = AccessoryLink.connectBluetooth(app, new AccessoryStub("ZK-H2", "Pad", "V2.0.0"));
        AccessoryLink.waitFor(() -> home.getString(R.string.device_connect).equals(text(R.id.tv_device_connected)));

        // A BOND_NONE state for the linked device stands for lost pairing; idleMainLooper delivers
        // the broadcast and runs the dialog work it posts.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        ShadowLooper.idleMainLooper();

        Dialog rebond = ShadowDialog.getLatestDialog();
        assertTrue(rebond.isShowing());
        // The rebond dialog is recognised by its click_connect_bluetooth view.
        assertTrue(rebond.findViewById(R.id.click_connect_bluetooth) != null);
    }
}
