/*
 * Tests, under Robolectric, the Home notice bar, the web page it opens and the two game ad blocks.
 * The server setting in IniStore points at a LocalServer rooted in a per-test temporary folder, so
 * each test controls what Home loads by writing notice.json or ads.json there before starting
 * HomeActivity. The maker is forced to "Xiaomi" in setUp and restored in tearDown. Loading
 * finishes asynchronously, so tests poll with waitFor, which idles the main looper on each round.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import org.robolectric.RuntimeEnvironment;

import com.pelriren.geekgamer.AppRunner;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamer.stub.LocalServer;
import com.pelriren.geekgamer.viewmodel.HomeViewModel;
import com.pelriren.geekgamer.widget.webview.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.config.data.VariableData;
import core.config.store.IniStore;

/** The Home notice bar, the web page it opens, and the game ad blocks. */
@RunWith(RobolectricTestRunner.class)
public class NoticeAndAdsTest {
    /**
     * Used both as the installed launchable app and as the ad's packageName, so the ad can be
     * matched to a game the user lists.
     */
    private static final String GAME = "com.example.game";
    /**
     * Format template: %s fills the second entry's isShow. The assertions expect its _en fields
     * (title, content, url) to be what Home and the web page show.
     */
    private static final String NOTICE = "{\"huawei\":{\"isShow\":true,\"title_en\":\"Huawei tip\"},"
            + "\"xiaomi\":{\"isShow\":%s,\"title\":\"小米提示\",\"content\":\"请允许后台运行\",\"url\":\"https://example.com/zh\","
            + "\"title_en\":\"Xiaomi tip\",\"content_en\":\"Allow background running\",\"url_en\":\"https://example.com/en\"}}";
    /**
     * The home ad's id 7 is what the "home ad 7" log check waits for. addGameAd's status 1 and
     * English texts are what the add-game screen is expected to show.
     */
    private static final String ADS = "{\"homeAd\":{\"id\":7,\"name\":\"游戏\",\"nameEn\":\"Star Game\","
            + "\"tipsEn\":\"Play with the keyboard\",\"actionEn\":\"Play\",\"packageName\":\"" + GAME + "\"},"
            + "\"addGameAd\":{\"status\":1,\"gameNameEn\":\"Star Game\",\"actionTextEn\":\"Get it\"}}";

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalServer server;
    /**
     * Captured when the test instance is built, before setUp overwrites Build.MANUFACTURER, so
     * tearDown can put the real value back.
     */
    private final String manufacturer = Build.MANUFACTURER;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept by openAddGame so the add-game screen's result can later be delivered to Home under
     * this same request intent.
     */
    private Intent addGameRequest;

    @Before
    public void setUp() throws Exception {
        // VariableData fields such as gameAd and isBtConnected are static and would otherwise leak
        // from one test into the next.
        AppRunner.resetVariableData();
        AppRunner.startServices(app);
        // Set before any activity is built, because the notice tests expect the entry for this
        // maker to be picked.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        server = new LocalServer(tmp.getRoot(), 0);
        server.start();
        // Written before any Home screen exists, so Home's requests go to this server's URL as
        // reported after start.
        IniStore.getInstance(app).put("serverUrl", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
    }

    /**
     * Files land in the server's root folder; UTF-8 keeps the non-ASCII JSON text intact.
     */
    private void write(String name, String text) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s. Each round idles the main looper so results
     * posted from other threads are delivered. The final assert fails the test if the condition
     * never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Substring match over every log line recorded under the tag.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private HomeActivity startHome() {
        // setup() drives create, start and resume, so the views are laid out and visible.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void noticeForThisMakerShowsAndOpensWebPage() throws Exception {
        write("notice.json", String.format(NOTICE, "true"));
        HomeActivity home = startHome();
        View bar = home.findViewById(R.id.main_notification_bar);
        // The bar only turns visible once the notice has loaded, so its state is polled rather
        // than read once.
        waitFor(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals("Xiaomi tip", home.notificationTitle.getText().toString());
        assertEquals("Allow background running", home.notificationContent.getText().toString());

        home.notificationClick.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so the page receives the title and URL that Home put into
        // it.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Xiaomi tip", ((TextView) web.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("https://example.com/en", shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        // The back press goes through the dispatcher, and the page is expected to finish.
        web.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void noticeNotShownForThisMakerHidesBar() throws Exception {
        write("notice.json", String.format(NOTICE, "false"));
        HomeActivity home = startHome();
        // An activity-scoped provider returns Home's own model. Waiting for its live data means
        // the load is done before the GONE check.
        HomeViewModel model = new ViewModelProvider(home).get(HomeViewModel.class);
        waitFor(() -> model.getHomeLiveData().getValue() != null);
        assertEquals(View.GONE, home.notificationContainer.getVisibility());
    }

    @Test
    public void serverDownHidesBar() throws Exception {
        // Stopped before Home starts, so its request fails. The test waits for the "failed" log,
        // then idles once more so the UI update posted after the log runs.
        server.stop();
        HomeActivity home = startHome();
        waitFor(() -> logged("HomeViewModel", "failed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, home.notificationContainer.getVisibility());
    }

    /** A launchable app, the one the user lists as a game. */
    private void installGame() throws Exception {
        // Registering the activity with a MAIN/LAUNCHER filter makes package-manager queries for
        // launchable apps return this game.
        ComponentName game = new ComponentName(GAME, GAME + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
    }

    /** The accessory's first report over Bluetooth, as the device service broadcasts it. */
    private void firstReport() {
        // The flag is set before the broadcast so receivers read it as connected. setPackage keeps
        // the broadcast inside this app.
        VariableData.isBtConnected = true;
        app.sendBroadcast(new Intent(BlueToothManagerService.ACTION_FIRMWARE).setPackage(app.getPackageName()));
    }

    /** Taps Home's "add game" row and opens the add-game screen it asked for. */
    private AddGameActivity openAddGame(HomeActivity home) throws InterruptedException {
        ListView games = home.findViewById(R.id.lv_show_my_game);
        waitFor(() -> games.getAdapter() != null);
        // The last row of Home's list is the add-game row. With one listed game the count is 2, so
        // position 1 is clicked.
        games.performItemClick(null, games.getCount() - 1, 0);
        addGameRequest = shadowOf(home).getNextStartedActivity();
        assertEquals(AddGameActivity.class.getName(), addGameRequest.getComponent().getClassName());
        return Robolectric.buildActivity(AddGameActivity.class, addGameRequest).setup().get();
    }

    @Test
    public void adFromServiceShowsInHomeOnceGameListedAndInAddGame() throws Exception {
        installGame();
        write("ads.json", ADS);
        // Points the ad loader at the written file.
        IniStore.getInstance(app).put("adDataFile", new File(tmp.getRoot(), "ads.json").getPath());
        HomeActivity home = startHome();
        View homeAd = home.findViewById(R.id.rl_home_act_ad);
        firstReport();
        waitFor(() -> VariableData.gameAd != null && logged("AdLoadRunnable", "home ad 7"));
        shadowOf(Looper.getMainLooper()).idle();
        // The ad has loaded, but its game is not in the user's list yet, so Home's block stays
        // hidden.
        assertEquals(View.GONE, homeAd.getVisibility());

        AddGameActivity addGame = openAddGame(home);
        assertEquals(View.VISIBLE, addGame.findViewById(R.id.ll_game_area).getVisibility());
        assertEquals("Star Game", ((TextView) addGame.findViewById(R.id.tv_game_act_ad_game_name)).getText().toString());
        TextView addGameButton = addGame.findViewById(R.id.tv_game_act_ad_btn);
        assertEquals("Get it", addGameButton.getText().toString());
        // Overlay drawing is not allowed yet, so the button leads to the overlay-permission
        // screen.
        addGameButton.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(addGame).getNextStartedActivity().getAction());

        ListView apps = addGame.findViewById(R.id.lv_show_my_game);
        // The installed game is the only candidate; tapping its row sets the add-game screen's
        // result.
        waitFor(() -> apps.getAdapter() != null && apps.getCount() == 1);
        apps.getAdapter().getView(0, null, apps).performClick();
        // Robolectric does not return results between activities by itself, so the result code and
        // intent are handed to Home as the answer to addGameRequest.
        shadowOf(home).receiveResult(addGameRequest,
                shadowOf(addGame).getResultCode(), shadowOf(addGame).getResultIntent());
        waitFor(() -> homeAd.getVisibility() == View.VISIBLE);
        assertEquals("Star Game", ((TextView) home.findViewById(R.id.tv_home_act_ad_game_name)).getText().toString());
        assertEquals("Play with the keyboard", ((TextView) home.findViewById(R.id.tv_home_act_ad_game_tips)).getText().toString());
        assertEquals("Play", home.mBtnGameAdAction.getText().toString());
        // With overlays allowed, the ad's action starts the game instead of asking for permission.
        ShadowSettings.setCanDrawOverlays(true);
        home.mBtnGameAdAction.performClick();
        assertEquals(GAME, shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void noAdLeavesBothBlocksHidden() throws Exception {
        installGame();
        // Stored as "package/activity", so the game is already listed; no ads.json or adDataFile
        // is set.
        IniStore.getInstance(app).put("myGames", GAME + "/" + GAME + ".MainActivity");
        HomeActivity home = startHome();
        firstReport();
        waitFor(() -> logged("AdLoadRunnable", "home ad none"));
        shadowOf(Looper.getMainLooper()).idle();
        // One listed game plus the add-game row gives 2.
        assertEquals(2, ((ListView) home.findViewById(R.id.lv_show_my_game)).getCount());
        assertEquals(View.GONE, home.findViewById(R.id.rl_home_act_ad).getVisibility());
        assertNull(VariableData.gameAd);
        assertEquals(View.GONE, openAddGame(home).findViewById(R.id.ll_game_area).getVisibility());
    }
}
