/*
 * Robolectric tests of the home screen: the stored games list and its add, move-to-top and delete
 * actions, and the settings, play mode, device and handle-type rows. They also cover the
 * activation permission chain, the Android mode switch, mDNS discovery of the wireless debugging
 * port, and what pause, resume and destroy do. setUp clears VariableData and the static service
 * references and points serverUrl at a port with nothing listening. It then registers two
 * launchable apps, Alpha and Beta. Tests start Home through home(), which waits for the games list
 * adapter, then drive clicks and broadcasts and read the next started intent.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelriren.geekgamer.AccessoryLink;
import com.pelriren.geekgamer.AppRunner;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamer.stub.AccessoryStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.config.data.VariableData;
import core.config.store.IniStore;
import lib.app.base.task.GameDataLoader;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private Application app;
    private IniStore ini;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetVariableData();
        // The services are static on GeekGamer, so each test starts with no service reference
        // unless it calls AppRunner.startServices.
        GeekGamer.blueToothManagerService = null;
        GeekGamer.floatViewService = null;
        app = RuntimeEnvironment.getApplication();
        ini = IniStore.getInstance(app);
        // Binding port 0 and closing the socket at once leaves a local port with nothing
        // listening, so requests to serverUrl are refused quickly.
        try (ServerSocket closed = new ServerSocket(0)) {
            ini.put("serverUrl", "http://127.0.0.1:" + closed.getLocalPort());
        }
        addApp("com.alpha", "Alpha");
        addApp("com.beta", "Beta");
    }

    /**
     * Registers pkg/pkg.Main as a MAIN and LAUNCHER activity with the given label; com.alpha
     * becomes com.alpha/com.alpha.Main labelled Alpha, the same form the myGames entries use.
     */
    private void addApp(String pkg, String label) {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(cn, filter);
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round, so background
     * threads get about five seconds. The final assert makes a timeout fail the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts Home and waits for its games list. */
    private ActivityController<HomeActivity> home() throws InterruptedException {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        ListView lv = c.get().findViewById(R.id.lv_show_my_game);
        // The adapter is set once the games list has loaded in the background.
        waitFor(() -> lv.getAdapter() != null);
        return c;
    }

    /**
     * Joins each row's game name with commas; rows come from the adapter's getView, so no layout
     * is needed. Beta followed by the add row gives "Beta,Add game".
     */
    private static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            sb.append(i > 0 ? "," : "").append(((TextView) row.findViewById(R.id.tv_game_name)).getText());
        }
        return sb.toString();
    }

    private static ListView list(HomeActivity a) {
        return a.findViewById(R.id.lv_show_my_game);
    }

    /**
     * Returns the class of the next started activity, its action when the intent names no
     * component (such as settings pages), or null if nothing started; reading consumes the intent.
     */
    private static String next(HomeActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    private void broadcast(String action) {
        // setPackage limits the broadcast to this app's receivers; idling delivers it before the
        // caller checks results.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void myGamesListShowsStoredGamesThenAddRow() throws Exception {
        // myGames holds package/activity pairs separated by semicolons; com.gone is not installed,
        // so it is dropped, leaving Beta and the add row at the end.
        ini.put("myGames", "com.beta/com.beta.Main;com.gone/com.gone.Main");
        HomeActivity a = home().get();
        assertEquals("Beta,Add game", rows(list(a)));
        View row = list(a).getAdapter().getView(0, null, list(a));
        assertNotNull(((ImageView) row.findViewById(R.id.iv_game_icon)).getDrawable());
        assertNotNull(VariableData.deviceInfo);
    }

    @Test
    public void addGamePicksAnUnlistedAppAndKeepsItAfterRestart() throws Exception {
        ini.put("myGames", "com.alpha/com.alpha.Main");
        HomeActivity a = home().get();
        ListView lv = list(a);
        // The last row is the add row; clicking it starts the picker for result with request code
        // 1000.
        lv.performItemClick(null, lv.getCount() - 1, 0);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1000, req.requestCode);

        AddGameActivity pick = Robolectric.buildActivity(AddGameActivity.class, req.intent).setup().get();
        ListView picks = pick.findViewById(R.id.lv_show_my_game);
        // The picker gets Home's intent and offers only apps not already in myGames, so Alpha is
        // left out; the spinner iv_rotate turning GONE marks the list as loaded.
        waitFor(() -> pick.findViewById(R.id.iv_rotate).getVisibility() == View.GONE);
        assertEquals("Beta", rows(picks));
        picks.getAdapter().getView(0, null, picks).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(GameDataLoader.RESULT_GAME_PICKED, shadowOf(pick).getResultCode());

        // The same result is delivered twice, and Beta must still appear only once.
        shadowOf(a).receiveResult(req.intent, GameDataLoader.RESULT_GAME_PICKED, shadowOf(pick).getResultIntent());
        shadowOf(a).receiveResult(req.intent, GameDataLoader.RESULT_GAME_PICKED, shadowOf(pick).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("Alpha,Beta,Add game", rows(lv));
        // A fresh Home reads myGames again, which shows the pick was stored.
        assertEquals("Alpha,Beta,Add game", rows(list(home().get())));

        // Built without a request intent, the picker's back button just finishes it.
        AddGameActivity again = Robolectric.buildActivity(AddGameActivity.class).setup().get();
        again.findViewById(R.id.toolbar_back).performClick();
        assertTrue(again.isFinishing());
    }

    /**
     * The list is laid out at 1080 by 1500 so its rows exist. A DOWN then CANCEL touch at (500,
     * 300) comes before the long click, as in a real press, and the popup that opens is read from
     * the application's shadow.
     */
    private PopupWindow longPress(ListView lv, int position) {
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 1500);
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 300, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 500, 300, 0));
        lv.getChildAt(position).performLongClick();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        return pop;
    }

    @Test
    public void gameMenuMovesToTopAndDeletes() throws Exception {
        ini.put("myGames", "com.alpha/com.alpha.Main;com.beta/com.beta.Main");
        HomeActivity a = home().get();
        ListView lv = list(a);
        // Long-pressing Beta in row 1 and choosing top moves it first and closes the popup.
        PopupWindow pop = longPress(lv, 1);
        pop.getContentView().findViewById(R.id.tv_toTop).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(pop.isShowing());
        assertEquals("Beta,Alpha,Add game", rows(lv));

        // Row 0, Beta, is already on top, so top only shows the Toped toast; delete then removes
        // Beta from the list and from storage, as the fresh Home shows.
        pop = longPress(lv, 0);
        pop.getContentView().findViewById(R.id.tv_toTop).performClick();
        assertEquals(a.getString(R.string.Toped), ShadowToast.getTextOfLatestToast());
        pop.getContentView().findViewById(R.id.tv_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Alpha,Add game", rows(lv));
        assertEquals("Alpha,Add game", rows(list(home().get())));
    }

    @Test
    public void settingButtonOpensSettings() throws Exception {
        HomeActivity a = home().get();
        ArrayList<View> found = new ArrayList<>();
        // The settings button is found by its content description rather than by id.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.setting),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        assertEquals(SettingActivity.class.getName(), next(a));
    }

    @Test
    public void playModeRowNeedsABluetoothDeviceOfType0Or2() throws Exception {
        HomeActivity a = home().get();
        a.findViewById(R.id.ll_play_mode).performClick();
        // With no link a toast asks for a device and nothing starts; linked with deviceType 1
        // still starts nothing; type 2 opens SelectModeActivity.
        assertEquals(a.getString(R.string.please_connect_device), ShadowToast.getTextOfLatestToast());
        assertEquals(null, next(a));

        VariableData.isBtConnected = true;
        VariableData.deviceType = 1;
        a.findViewById(R.id.ll_play_mode).performClick();
        assertEquals(null, next(a));
        VariableData.deviceType = 2;
        a.findViewById(R.id.ll_play_mode).performClick();
        assertEquals(SelectModeActivity.class.getName(), next(a));
    }

    @Test
    public void homeOpenedOverALinkBeforeTheOverlayServiceShowsItConnected() throws Exception {
        // The link state is set before Home starts, so Home must read it during start-up.
        VariableData.isBtConnected = true;
        VariableData.deviceName = "Pad";
        HomeActivity a = home().get();
        assertEquals(a.getString(R.string.device_connect), ((TextView) a.findViewById(R.id.tv_device_connected)).getText().toString());
    }

    @Test
    public void handleTypePickerSetsTheSideAndSendsIt() throws Exception {
        AppRunner.startServices(app);
        AccessoryStub stub = new AccessoryStub("ZK-H3", "Pad", "V2.0.0");
        // Type 3 with attribute 32 and handle type 1, which Home labels left_handle, as the resume
        // test also checks.
        stub.deviceType = 3;
        stub.devAttr = 32;
        stub.handleType = 1;
        ActivityController<HomeActivity> c = home();
        AccessoryLink.connectBluetooth(app, stub);
        // devAttr reaching 32 shows that the accessory's report has arrived.
        AccessoryLink.waitFor(() -> VariableData.devAttr == 32);
        c.get().findViewById(R.id.tv_handle_type).performClick();
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(SelectHandleActivity.class.getName(), intent.getComponent().getClassName());

        // Home is paused while the picker is in front and resumed afterwards, when it refreshes
        // the label.
        c.pause();
        SelectHandleActivity pick = Robolectric.buildActivity(SelectHandleActivity.class, intent).setup().get();
        // Choosing the right handle finishes the picker, sets handleType 2, logs setHandleType 2
        // under the service's tag and sends it on, which the stub records.
        pick.findViewById(R.id.rl_right_handle).performClick();
        assertTrue(pick.isFinishing());
        assertEquals(2, VariableData.handleType);
        assertTrue(ShadowLog.getLogsForTag("BlueToothManagerService").stream()
                .anyMatch(l -> l.msg.equals("setHandleType 2")));
        AccessoryLink.waitFor(() -> stub.handleType == 2);
        c.resume();
        assertEquals(c.get().getString(R.string.right_handle),
                ((TextView) c.get().findViewById(R.id.tv_handle_type)).getText().toString());
    }

    @Test
    public void deviceRowAndRebondButtonOpenBluetoothSettings() throws Exception {
        HomeActivity a = home().get();
        a.findViewById(R.id.ll_device_connectstate).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next(a));

        // The rebond broadcast opens a dialog whose button also leads to Bluetooth settings and
        // closes the dialog.
        broadcast(BlueToothManagerService.ACTION_REBOND);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.click_connect_bluetooth).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, next(a));
    }

    @Test
    public void activationAsksForEachMissingPermissionThenOpensTheGuide() throws Exception {
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        // Usage access starts at MODE_DEFAULT, which counts as not granted.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        HomeActivity a = home().get();
        View row = a.findViewById(R.id.rl_active);
        // Each click opens the settings page for the first permission still missing, in this
        // order: overlay, accessibility, usage access. With all three granted, the click opens the
        // guide instead.
        row.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next(a));
        ShadowSettings.setCanDrawOverlays(true);
        row.performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next(a));
        // The enabled services list is colon-separated and this app's entry comes second, so the
        // check must look past the first entry.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Svc:" + app.getPackageName() + "/.Svc");
        row.performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next(a));
        ops.setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        row.performClick();
        assertEquals(ActivatorGuildActivity.class.getName(), next(a));
        // The guide is built once to check that it starts.
        Robolectric.buildActivity(ActivatorGuildActivity.class).setup();
    }

    @Test
    public void switchToAndroidAsksLocationThenSendsModeAndTimesOut() throws Exception {
        AppRunner.startServices(app);
        HomeActivity a = home().get();
        // This broadcast opens the mode switch dialog.
        broadcast("zikway.geekgamer.action.Switch_Android");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View switchButton = dialog.findViewById(R.id.bt_switch);
        switchButton.performClick();
        // The first click asks for permissions with request code 1100. A denial shows the tips
        // toast and stores nothing; a grant stores locationPermissionTag, read back here from the
        // store named ini.
        assertEquals(1100, shadowOf(a).getLastRequestedPermission().requestCode);
        String[] perms = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        a.onRequestPermissionsResult(1100, perms, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.location_deny_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(ini.getBoolean("locationPermissionTag", false));
        a.onRequestPermissionsResult(1100, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(IniStore.getInstance("ini", app).getBoolean("locationPermissionTag", false));

        // Once permission is given, the click sends a mode command (logged as setMode...) and
        // shows the switching text. No accessory answers, so 18 seconds of looper time end with
        // the failed toast and a closed dialog.
        switchButton.performClick();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.device_mode_switching),
                ((TextView) dialog.findViewById(R.id.tv_update)).getText().toString());
        assertTrue(ShadowLog.getLogsForTag("BlueToothManagerService").stream()
                .anyMatch(l -> l.msg.startsWith("setMode")));
        ShadowLooper.idleMainLooper(18, TimeUnit.SECONDS);
        assertFalse(dialog.isShowing());
        assertEquals(a.getString(R.string.device_mode_switch_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wirelessAdbPortIsFoundByMdnsAndKept() throws Exception {
        // A stored ActivatePort of 5555 is loaded at start.
        ini.putInt("ActivatePort", 5555);
        home();
        assertEquals(5555, VariableData.activatePort);

        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        // Home starts mDNS discovery for _adb-tls-connect._tcp; the test feeds a found service,
        // and then its resolution to port 37099, through the recorded listeners.
        waitFor(() -> !nsd.getDiscoveryListeners("_adb-tls-connect._tcp").isEmpty());
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("adb-phone");
        found.setServiceType("_adb-tls-connect._tcp");
        nsd.getDiscoveryListeners("_adb-tls-connect._tcp").get(0).onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName("adb-phone");
        resolved.setServiceType("_adb-tls-connect._tcp");
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(37099);
        nsd.getResolveListeners(found).get(0).onServiceResolved(resolved);
        assertEquals(37099, VariableData.activatePort);

        // After VariableData is cleared, a new Home restores 37099, so the resolved port was
        // saved.
        AppRunner.resetVariableData();
        home();
        assertEquals(37099, VariableData.activatePort);
    }

    @Test
    public void resumeFollowsLocaleAndLabelsAndDestroyEndsTheApp() throws Exception {
        Locale before = Locale.getDefault();
        SecurityManager sm = System.getSecurityManager();
        try {
            Locale.setDefault(Locale.US);
            AppRunner.startServices(app);
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            ActivityController<HomeActivity> c = home();
            BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
            shadowOf(dev).setBondState(BluetoothDevice.BOND_BONDED);
            // An ACL connect broadcast for a bonded device makes the service create its BLE
            // manager, which opens a GATT connection to that device.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev));
            ShadowLooper.idleMainLooper();
            assertNotNull(GeekGamer.getBlueToothManagerService().getBleManager());
            c.pause();
            // Pausing Home closes that GATT connection.
            assertTrue(shadowOf(shadowOf(dev).getBluetoothGatts().get(0)).isClosed());
            c.resume();
            broadcast(BlueToothManagerService.ACTION_REBOND);
            ImageView iv = ShadowDialog.getLatestDialog().findViewById(R.id.iv);
            // In US English the rebond dialog shows the English Bluetooth picture.
            assertEquals(R.mipmap.android_bluetooth_en, shadowOf(iv.getDrawable()).getCreatedFromResId());

            // After switching to simplified Chinese and changing state, a pause and resume refresh
            // the same dialog's picture, the active text and the handle label (type 1, left).
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            VariableData.isActivated = true;
            VariableData.deviceType = 3;
            VariableData.devAttr = 32;
            VariableData.handleType = 1;
            c.pause().resume();
            assertEquals(R.mipmap.android_bluetooth_zh, shadowOf(iv.getDrawable()).getCreatedFromResId());
            HomeActivity a = c.get();
            assertEquals(a.getString(R.string.mode_is_active),
                    ((TextView) a.findViewById(R.id.tv_active_txt)).getText().toString());
            assertEquals(a.getString(R.string.left_handle),
                    ((TextView) a.findViewById(R.id.tv_handle_type)).getText().toString());

            c.pause().stop();
            // Stopping clears the static HomeActIsResume flag.
            assertFalse(HomeActivity.HomeActIsResume);
            // This manager allows everything except exit and turns System.exit into an exception,
            // so the app's end on destroy can be seen without stopping the JVM. The cause chain is
            // then walked to the SecurityException, whose status must be 0.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }
            });
            try {
                c.destroy();
                fail("the app did not end");
            } catch (RuntimeException e) {
                Throwable t = e;
                while (!(t instanceof SecurityException)) t = t.getCause();
                assertEquals("exit 0", t.getMessage());
            }
        } finally {
            // The security manager and locale are JVM-wide, so both are restored for later tests.
            System.setSecurityManager(sm);
            Locale.setDefault(before);
        }
    }
}
