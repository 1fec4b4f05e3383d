/*
 * Robolectric tests for the floating key-mapping overlay that FloatKeyboardManager draws once an
 * AccessoryStub is linked over Bluetooth. The overlay is made of several windows held by the
 * shadow WindowManager: the helpers search all of them to find the MyCanvasView with one child per
 * key, and to find the editor controls by id. A test links keys, opens the editor, selects and
 * drags or edits a key, and then saves; save() returns the list the stub holds after the app
 * writes it, so the assertions check what reached the accessory. setUp allows overlays and turns
 * the first-boot guide off so most tests reach the canvas directly; the guide tests turn it back
 * on before connecting.
 */
package com.pelriren.geekgamer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelriren.geekgamer.AccessoryLink;
import com.pelriren.geekgamer.AppRunner;
import com.pelriren.geekgamer.activity.HomeActivity;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.stub.AccessoryStub;
import com.pelriren.geekgamer.widget.MyCanvasView;
import com.pelriren.geekgamer.widget.MyKeyBoardView;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import app.config.data.ConfigEntry;
import app.config.data.VariableData;
import app.evmelix.floatview.FloatKeyboardManager;
import core.config.store.IniStore;

/** Home is opened upright on a 1080 x 1920 phone; the overlay lies over a game held sideways. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-port")
public class KeyMappingOverlayTest {
    private Application app;
    private FloatKeyboardManager keys;
    private AccessoryStub stub;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetVariableData();
        app = RuntimeEnvironment.getApplication();
        // Makes Settings.canDrawOverlays report true so overlay windows can be added.
        ShadowSettings.setCanDrawOverlays(true);
        // A false banner_first_boot0 skips the guide; the guide tests set it to true before they
        // link.
        IniStore.getInstance(app).putBoolean("banner_first_boot0", false);
        AppRunner.startServices(app);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Taken after the services have started and home is set up, so the float service and its
        // keyboard manager exist.
        keys = GeekGamer.getFloatViewService().getFloatKeyboardManager();
        stub = new AccessoryStub("ZK-KM1", "Throne", "V1.0.0");
    }

    private static ConfigEntry key(String icon, int m, int p, int x, int y) {
        ConfigEntry e = new ConfigEntry();
        e.keyNameIcon = icon;
        e.M = m;
        e.P = p;
        e.X = x;
        e.Y = y;
        return e;
    }

    /** Links the stand-in holding these keys and waits until the overlay shows them. */
    private void connect(ConfigEntry... entries) {
        for (ConfigEntry e : entries) stub.config.add(e);
        AccessoryLink.connectBluetooth(app, stub);
        // Returns only when the canvas window exists and holds one child view per entry passed in.
        AccessoryLink.waitFor(() -> canvas() != null && canvas().getChildCount() == entries.length);
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private MyCanvasView canvas() {
        for (View v : windows()) if (v instanceof MyCanvasView) return (MyCanvasView) v;
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T find(int id) {
        // Returns the view with this id from the first window that contains it, or null when no
        // window does, which the tests use to check that a page has closed.
        for (View v : windows()) if (v.findViewById(id) != null) return (T) v.findViewById(id);
        return null;
    }

    private void click(int id) {
        find(id).performClick();
        // Runs the main-thread work posted by the click before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void openEditor() {
        for (View v : windows()) {
            // The editor is opened by clicking every window that is a plain ImageView and not a
            // key view.
            if (v instanceof ImageView && !(v instanceof MyKeyBoardView)) v.performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    private MyKeyBoardView select(String icon) {
        // Looks up the key view for the entry findKey returns; clicking it selects that key for
        // editing.
        MyKeyBoardView view = (MyKeyBoardView) keys.normalViews.get(keys.findKey(icon));
        view.performClick();
        return view;
    }

    private static void touch(View v, int action, float x, float y) {
        // Events carry zero times and meta state; x and y are relative to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Save in the editor; returns the configuration the stand-in then holds. */
    private List<ConfigEntry> save() {
        List<ConfigEntry> before = stub.config;
        click(R.id.rv_ad_save);
        // Waits until stub.config refers to a different list from the one before the click, which
        // is how the write to the accessory is detected.
        AccessoryLink.waitFor(() -> stub.config != before);
        return stub.config;
    }

    private static ConfigEntry entry(List<ConfigEntry> config, String icon) {
        // Returns the first entry with this icon, or null when none has it.
        for (ConfigEntry e : config) if (icon.equals(e.keyNameIcon)) return e;
        return null;
    }

    @Test
    public void overlayShowsAccessoryKeysWhereConfigured() {
        connect(key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 300, 700), key("ic_mouse_left", ConfigJNIParser.MKEYNORMAL(), 0, 1800, 800));

        View q = keys.normalViews.get(keys.findKey("ic_q"));
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) q.getLayoutParams();
        // Keys are centred on their configured point: with the configured X of 300, the left
        // margin is 300 minus half the measured width.
        assertEquals(300 - q.getMeasuredWidth() / 2, at.leftMargin);
        assertEquals(700 - q.getMeasuredHeight() / 2, at.topMargin);
        assertEquals(canvas(), q.getParent());
        // Outside the editor the key views are disabled and the canvas window is not touchable, so
        // touches pass to windows behind it.
        assertFalse(q.isEnabled());
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) canvas().getLayoutParams();
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }

    @Test
    public void keyAddedByPressingItOnTheAccessoryIsSavedToIt() {
        connect(key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 1400, 700));
        openEditor();
        assertNotNull(find(R.id.rv_ad_save));
        // rv_ad_key arms adding a key, and the next key press from the accessory supplies which
        // key is added.
        click(R.id.rv_ad_key);
        AccessoryLink.fromAccessory(stub.keyPress("ic_e"));

        ConfigEntry e = entry(save(), "ic_e");
        // A new key is placed at the centre of the sideways screen less 16: 1920/2-16 = 944 and
        // 1080/2-16 = 524.
        assertEquals(1920 / 2 - 16, e.X);
        assertEquals(1080 / 2 - 16, e.Y);
        assertEquals(ConfigJNIParser.MKEYNORMAL(), e.M);
        // The existing key keeps its X of 1400, and once saved the canvas is untouchable again.
        assertEquals(1400, entry(stub.config, "ic_q").X);
        assertTrue((((WindowManager.LayoutParams) canvas().getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }

    @Test
    public void dragAndNudgeChangeTheSavedPosition() {
        connect(key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 300, 700));
        openEditor();
        MyKeyBoardView q = select("ic_q");
        touch(q, MotionEvent.ACTION_DOWN, 100, 100);
        // Ten moves add up to +100 in X and -40 in Y; a right nudge and an up nudge then add 1
        // each, so 300+100+1 = 401 and 700-40-1 = 659.
        for (int i = 1; i <= 10; i++) touch(q, MotionEvent.ACTION_MOVE, 100 + 10 * i, 100 - 4 * i);
        touch(q, MotionEvent.ACTION_UP, 200, 60);
        click(R.id.iv_edit_keyborad_right);
        click(R.id.iv_edit_keyborad_up);

        assertEquals("401", ((TextView) find(R.id.tv_x)).getText().toString());
        // The toggle hides the position panel and a second click shows it again, without losing
        // the pending edit.
        click(R.id.iv_edit_page_show_or_hide);
        assertEquals(View.GONE, find(R.id.ll_key_position_ad).getVisibility());
        click(R.id.iv_edit_page_show_or_hide);
        assertEquals(View.VISIBLE, find(R.id.ll_key_position_ad).getVisibility());
        ConfigEntry e = entry(save(), "ic_q");
        assertEquals(401, e.X);
        assertEquals(659, e.Y);
    }

    @Test
    public void deletedKeyIsGoneFromTheAccessory() {
        connect(key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 300, 700), key("ic_e", ConfigJNIParser.MKEYNORMAL(), 0, 600, 700));
        openEditor();
        select("ic_q");
        // Deleting the selected key and saving leaves the stub with only the other key.
        click(R.id.rv_ad_delete);

        List<ConfigEntry> saved = save();
        assertEquals(1, saved.size());
        assertEquals("ic_e", saved.get(0).keyNameIcon);
    }

    @Test
    public void cancelDropsTheEditAndRestoresTheSavedMap() {
        connect(key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 300, 700), key("ic_e", ConfigJNIParser.MKEYNORMAL(), 0, 600, 700));
        openEditor();
        select("ic_q");
        click(R.id.iv_edit_keyborad_right);
        select("ic_e");
        click(R.id.rv_ad_delete);
        click(R.id.rv_ad_key);
        // Cancel has to undo the move, the delete and the ic_mark entry left by the add step, and
        // close the editor.
        click(R.id.rv_ad_cancel);

        assertEquals(2, canvas().getChildCount());
        assertEquals(300, keys.findKey("ic_q").X);
        assertNotNull(keys.findKey("ic_e"));
        assertNull(keys.findKey("ic_mark"));
        assertNull(find(R.id.rv_ad_save));
    }

    @Test
    public void thirdCopyOfAKeyIsRefusedWithTheLimitToast() {
        // With two ic_q copies already present, a third press is refused with the keycount_max
        // toast, while the ic_mark entry stays.
        connect(key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 300, 700), key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 600, 700));
        openEditor();
        click(R.id.rv_ad_key);
        AccessoryLink.fromAccessory(stub.keyPress("ic_q"));

        assertEquals(app.getString(R.string.keycount_max), ShadowToast.getTextOfLatestToast());
        assertNotNull(keys.findKey("ic_mark"));
    }

    private ConfigEntry editProperty(String icon, int... rows) {
        // The entry is fetched before editing, so the caller sees the changes the property page
        // makes to it in place.
        ConfigEntry entry = keys.findKey(icon);
        openEditor();
        select(icon);
        click(R.id.rv_ad_property);
        for (int row : rows) click(row);
        click(R.id.key_edit_confirm);
        // After confirming, the property page has closed but the editor stays open.
        assertNotNull(find(R.id.rv_ad_save));
        return entry;
    }

    @Test
    public void normalKeyPageSavesItsMode() {
        connect(key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 300, 700));
        ConfigEntry q = editProperty("ic_q", R.id.rl_continuous_click);

        assertEquals(ConfigJNIParser.MKEYAUTO(), q.M);
        // The mode is changed in memory first and then reaches the accessory on save.
        assertEquals(ConfigJNIParser.MKEYAUTO(), entry(save(), "ic_q").M);
    }

    @Test
    public void fullPropertyEditOpensThePageThroughTheKeyboardEventAndResets() {
        connect(key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 300, 700));
        // With propertyEditMode 1, reset is expected to leave M as MKEYAUTO and D at 0, close the
        // page, and keep one key on the canvas.
        VariableData.propertyEditMode = 1;
        ConfigEntry q = editProperty("ic_q", R.id.rl_continuous_click, R.id.key_edit_reset);

        assertEquals(ConfigJNIParser.MKEYAUTO(), q.M);
        assertEquals(0, q.D);
        assertNull(find(R.id.key_edit_confirm));
        assertEquals(1, canvas().getChildCount());
    }

    @Test
    public void definedKeyPageSavesItsMode() {
        connect(key("ic_e", ConfigJNIParser.MKEYNORMAL(), ConfigJNIParser.ATTDEFINE(), 300, 700));
        // For an ATTDEFINE key, rl_sliding followed by rl_u is expected to give MSLIDE.
        ConfigEntry e = editProperty("ic_e", R.id.rl_sliding, R.id.rl_u);

        assertEquals(ConfigJNIParser.MSLIDE(), e.M);
        ConfigEntry saved = entry(save(), "ic_e");
        assertEquals(ConfigJNIParser.MSLIDE(), saved.M);
        // The saved entry keeps P as ATTDEFINE and the same R as the edited entry.
        assertEquals(ConfigJNIParser.ATTDEFINE(), saved.P);
        assertEquals(e.R, saved.R);
    }

    @Test
    public void definedKeyPageResetGoesBackToNormalPress() {
        connect(key("ic_e", ConfigJNIParser.MLKL(), ConfigJNIParser.ATTDEFINE(), 300, 700));
        // For an ATTDEFINE key that starts in MLKL, reset goes back to MKEYNORMAL.
        ConfigEntry e = editProperty("ic_e", R.id.key_edit_reset);

        assertEquals(ConfigJNIParser.MKEYNORMAL(), e.M);
    }

    @Test
    public void gunKeyPageSavesItsMode() {
        connect(key("ic_mouse_left", ConfigJNIParser.MGUN1(), 0, 300, 700));
        // On the gun page, rl_fuwuqi changes an MGUN1 key to MGUN2.
        ConfigEntry gun = editProperty("ic_mouse_left", R.id.rl_fuwuqi);

        assertEquals(ConfigJNIParser.MGUN2(), gun.M);
        assertEquals(ConfigJNIParser.MGUN2(), entry(save(), "ic_mouse_left").M);
    }

    @Test
    public void guideShowsOnceAndNotAfterDontRemind() {
        IniStore.getInstance(app).putBoolean("banner_first_boot0", true);
        stub.config.add(key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 300, 700));
        // connect() is not used because the canvas stays hidden while the guide is shown.
        AccessoryLink.connectBluetooth(app, stub);
        AccessoryLink.waitFor(() -> VariableData.currentConfig != null);
        // Idling 1 s lets the guide appear after the configuration read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(canvas());
        assertEquals(app.getString(R.string.banner_step_one), ((TextView) find(R.id.banner_title)).getText().toString());
        // Three forward clicks go from step one to step four and the back click returns to step
        // three, so a final forward click shows step four.
        for (int i = 0; i < 3; i++) click(R.id.banner_right);
        click(R.id.banner_left);
        assertEquals(app.getString(R.string.banner_step_three), ((TextView) find(R.id.banner_title)).getText().toString());
        click(R.id.banner_right);
        assertEquals(app.getString(R.string.banner_step_four), ((TextView) find(R.id.banner_title)).getText().toString());
        ((CheckBox) find(R.id.banner_remind)).setChecked(true);
        // With the checkbox ticked, closing the guide stores false for banner_first_boot0 and then
        // shows the one key on the canvas.
        click(R.id.banner_boot);

        assertNull(find(R.id.banner_title));
        assertFalse(IniStore.getInstance(app).getBoolean("banner_first_boot0", true));
        assertEquals(1, canvas().getChildCount());
        // The next start of the float service does not show it again
        Robolectric.buildService(FloatViewManagerService.class).create().get().setConnectState(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(find(R.id.banner_title));
    }

    @Test
    public void guideLeftWithoutDontRemindShowsAgainOnTheNextStart() {
        IniStore.getInstance(app).putBoolean("banner_first_boot0", true);
        AccessoryLink.connectBluetooth(app, stub);
        AccessoryLink.waitFor(() -> VariableData.currentConfig != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // banner_break closes the guide without changing the stored flag, so it stays true and the
        // next start shows the guide again.
        click(R.id.banner_break);

        assertNull(find(R.id.banner_title));
        assertTrue(IniStore.getInstance(app).getBoolean("banner_first_boot0", false));
        assertNotNull(canvas());
        Robolectric.buildService(FloatViewManagerService.class).create().get().setConnectState(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(find(R.id.banner_title));
    }

    @Test
    public void firstWasdKeyAsksSingleKeyOrDirectionPad() {
        connect(key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 300, 700));
        openEditor();
        click(R.id.rv_ad_key);
        AccessoryLink.fromAccessory(stub.keyPress("ic_w"));
        // The first W press asks whether to add a single key or a direction pad; rl_second
        // followed by the positive button picks the pad.
        assertEquals(app.getString(R.string.add_as) + " W", ((TextView) find(R.id.tv_first)).getText().toString());
        click(R.id.rl_second);
        click(R.id.tv_dialog_positive);
        assertNull(find(R.id.tv_first));

        ConfigEntry pad = entry(save(), "ic_fangxiangjian");
        // The saved pad entry is ic_fangxiangjian with mode MWASD and R of 62.
        assertEquals(ConfigJNIParser.MWASD(), pad.M);
        assertEquals(62, pad.R);
    }

    @Test
    public void dragAlongTheTopEdgeKeepsTheKeyOnScreen() {
        connect(key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 300, 0));
        openEditor();
        MyKeyBoardView q = select("ic_q");
        // Y is read after the key is placed, so the test checks that an upward drag leaves it
        // unchanged.
        int top = keys.findKey("ic_q").Y;
        touch(q, MotionEvent.ACTION_DOWN, 100, 100);
        // The drag moves X by +100 in total, giving 400, and moves Y upward by 10 in total, which
        // the top edge has to absorb.
        for (int i = 1; i <= 10; i++) touch(q, MotionEvent.ACTION_MOVE, 100 + 10 * i, 100 - i);
        touch(q, MotionEvent.ACTION_UP, 200, 90);

        assertEquals(top, keys.findKey("ic_q").Y);
        assertEquals(400, keys.findKey("ic_q").X);
    }

    @Test
    public void heldArrowRepeatsAndStopsOnReleaseOrCancel() throws InterruptedException {
        connect(key("ic_q", ConfigJNIParser.MKEYNORMAL(), 0, 300, 700));
        openEditor();
        select("ic_q");
        ConfigEntry q = keys.findKey("ic_q");
        View right = find(R.id.iv_edit_keyborad_right);
        // The same press is run twice, once ended by ACTION_UP and once by ACTION_CANCEL.
        for (int end : new int[]{MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL}) {
            int from = q.X;
            touch(right, MotionEvent.ACTION_DOWN, 5, 5);
            // The arrow is held for 300 ms of real time before the main looper runs.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            touch(right, end, 5, 5);
            ShadowLooper.idleMainLooper();
            int held = q.X;
            // X has to grow by more than one step while held, and must not change during the 200
            // ms after release.
            assertTrue(held > from + 1);
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
            assertEquals(held, q.X);
        }
    }

    @Test
    public void gunPageRowsTakeAccessoryKeysAndTheTableDefaults() {
        connect(key("ic_mouse_left", ConfigJNIParser.MGUN1(), 0, 300, 700));
        openEditor();
        select("ic_mouse_left");
        click(R.id.rv_ad_property);
        // The property page is opened, cancelled and opened again, so any receiver from the first
        // opening must also have been removed.
        click(R.id.key_edit_cancel);
        click(R.id.rv_ad_property);
        // charge_operate takes the next accessory key press, F; the rifle and ak rows are each
        // clicked twice with no key press.
        click(R.id.charge_operate);
        AccessoryLink.fromAccessory(stub.keyPress("ic_f"));
        click(R.id.rifle_operate);
        click(R.id.rifle_operate);
        click(R.id.ak_operate);
        click(R.id.ak_operate);
        click(R.id.key_edit_confirm);
        // the page, shown twice, takes keys while shown and holds no receiver once closed
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BlueToothManagerService.ACTION_KEY)).isEmpty());

        List<ConfigEntry> saved = save();
        // The low byte of D holds the key code; each row's entry is found by its M value.
        assertEquals(code("ic_f"), stance(saved, 0x19).D & 0xFF);
        assertEquals(code("ic_c"), stance(saved, 0x1A).D & 0xFF);
        assertEquals(code("ic_z"), stance(saved, 0x1B).D & 0xFF);
    }

    private static int code(String icon) {
        // keyCodeByName maps an icon name to its key code as a decimal string.
        return Integer.parseInt(com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData.keyCodeByName.get(icon));
    }

    private static ConfigEntry stance(List<ConfigEntry> config, int m) {
        // Returns the first entry whose M equals m, or null when none does.
        for (ConfigEntry e : config) if (e.M == m) return e;
        return null;
    }
}
