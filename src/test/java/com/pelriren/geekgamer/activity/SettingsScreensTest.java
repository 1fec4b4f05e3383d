/*
 * Tests, under Robolectric, the settings screens reached from Home and SettingActivity. It covers
 * row navigation, the other-settings row gated by firmware reports and model name, the phone-info
 * dialog and screen, the beginner guide, About and the recommend switch, the FAQ tabs, the
 * commit-log ID, the debug screen's broadcasts, and analytics events sent on device reports.
 * Shared static state in VariableData and MobclickAgent.events is reset before each test. Device
 * reports are simulated by app-scoped broadcasts followed by a main-looper idle. Views without ids
 * are found by walking the decor view tree with a predicate.
 */
package com.pelriren.geekgamer.activity;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.pelriren.geekgamer.AppRunner;
import com.pelriren.geekgamer.fragment.BannerDialogFragment;
import com.pelriren.geekgamer.fragment.HandleFragment;
import com.pelriren.geekgamer.fragment.KeyboardAndMouseFragment;
import com.pelriren.geekgamer.fragment.MobileInfoFragment;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamer.widget.ExpandToggleView;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;
import com.umeng.analytics.MobclickAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.config.data.VariableData;
import core.config.store.IniStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private Application app;
    /**
     * Built only by the other-settings test; tearDown destroys it when set.
     */
    private ServiceController<RecordingService> service;

    /** The device service, keeping the frames it is asked to write (no accessory linked). */
    public static class RecordingService extends BlueToothManagerService {
        /**
         * Each frame passed to write, in call order, as the same array reference.
         */
        final List<byte[]> frames = new ArrayList<>();

        @Override
        public boolean write(byte[] frame) {
            // Recorded before delegating, so the frame is kept whatever super.write returns.
            frames.add(frame);
            return super.write(frame);
        }
    }

    @Before
    public void setUp() throws Exception {
        AppRunner.resetVariableData();
        // Cleared so the analytics test can assert the exact event sequence of a single test.
        MobclickAgent.events.clear();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Most tests never build the service, hence the null check.
        if (service != null) service.destroy();
    }


    @Test
    public void settingsFromHomeOpensEachRowsScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home's settings control is located by its content description matching the setting
        // string, not by an id.
        find(home, v -> app.getString(R.string.setting).contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        assertEquals(app.getString(R.string.setting), text(s, R.id.toolbar_title));
        assertOpens(DeviceInfoActivity.class, s, R.id.setting_assessory_info);
        assertOpens(AboutGeekGamerActivity.class, s, R.id.rl_start_about_activity);
        assertOpens(Xinshouzhiyin.class, s, R.id.rl_xinshouzhiyin);
        assertOpens(CommonQuestionActivity.class, s, R.id.rl_common_question);
        // These two rows open an external VIEW intent carrying a data URI rather than an in-app
        // screen.
        for (int row : new int[]{R.id.rl_privacy_policy, R.id.rl_user_agreement}) {
            Intent page = opened(s, row);
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertNotNull(page.getData());
        }
        // No accessory: the other-settings row only asks for one.
        s.findViewById(R.id.rl_start_other_setting_activity).performClick();
        // The toast is only recorded once the main looper has run.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.please_connect_device), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivity());
        // Package-gated rows (this is the ...internal_measurement package) and the ad block that is never filled.
        assertEquals(GONE, s.findViewById(R.id.rl_recommend_manage).getVisibility());
        assertEquals(GONE, s.findViewById(R.id.rl_start_feedback_activity).getVisibility());
        // The express-ad container is expected to have no children.
        assertEquals(0, ((ViewGroup) s.findViewById(R.id.rlExpressAd)).getChildCount());

        s.findViewById(R.id.toolbar_back).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void otherSettingsRowFollowsFirmwareReportsAndItsSwitchGoesToTheDevice() {
        // Created before any screen so frames written when the switch is toggled end up in this
        // instance's list.
        service = Robolectric.buildService(RecordingService.class).create();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View row = s.findViewById(R.id.rl_start_other_setting_activity);
        // Hidden until a firmware report arrives.
        assertEquals(GONE, row.getVisibility());
        VariableData.modelName = "ZN-MG2";
        deviceBroadcast(BlueToothManagerService.ACTION_FIRMWARE);
        // After a report with model "ZN-MG2" the row stays hidden. The same report with "X1" shows
        // it, so visibility follows the model name read at report time.
        assertEquals(GONE, row.getVisibility());
        VariableData.modelName = "X1";
        deviceBroadcast(BlueToothManagerService.ACTION_FIRMWARE);
        assertEquals(VISIBLE, row.getVisibility());
        // With the flag already true, a newly built SettingActivity shows the row without any
        // broadcast.
        VariableData.otherSettingAvailable = true;
        assertEquals(VISIBLE, Robolectric.buildActivity(SettingActivity.class).setup().get()
                .findViewById(R.id.rl_start_other_setting_activity).getVisibility());

        // Makes the other-settings screen open with its switch on.
        VariableData.otherSettingEnabled = true;
        Intent open = opened(s, R.id.rl_start_other_setting_activity);
        OtherSettingActivity o = Robolectric.buildActivity(OtherSettingActivity.class, open).setup().get();
        CompoundButton sw = o.findViewById(R.id.sw_other_setting);
        assertTrue(sw.isChecked());
        // Opening the screen writes nothing; only the toggle sends a frame.
        assertTrue(service.get().frames.isEmpty());
        sw.performClick();
        assertFalse(VariableData.otherSettingEnabled);
        assertEquals(1, service.get().frames.size());
        // One click turns the flag off and writes exactly one frame: CMD_SET_OTHER with argument
        // 0.
        assertArrayEquals(JavaParserBLEData.frame(JavaParserBLEData.CMD_SET_OTHER, (byte) 0), service.get().frames.get(0));
    }

    @Test
    public void phoneInfoDialogClosesOrOpensPhoneInfo() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        MobileInfoFragment dialog = showPhoneInfo(s);
        // Exit dismisses the dialog and starts nothing. After the idle, getDialog() returns null
        // because the dismissal has completed.
        dialog.getDialog().findViewById(R.id.mobile_permission_exit).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(dialog.getDialog());
        assertNull(shadowOf(s).getNextStartedActivity());

        dialog = showPhoneInfo(s);
        // Enter also dismisses the dialog, but it starts MobileInfoActivity.
        dialog.getDialog().findViewById(R.id.mobile_permission_enter).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(dialog.getDialog());
        assertEquals(MobileInfoActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void beginnerGuidePagesToTheBootButtonWhichClosesIt() {
        Xinshouzhiyin x = Robolectric.buildActivity(Xinshouzhiyin.class).setup().get();
        // The guide fragment tagged "beginner_guide" is only found after the looper runs its
        // transaction.
        ShadowLooper.idleMainLooper();
        View guide = ((BannerDialogFragment) x.getSupportFragmentManager().findFragmentByTag("beginner_guide")).requireView();
        TextView title = guide.findViewById(R.id.banner_title);
        View right = guide.findViewById(R.id.banner_right);
        View boot = guide.findViewById(R.id.banner_boot);
        assertEquals(app.getString(R.string.banner_step_one), title.getText().toString());
        assertEquals(GONE, boot.getVisibility());
        // The test moves from page one to two, back to one, then three pages right to page four.
        // There the right arrow hides and the boot button shows, so page four is the last.
        right.performClick();
        assertEquals("布局重置设置", title.getText().toString());
        guide.findViewById(R.id.banner_left).performClick();
        assertEquals("游戏操作设置", title.getText().toString());
        for (int i = 0; i < 3; i++) right.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("灵敏度设置", title.getText().toString());
        assertEquals(GONE, right.getVisibility());
        assertEquals(VISIBLE, boot.getVisibility());
        // The boot button is expected to finish the hosting activity.
        boot.performClick();
        assertTrue(x.isFinishing());
    }

    @Test
    public void aboutShowsNameAndVersionAndRecommendSwitchIsKept() {
        AboutGeekGamerActivity about = Robolectric.buildActivity(AboutGeekGamerActivity.class).setup().get();
        // The app name is expected as a view's exact text; the version row formats "1.0" into
        // version_name.
        assertNotNull(button(about, app.getString(R.string.app_name)));
        assertEquals(app.getString(R.string.version_name, "1.0"), text(about, R.id.tv_about_version));

        CompoundButton sw = Robolectric.buildActivity(RecommendManage.class).setup().get().findViewById(R.id.sw_recommend);
        assertTrue(sw.isChecked());
        sw.performClick();
        // A newly built RecommendManage starts unchecked, so the toggle is stored, not just held
        // by the old view.
        CompoundButton again = Robolectric.buildActivity(RecommendManage.class).setup().get().findViewById(R.id.sw_recommend);
        assertFalse(again.isChecked());
    }


    @Test
    public void phoneInfoShowsPhoneAccessoryAndSettingsAndCopiesThem() {
        // Device state for the expected rows: developer options on, usage-stats access ignored,
        // battery optimizations ignored.
        ShadowBuild.setManufacturer("Xiaomi");
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Home is built first. After it, VariableData.screenWidth is expected to be positive, and
        // the display row reads it.
        Robolectric.buildActivity(HomeActivity.class).setup();
        VariableData.isBtConnected = true;
        VariableData.modelName = "X1";
        VariableData.deviceName = "Pad";
        // Direct-play sub-mode is expected to show as the direct_play_mode string.
        VariableData.subMode = JavaParserBLEData.MODE_DIRECT_PLAY;
        MobileInfoActivity m = Robolectric.buildActivity(MobileInfoActivity.class).setup().get();

        assertEquals(Build.BRAND, text(m, R.id.mobile_brands_content));
        assertTrue(VariableData.screenWidth > 0);
        assertEquals(VariableData.screenWidth + " * " + VariableData.screenHeight, text(m, R.id.mobile_display_content));
        assertEquals("X1", text(m, R.id.devices_model_content));
        assertEquals("Pad", text(m, R.id.devies_name_content));
        assertEquals(app.getString(R.string.direct_play_mode), text(m, R.id.devies_mode_content));
        assertEquals(app.getString(R.string.turn_on), text(m, R.id.mobile_developer_option_content));
        assertEquals(VISIBLE, m.findViewById(R.id.mobile_usb_debugging_secure_layout).getVisibility());
        // USB debugging was never enabled, so its row is visible but reads "off".
        assertEquals(app.getString(R.string.turn_off), text(m, R.id.mobile_usb_debugging_secure_content));
        assertEquals(app.getString(R.string.not_owned), text(m, R.id.mobile_usage_stats));
        // Ignoring optimizations is reported as "not optimized".
        assertEquals(app.getString(R.string.not_optimized), text(m, R.id.mobile_attery_optimization_content));
        assertEquals(GONE, m.findViewById(R.id.rv_harmony_system).getVisibility());

        m.findViewById(R.id.mobile_info_copy).performClick();
        String copied = clipboard();
        // The copied text holds " : value ;" entries; the model, device name and maker values are
        // checked within it.
        assertTrue(copied, copied.contains(" : X1 ;") && copied.contains(" : Pad ;") && copied.contains(" : Xiaomi ;"));
        assertEquals(app.getString(R.string.copy_success), ShadowToast.getTextOfLatestToast());
    }


    @Test
    public void faqTabsStyleTheSelectedOneAndRowsOpenTheirAnswers() {
        CommonQuestionActivity q = Robolectric.buildActivity(CommonQuestionActivity.class).setup().get();
        TabLayout tabs = q.findViewById(R.id.question_tab);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Keyboard device", tabs.getTabAt(0).getText().toString());
        assertEquals("Handle equipment", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        // Lets the posted and delayed work after the tab selection run, so the tab text styling is
        // final.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        TextView first = tabs.getTabAt(0).getCustomView().findViewById(android.R.id.text1);
        TextView second = tabs.getTabAt(1).getCustomView().findViewById(android.R.id.text1);
        // Selected tab: tab_text color at 15sp. Unselected tab: black at 12sp. Sizes go through
        // sp(), with a small float tolerance.
        assertEquals(q.getColor(R.color.tab_text), second.getCurrentTextColor());
        assertEquals(q.getColor(R.color.black), first.getCurrentTextColor());
        assertEquals(sp(15), second.getTextSize(), 0.01f);
        assertEquals(sp(12), first.getTextSize(), 0.01f);

        View km = fragment(q, KeyboardAndMouseFragment.class).requireView();
        // The first tap opens the toggle and shows the answer; the second tap hides it again.
        km.findViewById(R.id.rl_1).performClick();
        assertTrue(((ExpandToggleView) km.findViewById(R.id.show1)).isOpen());
        assertEquals(VISIBLE, km.findViewById(R.id.tv_answer1).getVisibility());
        km.findViewById(R.id.rl_1).performClick();
        assertEquals(GONE, km.findViewById(R.id.tv_answer1).getVisibility());
        // This maker ("robolectric") is not listed: eleven rows.
        View handle = fragment(q, HandleFragment.class).requireView();
        assertEquals(VISIBLE, handle.findViewById(R.id.handle_container_eleven).getVisibility());
        assertEquals(GONE, handle.findViewById(R.id.handle_container_twelve).getVisibility());

        CommonQuestionActivity other = Robolectric.buildActivity(CommonQuestionActivity.class).setup().get();
        // Each activity gets its own fragment instances, not shared ones.
        assertNotSame(fragment(q, HandleFragment.class), fragment(other, HandleFragment.class));
        assertNotSame(fragment(q, KeyboardAndMouseFragment.class), fragment(other, KeyboardAndMouseFragment.class));
    }

    @Test
    public void xiaomiHandleQuestionThirteenShowsItsOwnText() {
        // Set before the activity is built so HandleFragment picks the maker-specific text for
        // question thirteen.
        ShadowBuild.setManufacturer("Xiaomi");
        CommonQuestionActivity q = Robolectric.buildActivity(CommonQuestionActivity.class).setup().get();
        View handle = fragment(q, HandleFragment.class).requireView();
        assertEquals(app.getString(R.string.xiaomi_handle_question_thirteen),
                ((TextView) handle.findViewById(R.id.handle_question_thirteen)).getText().toString());
        handle.findViewById(R.id.handle_container_thirteen).performClick();
        assertEquals(VISIBLE, handle.findViewById(R.id.handle_answer_thirteen).getVisibility());
    }


    @Test
    public void commitLogCreatesKeepsAndCopiesTheId() {
        CommitLogActivity c = Robolectric.buildActivity(CommitLogActivity.class).setup().get();
        TextView id = c.findViewById(R.id.tv_random);
        // Before an ID exists, a long press only shows the please_create_random toast.
        id.performLongClick();
        assertEquals(app.getString(R.string.please_create_random), ShadowToast.getTextOfLatestToast());

        button(c, app.getString(R.string.create_random)).performClick();
        String created = id.getText().toString();
        // The ID is 20 letters or digits and is stored under "logstr", which is where a later
        // instance reads it from.
        assertTrue(created.matches("[A-Za-z0-9]{20}"));
        assertEquals(created, IniStore.getInstance(c).get("logstr"));
        id.performLongClick();
        assertEquals(app.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
        assertEquals(created, clipboard());

        CommitLogActivity again = Robolectric.buildActivity(CommitLogActivity.class).setup().get();
        assertEquals(created, text(again, R.id.tv_random));
        // The back control has no id; it is the first clickable ImageView found.
        find(again, v -> v instanceof ImageView && v.hasOnClickListeners()).performClick();
        assertTrue(again.isFinishing());
    }


    @Test
    public void debugScreenFromItsManifestEntry() throws Exception {
        VariableData.zkmProtocolVersion = 258;
        ComponentName entry = new ComponentName(app, DebugActivity.class);
        // The activity must be exported in the manifest; it is launched by an explicit component
        // intent.
        assertTrue(app.getPackageManager().getActivityInfo(entry, 0).exported);
        DebugActivity d = Robolectric.buildActivity(DebugActivity.class, new Intent().setComponent(entry)).setup().get();
        // Shown in hex: 258 = 1*256 + 0*16 + 2 = 0x102.
        assertEquals("0x102", text(d, R.id.tv_zkm_protocol_version));
        d.findViewById(R.id.sw_ai_sliding_enable).performClick();
        assertTrue(VariableData.aiSlidingEnable);

        // No test pictures on this machine: the pictures stay empty.
        button(d, "Identify lie (pa.png)").performClick();
        button(d, "Refresh gun images").performClick();
        // Waits out the delayed image loading before checking that the images stayed empty.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertNull(((ImageView) d.findViewById(R.id.img_accessoriesTag)).getDrawable());
        assertNull(((ImageView) d.findViewById(R.id.img_gun1)).getDrawable());

        button(d, "Clear shot pictures").performClick();
        // last() takes the most recent broadcast. A default of 0 makes a missing extra fail the
        // checks for 88 and 10000.
        Intent sent = last(shadowOf(app).getBroadcastIntents());
        assertEquals("zikway.action.test", sent.getAction());
        assertEquals(88, sent.getIntExtra("type", 0));
        assertEquals(10000, sent.getIntExtra("delayMs", 0));
        button(d, "Open MCU Bluetooth").performClick();
        assertEquals("zikway.geekgamer.action.openMcuBt", last(shadowOf(app).getBroadcastIntents()).getAction());
    }


    @Test
    public void deviceReportsSendActiveEachTimeAndNewUserOnce() throws InterruptedException {
        // Home is built so its receivers for device reports are registered.
        Robolectric.buildActivity(HomeActivity.class).setup();
        VariableData.modelName = "X1";
        deviceBroadcast(BlueToothManagerService.ACTION_ACTIVE_REPORT);
        // The first report yields "Active_X1" then "NewUser_X1"; the second yields only
        // "Active_X1". Events may arrive later, so the test polls for counts 2 and 3.
        waitFor(() -> MobclickAgent.events.size() >= 2);
        deviceBroadcast(BlueToothManagerService.ACTION_ACTIVE_REPORT);
        waitFor(() -> MobclickAgent.events.size() >= 3);
        assertEquals(List.of("Active_X1", "NewUser_X1", "Active_X1"), new ArrayList<>(MobclickAgent.events));
        // After the first report the NewUserFlag is stored as false, which is what keeps NewUser
        // from repeating.
        assertFalse(IniStore.getInstance(app).getBoolean("NewUserFlag", true));
    }

    @Test
    public void noAnalyticsInADebugBuildOrWithoutAModel() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        VariableData.isDebugBuild = true;
        VariableData.modelName = "X1";
        // The first report has a debug build, the second an empty model; neither may produce an
        // event.
        deviceBroadcast(BlueToothManagerService.ACTION_ACTIVE_REPORT);
        VariableData.isDebugBuild = false;
        VariableData.modelName = "";
        deviceBroadcast(BlueToothManagerService.ACTION_ACTIVE_REPORT);
        assertTrue(MobclickAgent.events.isEmpty());
    }

    // ---- helpers ----

    /** As the device service sends its reports. */
    private void deviceBroadcast(String action) {
        // setPackage keeps the broadcast inside this app; the idle lets receivers run before the
        // method returns.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    private static MobileInfoFragment showPhoneInfo(SettingActivity s) {
        // The click adds a dialog fragment tagged "Permission_Dialog"; the idle commits it before
        // the lookup.
        s.findViewById(R.id.setting_mobile_info).performClick();
        ShadowLooper.idleMainLooper();
        MobileInfoFragment f = (MobileInfoFragment) s.getSupportFragmentManager().findFragmentByTag("Permission_Dialog");
        assertTrue(f.getDialog().isShowing());
        return f;
    }

    private static Intent opened(Activity a, int rowId) {
        // getNextStartedActivity returns null when no activity was started, and it consumes the
        // intent it returns.
        a.findViewById(rowId).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Activity a, int rowId) {
        assertEquals(screen.getName(), opened(a, rowId).getComponent().getClassName());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Converts sp to pixels with the display metrics. For example, at a scaled density of 2.0,
     * sp(15) is 30 px.
     */
    private static float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value,
                RuntimeEnvironment.getApplication().getResources().getDisplayMetrics());
    }

    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        // Only fragments in the activity's own support manager are searched; the first one of the
        // type wins.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static View button(Activity a, String label) {
        // Matches any TextView, buttons included, whose text equals the label exactly.
        return find(a, v -> v instanceof TextView && label.contentEquals(((TextView) v).getText()));
    }

    private static View find(Activity a, Predicate<View> p) {
        // Searches from the decor view so views anywhere in the window are found; fails the test
        // when nothing matches.
        View v = find(a.getWindow().getDecorView(), p);
        assertNotNull(v);
        return v;
    }

    /**
     * Depth-first pre-order: the parent is tested before its children, and the first match is
     * returned.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), p);
                if (found != null) return found;
            }
        }
        return null;
    }

    private String clipboard() {
        // Returns the text of the first item of the primary clip.
        return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }

    /**
     * Polls for up to 5 s, idling the main looper every 20 ms. It does not assert; callers check
     * the outcome afterwards.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
