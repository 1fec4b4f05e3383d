/*
 * Robolectric tests of the firmware screens: device info, the OTA update screen, its history sheet
 * and the trial list. Each test runs against a LocalServer serving stubs/sample-server and an
 * AccessoryStub linked over Bluetooth or USB. setUp clears VariableData and the cached
 * AsyncHelper.otaListBean, then starts the services and the server. It points IniStore's serverUrl
 * at that server and turns GPS on; tearDown stops the server. Most tests call connect first, so
 * the firmware report and release list are in before a screen is built, then click and wait on
 * conditions with AccessoryLink.waitFor.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelriren.geekgamer.AccessoryLink;
import com.pelriren.geekgamer.AppRunner;
import com.pelriren.geekgamer.adapter.OtaHistory_VersionAdapter;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.bean.OTAListBean;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.stub.AccessoryStub;
import com.pelriren.geekgamer.stub.LocalServer;
import com.pelriren.geekgamer.utils.AsyncHelper;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import org.junit.After;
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

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Locale;

import app.config.data.VariableData;
import core.config.store.IniStore;

/** Accessory info, the OTA screen, its history and trial lists, over the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private AccessoryStub stub;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a test; a release list left over from an earlier test would let
        // connect's wait pass before this test's list arrived.
        AppRunner.resetVariableData();
        AsyncHelper.otaListBean = null;
        AppRunner.startServices(app);
        // Port 0 takes any free port; the actual URL comes from getUrl.
        server = new LocalServer(new File("stubs/sample-server"), 0);
        server.start();
        IniStore.getInstance(app).put("serverUrl", server.getUrl());
        // GPS starts on; only the GPS prompt test turns it off.
        gps(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void gps(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The sample server's ZN100 comes in range over Bluetooth and reports its firmware. */
    private void connect(String firmware, boolean listExpected) {
        stub = new AccessoryStub("ZN100", "Throne", firmware);
        AccessoryLink.connectBluetooth(app, stub);
        // With listExpected the wait also needs the release list, so screens built next can show
        // the new version. False is for a server that is down, where no list ever comes.
        AccessoryLink.waitFor(() -> firmware.equals(VariableData.firmwareVersion)
                && (!listExpected || AsyncHelper.otaListBean != null));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Takes the intent the activity last started, checks that it targets cls and builds that
     * activity from the same intent so its extras arrive. getNextStartedActivity consumes the
     * intent, so each start can be read only once.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * A RecyclerView makes no rows until it is laid out, so the list gets a 1080 by 1920 layout
     * first. getChildAt counts laid-out children, which match adapter positions while the list
     * sits at its top.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }

    /**
     * Checks both sides: the app's recorded version and the firmware the accessory stub now holds.
     */
    private void waitForFirmware(String version) {
        AccessoryLink.waitFor(() -> version.equals(VariableData.firmwareVersion));
        assertEquals(version, stub.firmware);
    }

    @Test
    public void otaScreenFromSettingsDeviceInfoShowsCurrentNewVersionAndLog() {
        // Connected at 1.0; the sample server's newest release is 1.1 with an English journal.
        connect("1.0", true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.setting_assessory_info).performClick();
        DeviceInfoActivity info = next(settings, DeviceInfoActivity.class);
        View root = info.getWindow().getDecorView();
        assertEquals("ZN100", text(root, R.id.tv_device_model));
        assertEquals("Throne", text(root, R.id.tv_device_name));
        assertEquals("1.0", text(root, R.id.tv_device_firmware));

        info.findViewById(R.id.rl_ota_update).performClick();
        OTAUpdateActivity ota = next(info, OTAUpdateActivity.class);
        root = ota.getWindow().getDecorView();
        assertEquals("1.0", text(root, R.id.tv_current_version));
        assertEquals("1.1", text(root, R.id.tv_new_version));
        assertEquals("Fixes Bluetooth reconnect.", text(root, R.id.tv_update_content));
    }

    @Test
    public void updateNowFlashesNewestFirmwareWhichTheAccessoryReports() {
        connect("1.0", true);
        OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
        ota.findViewById(R.id.bt_now_update).performClick();

        waitForFirmware("1.1");
        // the screen refreshes 200 ms after the firmware broadcast that follows the new report
        AccessoryLink.waitFor(() -> {
            // Each poll moves the main looper clock by 200 ms so the delayed refresh gets a chance
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return "1.1".equals(text(ota.getWindow().getDecorView(), R.id.tv_current_version));
        });
        // The success toast is read only after the screen has refreshed.
        assertEquals(app.getString(R.string.ota_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyListShowsServerVersionsAndFlashesAnOlderOne() {
        // Connected at 1.1, the history lists 1.1 first, then 1.0.
        connect("1.1", true);
        // Home is built only for the screen size it stores, which the sheet's width check below
        // relies on.
        Robolectric.buildActivity(HomeActivity.class).setup();
        OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
        ota.findViewById(R.id.tv_view_historyVersion).performClick();
        // The sheet appears only after the list fetch returns, so the test waits for a showing
        // dialog instead of reading it right after the click.
        AccessoryLink.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog history = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        // Home, opened upright, stored the sideways screen size; the sheet is as wide as the upright screen
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, history.getWindow().getDecorView().getWidth());
        RecyclerView list = history.findViewById(R.id.history_version_recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("1.1", text(row(list, 0), R.id.tv_version_code));
        View older = row(list, 1);
        assertEquals("1.0", text(older, R.id.tv_version_code));
        assertEquals("First release.", text(older, R.id.tv_log));

        // Flashing an older release from the sheet also closes the sheet.
        older.findViewById(R.id.tv_firmware_update).performClick();
        waitForFirmware("1.0");
        AccessoryLink.waitFor(() -> !history.isShowing());
        // once the screen has shown the new report: the flashed version, and the newest release still offered
        AccessoryLink.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return "1.0".equals(text(ota.getWindow().getDecorView(), R.id.tv_current_version));
        });
        assertEquals("1.1", text(ota.getWindow().getDecorView(), R.id.tv_new_version));
    }

    @Test
    public void historyListArrivingAfterTheScreenIsLeftShowsNoSheet() {
        connect("1.1", true);
        ActivityController<OTAUpdateActivity> c = Robolectric.buildActivity(OTAUpdateActivity.class).setup();
        c.get().findViewById(R.id.tv_view_historyVersion).performClick();
        // The screen is finished and destroyed before the history fetch can return.
        c.get().finish();
        c.pause().stop().destroy();
        // The fetch runs on a thread named OtaList; once no such thread is alive its result has
        // been handed over. Idling then runs anything it posted, and no sheet may show.
        AccessoryLink.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("OtaList")));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void historyRowWithoutAJournalDropsTheLastRowsJournal() {
        OTAListBean bean = new OTAListBean();
        // Two rows are built by hand: versions 1.0 and 1.1 (the suffix is the list size before
        // each add), the second with an empty journal.
        for (String journal : new String[]{"Fixes Bluetooth reconnect.", ""}) {
            OTAListBean.OtaBean ota = new OTAListBean.OtaBean();
            ota.version = "1." + bean.ota_list.size();
            ota.journal_en = journal;
            bean.ota_list.add(ota);
        }
        OtaHistory_VersionAdapter adapter = new OtaHistory_VersionAdapter(app, bean, b -> { });
        OtaHistory_VersionAdapter.RecyclerViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // The same holder is bound to row 0 and then row 1, as recycling does; the log must end
        // empty, not keep row 0's journal.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals("", text(holder.itemView, R.id.tv_log));
    }

    @Test
    public void trialListFromOtaScreenShowsAndFlashes() {
        connect("1.1", true);
        OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
        ota.findViewById(R.id.tv_showTrialVersion).performClick();
        TrialVersionActivity trial = next(ota, TrialVersionActivity.class);
        RecyclerView list = trial.findViewById(R.id.trial_recycler);
        // The adapter is set only once the trial list has arrived.
        AccessoryLink.waitFor(() -> list.getAdapter() != null);

        // The sample server offers one trial release, 1.2.
        assertEquals(1, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("1.2", text(first, R.id.tv_version_code));
        assertEquals("Trial: lower input latency.", text(first, R.id.tv_log));
        first.findViewById(R.id.tv_firmware_update).performClick();
        waitForFirmware("1.2");
    }

    @Test
    public void serverDownHistoryShowsDownloadFailedToastAndUpdateDoesNothing() {
        // The server stops before connecting, so the release fetch fails and connect must not wait
        // for a list.
        server.stop();
        connect("1.0", false);
        assertNull(AsyncHelper.otaListBean);
        OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
        // With no list, no new version is shown.
        assertEquals("", text(ota.getWindow().getDecorView(), R.id.tv_new_version));

        ota.findViewById(R.id.tv_view_historyVersion).performClick();
        AccessoryLink.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("下载版本信息失败", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // With no release known, the update button flashes nothing and leaves the screen open.
        ota.findViewById(R.id.bt_now_update).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1.0", stub.firmware);
        assertFalse(ota.isFinishing());
    }

    @Test
    public void noNetworkShowsNetworkPictureOnOtaAndTrialScreens() {
        connect("1.0", true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline; the CONNECTIVITY_ACTION broadcast makes both
        // screens check again.
        shadowOf(cm).setActiveNetworkInfo(null);
        OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
        TrialVersionActivity trial = Robolectric.buildActivity(TrialVersionActivity.class).setup().get();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, ota.findViewById(R.id.iv_networkerror).getVisibility());
        assertEquals(View.GONE, ota.findViewById(R.id.rl_ota_root).getVisibility());
        assertEquals(View.GONE, ota.findViewById(R.id.tv_showTrialVersion).getVisibility());
        assertEquals(View.VISIBLE, trial.findViewById(R.id.iv_networkerror).getVisibility());
        assertEquals(View.GONE, trial.findViewById(R.id.ll_root).getVisibility());
    }

    @Test
    public void gpsPromptForZnModelRefuseClosesItAllowOpensLocationSettings() {
        connect("1.0", true);
        // GPS goes off after connecting, so only the update click sees it off.
        gps(false);
        OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
        ota.findViewById(R.id.bt_now_update).performClick();
        // For this ZN100 model with GPS off, the update click shows a prompt instead of flashing.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.tv_refuse).performClick();
        assertFalse(prompt.isShowing());

        // The test expects the second click to show the same dialog object again, so prompt is
        // reused.
        ota.findViewById(R.id.bt_now_update).performClick();
        prompt.findViewById(R.id.tv_allow).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(ota).getNextStartedActivity().getAction());
        // A second of looper time passes and the firmware is still 1.0: allowing only opens
        // location settings and does not start a flash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("1.0", stub.firmware);
    }

    @Test
    public void changeLogIsChineseOnlyForZhCn() {
        connect("1.0", true);
        Locale saved = Locale.getDefault();
        try {
            // TAIWAN is zh but not CN, so it still gets the English journal; only CHINA, zh_CN,
            // gets the Chinese one.
            Locale.setDefault(Locale.TAIWAN);
            OTAUpdateActivity ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
            assertEquals("Fixes Bluetooth reconnect.", text(ota.getWindow().getDecorView(), R.id.tv_update_content));
            Locale.setDefault(Locale.CHINA);
            ota = Robolectric.buildActivity(OTAUpdateActivity.class).setup().get();
            assertEquals("修复蓝牙重连。", text(ota.getWindow().getDecorView(), R.id.tv_update_content));
        } finally {
            // The default locale is shared by the whole JVM, so it is put back for later tests.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void silentUpdateServerDoesNotStallTheDeviceLink() throws Exception {
        // A loopback socket with a backlog of 5 that never calls accept: the connection is queued
        // but no reply ever comes, so the release list fetch blocks.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            IniStore.getInstance(app).put("serverUrl", "http://127.0.0.1:" + silent.getLocalPort());
            stub = new AccessoryStub("ZN100", "Throne", "1.0");
            AccessoryLink.plugUsb(app, stub, true);
            AccessoryLink.waitFor(() -> "1.0".equals(VariableData.firmwareVersion));
            // the release list fetch hangs; the accessory's next report still gets through
            GeekGamer.getBlueToothManagerService().setMode(JavaParserBLEData.MT, "ZN100");
            AccessoryLink.waitFor(() -> VariableData.subMode == JavaParserBLEData.MT);
        }
    }
}
