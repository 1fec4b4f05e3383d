/*
 * Renders the home screen: the user's game list, the connection and mode state of a Bluetooth or
 * USB device, the activation status, a notification bar and a promoted game card. Device state
 * lives in static fields of VariableData. A broadcast receiver registered in initData re-renders
 * that state through bleConnectStateUI and DeviceModeUI whenever the device side announces a
 * change. One non-cancelable AlertDialog is reused with different content views, and a main-thread
 * Handler dismisses it after a timeout. HomeLoadDataRunnable fills the game list on a worker
 * thread and calls back setListViewAdapter and notifyDataSetChanged, which hop to the UI thread.
 */
package com.pelriren.geekgamer.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import cn.admobiletop.adsuyi.ad.ADSuyiInterstitialAd;
import cn.admobiletop.adsuyi.ad.data.ADSuyiInterstitialAdInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.geekgamer.adb.AdbPortMdns;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.bean.NotificationInfoBean;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamer.service.FloatViewManagerService;
import com.pelriren.geekgamer.utils.AIUtils;
import com.pelriren.geekgamer.viewmodel.HomeViewModel;
import com.pelriren.geekgamer.widget.PopupMenuWindow;
import com.pelriren.geekgamer.widget.webview.WebViewActivity;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;
import com.umeng.analytics.MobclickAgent;

import app.evmelix.floatview.MessageToast;
import lib.app.base.task.AdLoadRunnable;
import lib.app.base.task.DeviceSyncRunnable;
import lib.app.base.task.GameDataLoader;
import lib.app.base.task.HomeLoadDataRunnable;
import com.pelriren.geekgamer.utils.AppListUtil;
import com.pelriren.geekgamer.utils.DeviceInfoHelper;
import core.config.store.IniStore;
import app.common.util.LocaleUtil;
import app.config.data.VariableData;
import lib.core.common.ad.GameAdInfo;
import app.common.log.Logger;

import java.util.Vector;

public class HomeActivity extends BaseActivity {

    private static final String TAG = "HomeActivity";

    /**
     * Message codes for mHandler: this one makes the handler start an AdLoadRunnable thread, while
     * ALERT_TIMEOUT_HANDLER makes it dismiss a dialog that is still open after the timeout.
     */
    private static final int HOME_AD_HANDLER = 1;
    private static final int ALERT_TIMEOUT_HANDLER = 0;
    /**
     * Delay before the open progress dialog is treated as failed: 3 * 6000 = 18000 ms, so 18
     * seconds.
     */
    private static final int ALERT_HANDLE_TIMEOUT = 3 * 6000;
    private static final int RESEND_ROTATION_FLAG_TO_MINITOUCH = 3;

    /**
     * Set to true in onCreate and not cleared anywhere in this class; it is public and static so
     * other code can read it.
     */
    public static boolean HomeActIsStart = false;
    /**
     * True from onResume until onStop, not until onPause, so it stays true while the screen is
     * paused but still visible.
     */
    public static boolean HomeActIsResume = false;


    private PopupMenuWindow mPopWindow;
    private ListView mLv_show_my_game;
    private GeekGamer geekGamer = null;
    /**
     * Last touch event on the game list, stored by the list's touch listener and used to place the
     * long-press popup at the finger; it stays null until the first touch.
     */
    private MotionEvent motionEvent = null;
    /**
     * Row position captured on long-press, read later by the popup menu to choose which game to
     * move to the top or delete.
     */
    private int longclickindex = 0;
    private View rotateseekbar;
    private View mRebond_bluetooth;
    private TextView tv_update;
    private ImageView mIv_acting;
    private TextView mTv_active_txt;
    private TextView mTv_device_mode;
    private TextView mTv_active;
    private View mRl_active;
    private View jump;
    private TextView mTv_device_type;
    private TextView mTv_device_connected;
    private Animation rotateAnimation;
    private View iv_rotate;
    private HomeLoadDataRunnable homeLoadDataRunnable;
    /**
     * Launchable apps gathered in initData and handed to HomeLoadDataRunnable; onActivityResult
     * keeps it free of two entries with the same key.
     */
    private Vector<ResolveInfo> mAPPInfoList;
    private View mDevice_info_style_one;
    private View mDevice_info_style_two;
    private TextView mTv_two_device_connectname;
    private TextView mTv_handle_type;
    private TextView mTv_device_connectname;
    private TextView mTv_play_mode;
    /**
     * Content view for the dialog shown on the Switch_Android broadcast; its bt_switch button
     * starts the mode change.
     */
    private View switch_android_dialog;
    /**
     * The one dialog reused for data reading, mode switching, the Switch_Android prompt and the
     * Bluetooth-settings prompt; callers dismiss it and show it again before swapping its content.
     */
    private AlertDialog mAlertDialog;
    /**
     * Guards against opening AddGameActivity twice from fast repeated taps; onResume sets it back
     * to false.
     */
    private boolean isClickStartAddgame = false;

    /**
     * Makes the HOME_AD_HANDLER message go out at most once per activity instance, on the first
     * firmware-version broadcast that arrives while a device is connected.
     */
    private boolean mIsADHandled = false;
    private ADSuyiInterstitialAd interstitialAd;
    private ADSuyiInterstitialAdInfo interstitialAdInfo;

    public TextView notificationClick;
    public TextView notificationContent;
    public RelativeLayout notificationContainer;
    public TextView notificationTitle;

    /**
     * Created lazily on a worker thread in wirelessAdbPortCheck and then reused, so a second check
     * only calls start again.
     */
    private AdbPortMdns mAdbPortMdns;

    /**
     * Requested together under code 1100 from the mode-switch button; onRequestPermissionsResult
     * handles that code.
     */
    private final String[] LOCATION_PERMISSION_ARR = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };
    public Button mBtnGameAdAction;

    /**
     * Spinner animator for the activating icon; startActivingAnimation replaces it and
     * stopActivingAnimation cancels it.
     */
    private ValueAnimator activingAnimator;

    private final boolean AD_ENABLE = false;

    /**
     * Bound to the main looper so both messages run on the UI thread, whichever thread sent them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @SuppressLint("ShowToast")
        @Override
        public void handleMessage(@NonNull Message msg) {
            Toast toast = null;
            // Once the app is exiting, every message is dropped, so no dialog work or ad loading
            // starts during shutdown.
            if (VariableData.isAppExiting) {
                return;
            }
            switch (msg.what) {
                case ALERT_TIMEOUT_HANDLER: {
                    // The text on the progress dialog tells which operation timed out, because
                    // both operations share the same dialog and timeout code.
                    String alertMsg = tv_update.getText().toString();

                    if (alertMsg == null) {
                        Logger.info(TAG, "alertMsg is null !!! ");
                        return;
                    }

                    // If the dialog was already closed, for example by a firmware-version
                    // broadcast, the operation is taken to have finished and no failure toast is
                    // shown.
                    if (!mAlertDialog.isShowing()) {
                        return;
                    }

                    mAlertDialog.dismiss();

                    // Matches the text set by readBluetoothDataDialog or by the bt_switch handler
                    // to pick the failure message; any other text dismisses the dialog without a
                    // toast.
                    if (alertMsg.equals(getString(R.string.datareading))) {
                        toast = Toast.makeText(
                                getApplicationContext(),
                                R.string.data_read_failed,
                                Toast.LENGTH_SHORT);
                    } else if (alertMsg.equals(getString(R.string.device_mode_switching))) {
                        toast = Toast.makeText(
                                getApplicationContext(),
                                R.string.device_mode_switch_failed,
                                Toast.LENGTH_SHORT);
                    }

                    if (toast != null) {
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                    break;
                }
                case HOME_AD_HANDLER: {
                    // Ad loading runs on a new worker thread so the network work stays off the UI
                    // thread.
                    new Thread(new AdLoadRunnable(HomeActivity.this)).start();
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Receives the device-side actions registered in initData and maps each one to a UI refresh, a
     * dialog or a report; it is unregistered in onDestroy.
     */
    private BroadcastReceiver mHomeActBDReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            if (intent == null) {
                Logger.warn(TAG, "mHomeActBDReceiver: intent == null !!!");
                return;
            }

            action = intent.getAction();
            Logger.info(TAG, "mHomeActBDReceiver: action-> " + action);

            // The firmware-version action serves as the "device ready" signal: it refreshes both
            // status areas, closes any open progress dialog and starts a DeviceSyncRunnable to
            // read the device data.
            if (action.equals("zikway.geekgamer.action.BLE_FirmwareVersion")) {
                bleConnectStateUI();
                DeviceModeUI();
                if (VariableData.isAppExiting) {
                    return;
                }

                mAlertDialog.dismiss();
                //数据读取
                new Thread(new DeviceSyncRunnable(HomeActivity.this)).start();

                // Example: with Bluetooth connected and mIsADHandled false, one ad message is sent
                // and the flag is set, so later firmware broadcasts skip this block.
                if ((VariableData.isBtConnected || VariableData.isUsbConnected) && !mIsADHandled) {
                    mHandler.sendEmptyMessage(HOME_AD_HANDLER);
                    mIsADHandled = true;
                }

            } else if (action.equals("zikway.geekgamer.action.ADB_state_change")) {
                DeviceModeUI();
            } else if (action.equals("zikway.geekgamer.action.BLE_Disconnect")) {
                bleConnectStateUI();
                DeviceModeUI();
            } else if (action.equals("zikway.geekgamer.action.Switch_Android")) {
                // Prompts only while the screen is resumed, using the inherited isResume flag. The
                // content view is set after show because an AlertDialog installs its own layout
                // when first shown, which would replace content set earlier.
                if (isResume) {
                    mAlertDialog.dismiss();
                    mAlertDialog.show();
                    mAlertDialog.setContentView(switch_android_dialog);
                }
            } else if (action.equals("zikway.geekgamer.action.BLE_Data_Reading")) {
                // Shows the reading spinner only if a Bluetooth or USB read is actually flagged as
                // in progress.
                readBluetoothDataDialog();
            } else if (action.equals("zikway.geekgamer.action.BT_REBOND")) {
                if (isResume) {
                    mAlertDialog.dismiss();
                    mAlertDialog.show();
                    mAlertDialog.setContentView(mRebond_bluetooth);
                }
            } else if (action.equals("zikway.geekgamer.action.activeDeviceReport")) {
                // Sends analytics events on a background thread when the model name qualifies.
                activeDeviceReport();
            } else if (action.equals("zikway.geekgamer.action.AIProcess.Status")) {
                DeviceModeUI();
            }
        }
    };

    /**
     * Rebuilds the activation row and the play-mode row from VariableData and the Bluetooth
     * service's isActivating flag. It returns early with no changes while that service is absent.
     * The branch is chosen first by deviceType and then by mainMode and subMode. A USB check at
     * the end can overwrite the mode text.
     */
    private void DeviceModeUI() {
        Logger.info(TAG, "DeviceModeUI: Enter.");

        BlueToothManagerService service = geekGamer.getBlueToothManagerService();
        if (service == null) {
            return;
        }

        Logger.info(TAG, "DeviceModeUI: " + "mWisegaActiving = " + service.isActivating + ", isActived = " + VariableData.isActivated);

        // 激活状态
        if (service.isActivating) {
            // While activating, the icon spins and the other activation texts are left alone; once
            // activating ends, the animator is cancelled and the texts show the activated or
            // not-activated state.
            mTv_active_txt.setText(R.string.activing);
            mIv_acting.setVisibility(View.VISIBLE);
            startActivingAnimation();
        } else {
            stopActivingAnimation();
            if (VariableData.isActivated) {
                mTv_active_txt.setText(R.string.mode_is_active);
                mTv_active.setText(R.string.mode_is_active_to_play);
                mIv_acting.setVisibility(View.GONE);
            } else {
                mIv_acting.setVisibility(View.GONE);
                mTv_active_txt.setText(R.string.mode_is_not_active);
                mTv_active.setText(R.string.open_active);
            }
        }

        // For deviceType 0 the jump arrow follows the Bluetooth state, and mainMode picks direct
        // play, mapping or MT. A subMode of 83 also counts as mapping, and subMode MT also counts
        // as MT.
        if (VariableData.deviceType == 0) {
            if (VariableData.isBtConnected) {
                jump.setVisibility(View.VISIBLE);
            } else {
                jump.setVisibility(View.GONE);
            }
            if (VariableData.mainMode == JavaParserBLEData.DIRECT_PLAY) {
                mTv_play_mode.setText(R.string.direct_play_mode);
                mTv_device_mode.setVisibility(View.VISIBLE);
                mTv_active.setVisibility(View.GONE);
                mRl_active.setVisibility(View.GONE);
                mTv_device_mode.setText(R.string.direct_play_opened);
            } else if (VariableData.mainMode == JavaParserBLEData.MAPPING || VariableData.subMode == 83) {
                mTv_play_mode.setText(R.string.mapping_mode);
                mTv_device_mode.setVisibility(View.GONE);
                mTv_active.setVisibility(View.VISIBLE);
                mRl_active.setVisibility(View.VISIBLE);
            } else if (VariableData.subMode == JavaParserBLEData.MT || VariableData.mainMode == JavaParserBLEData.MT) {
                mTv_play_mode.setText(R.string.bluetooth_mt_mode);
                mTv_device_mode.setVisibility(View.VISIBLE);
                mTv_active.setVisibility(View.GONE);
                mRl_active.setVisibility(View.GONE);
                mTv_device_mode.setText(R.string.direct_play_opened);
            } else {
                // With deviceType 0 and no mode matched, the arrow is hidden and the mode text
                // keeps whatever it showed before.
                jump.setVisibility(View.GONE);
            }
        } else if (VariableData.deviceType == 1 || VariableData.deviceType == 3) {
            jump.setVisibility(View.GONE);
            mTv_play_mode.setText(R.string.mut_contorl_mode);
            mTv_device_mode.setVisibility(View.GONE);
            mTv_active.setVisibility(View.VISIBLE);
            mRl_active.setVisibility(View.VISIBLE);
        } else if (VariableData.deviceType == 2) {
            if (VariableData.isBtConnected) {
                jump.setVisibility(View.VISIBLE);
            } else {
                jump.setVisibility(View.GONE);
            }
            if (VariableData.subMode == JavaParserBLEData.DIRECT_PLAY) {
                mTv_play_mode.setText(R.string.direct_play_mode);
                mRl_active.setVisibility(View.GONE);
                mTv_active.setVisibility(View.GONE);
                mTv_device_mode.setVisibility(View.VISIBLE);
                mTv_device_mode.setText(R.string.direct_play_opened);
            } else if (VariableData.mainMode == JavaParserBLEData.MAPPING || VariableData.subMode == 83) {
                mTv_play_mode.setText(R.string.mapping_mode);
                mTv_device_mode.setVisibility(View.GONE);
                mTv_active.setVisibility(View.VISIBLE);
                mRl_active.setVisibility(View.VISIBLE);
            }
        }

        // This check runs after the per-type branches and overrides them. Example: Bluetooth off,
        // USB on, subMode MT gives the USB-line text with "connected" and hides the activation row
        // and the arrow.
        if (!(VariableData.isBtConnected)
                && VariableData.isUsbConnected
                && VariableData.subMode == JavaParserBLEData.MT) {
            jump.setVisibility(View.GONE);
            mTv_play_mode.setText(R.string.usb_line_mode);
            mTv_device_mode.setVisibility(View.VISIBLE);
            mRl_active.setVisibility(View.GONE);
            mTv_active.setVisibility(View.GONE);
            mTv_device_mode.setText(R.string.usb_connected);
        } else if (!(VariableData.isUsbConnected)
                && TextUtils.equals(mTv_play_mode.getText().toString(), getString(R.string.usb_line_mode))) {
            // Finds a lost USB link by comparing the text set above: if the row still shows the
            // USB-line mode and USB is now off, only the status text changes to disconnected.
            mTv_device_mode.setVisibility(View.VISIBLE);
            mTv_device_mode.setText(R.string.usb_disconnect);
        }
    }

    /**
     * Returns early for models that AIUtils does not mark as reportable, and for debug builds.
     * Otherwise the reporting runs off the UI thread because it reads the ini store and calls the
     * analytics agent.
     */
    private void activeDeviceReport() {
        if (!AIUtils.isReportable(VariableData.modelName)) {
            return;
        }

        if (VariableData.isDebugBuild) {
            Logger.info(TAG, "activeDeviceReport: Geekgamer is debug, no need to report.");
            return;
        }

        new Thread() {
            @Override
            public void run() {
                boolean isNew;
                // NewUserFlag defaults to true, so the first report on a fresh install also sends
                // the NewUser event, then stores false so later reports send only the Active
                // event.
                final IniStore ini = IniStore.getInstance("ini", GeekGamer.appContext);

                isNew = ini.getBoolean("NewUserFlag", true);
                Logger.info(TAG, "activeDeviceReport: Enter.");

                // Event ids are built from the model name. Example: model "X1" gives "Active_X1"
                // and, on first use, "NewUser_X1".
                String reportStr = "Active_" + VariableData.modelName;
                Logger.info(TAG, "activeDeviceReport: eventId-> " + reportStr);
                MobclickAgent.onEvent(HomeActivity.this, reportStr);

                Logger.info(TAG, "activeDeviceReport: isNew = " + isNew);
                if (isNew) {
                    reportStr = "NewUser_" + VariableData.modelName;
                    MobclickAgent.onEvent(HomeActivity.this, reportStr);
                    // 设置为已使用
                    ini.putBoolean("NewUserFlag", false);
                }
            }
        }.start();
    }

    /**
     * Fills the device-info card from VariableData and tells the float-view service whether a
     * device is connected. Two layouts exist: style two for deviceType 3 with devAttr 32, which
     * also shows the handle side, and style one for all other cases.
     */
    private void bleConnectStateUI() {
        Logger.info(TAG, "bleConnectStateUI: DEVICE_TYPE = " + VariableData.deviceType
                + ", DEV_ATT = " + VariableData.devAttr);

        // Style two appends the device name to the connect label and shows the left or right
        // handle text for handleType 1 or 2; other handleType values leave the previous text.
        if (VariableData.deviceType == 3
                && VariableData.devAttr == 32) {
            mDevice_info_style_one.setVisibility(View.GONE);
            mDevice_info_style_two.setVisibility(View.VISIBLE);
            mTv_two_device_connectname.setText(R.string.str_device_connect);
            mTv_two_device_connectname.append(VariableData.deviceName);

            if (VariableData.handleType == 1) {
                mTv_handle_type.setText(R.string.left_handle);
            } else if (VariableData.handleType == 2) {
                mTv_handle_type.setText(R.string.right_handle);
            }

            if (geekGamer.getFloatViewService() != null) {
                geekGamer.getFloatViewService().setConnectState(true);
            }
            mTv_device_connected.setText(getString(R.string.device_connect));
        } else {
            mDevice_info_style_one.setVisibility(View.VISIBLE);
            mDevice_info_style_two.setVisibility(View.GONE);
            mTv_device_connectname.setText(R.string.str_device_connect);
            // Nothing connected and no CJ007 model: the dialog is closed, the float view is told
            // it is disconnected and the status reads disconnected. A CJ007 model skips this
            // branch even when nothing is connected.
            if (!VariableData.isBtConnected
                    && !VariableData.isUsbConnected
                    && !VariableData.modelName.contains("CJ007")) {
                mAlertDialog.dismiss();

                FloatViewManagerService service = geekGamer.getFloatViewService();
                if (service != null) {
                    service.setConnectState(false);
                } else {
                    Logger.warn(TAG, "bleConnectStateUI: Fload Service handler is null !!!");
                }

                mTv_device_connected.setText(getString(R.string.device_disconnect));
            } else {
                String sDeviceType = "";
                // A CJ007 model does not push a connected state to the float view from this
                // branch.
                if (!VariableData.modelName.contains("CJ007") && geekGamer.getFloatViewService() != null) {
                    geekGamer.getFloatViewService().setConnectState(true);
                }

                String usbDevice = getString(R.string.usb_device);

                if (VariableData.isUsbConnected) {
                    sDeviceType = usbDevice;
                }
                // Example: USB only, not CJ007, mainMode MT gives the label "connect" + the USB
                // device string, and the type text stays the USB device string set just above.
                if (!(VariableData.isBtConnected)
                        && !VariableData.modelName.contains("CJ007")
                        && VariableData.mainMode == JavaParserBLEData.MT) {
                    mTv_device_connectname.append(usbDevice);
                } else {
                    if (VariableData.isBtConnected) {
                        mTv_device_connectname.append(VariableData.deviceName);
                    } else {
                        mTv_device_connectname.append(VariableData.usbDeviceName);
                    }
                    // When the name comes from Bluetooth or the USB device name, the type text is
                    // taken from deviceType. Values outside 0–3 and 16 keep the earlier value: the
                    // USB string if USB is connected, otherwise empty.
                    switch (VariableData.deviceType) {
                        case 0:
                            sDeviceType = getString(R.string.km_device);
                            break;
                        case 1:
                        case 2:
                        case 3:
                            sDeviceType = getString(R.string.hand_device);
                            break;
                        case 16:
                            sDeviceType = getString(R.string.host_device);
                            break;
                    }
                }
                mTv_device_connected.setText(getString(R.string.device_connect));
                mTv_device_type.setText(sDeviceType);
            }
        }
    }

    /**
     * Sets up the screen in a fixed order. initView must run first because initTitle, initData and
     * initEvent use the views it finds. bleConnectStateUI and DeviceModeUI then draw the current
     * device state before any broadcast arrives. Last, the ViewModel is asked for notification
     * data, and its LiveData drives the notification bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final View mainLayout;

        super.onCreate(savedInstanceState);

        Logger.info(TAG, "onCreate.");
        geekGamer = GeekGamer.getInstance();

        HomeActIsStart = true;

        mainLayout = View.inflate(this, R.layout.activity_home,
                null);
        setContentView(mainLayout);

        initView();
        initTitle();
        initData();
        initEvent();

        bleConnectStateUI();
        DeviceModeUI();

        HomeViewModel homeViewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        homeViewModel.setLifecycleOwner(this);
        homeViewModel.getNotificationInfo();
        // 监听主页面 数据源livedata
        homeViewModel.getHomeLiveData().observe(this, state -> {
            String country = LocaleUtil.getCountry();
            String language = LocaleUtil.getLanguage();

            // The lower-cased manufacturer picks which of the state's five entries is used: four
            // named manufacturers, and getOther for any other name.
            switch (Build.MANUFACTURER.toLowerCase()) {
                case "huawei":
                    if (state.getHuawei().isShow()) {
                        // Only the CN country with zh language uses the base fields; every other
                        // locale uses the _en title, content and URL. An entry whose isShow is
                        // false hides the bar.
                        if (TextUtils.equals(country, "CN") && TextUtils.equals(language, "zh")) {
                            notificationContainer.setVisibility(View.VISIBLE);
                            notificationTitle.setText(state.getHuawei().getTitle());
                            notificationContent.setText(state.getHuawei().getContent());
                            notificationClick.setOnClickListener(v -> WebViewActivity.loadUrl(this, state.getHuawei().getUrl(), state.getHuawei().getTitle()));
                        } else {
                            notificationContainer.setVisibility(View.VISIBLE);
                            notificationTitle.setText(state.getHuawei().getTitle_en());
                            notificationContent.setText(state.getHuawei().getContent_en());
                            notificationClick.setOnClickListener(v -> WebViewActivity.loadUrl(this, state.getHuawei().getUrl_en(), state.getHuawei().getTitle_en()));
                        }
                    } else {
                        notificationContainer.setVisibility(View.GONE);
                    }
                    break;
                case "xiaomi":
                    if (state.getXiaomi().isShow()) {
                        if (TextUtils.equals(country, "CN") && TextUtils.equals(language, "zh")) {
                            notificationContainer.setVisibility(View.VISIBLE);
                            notificationTitle.setText(state.getXiaomi().getTitle());
                            notificationContent.setText(state.getXiaomi().getContent());
                            notificationClick.setOnClickListener(v -> WebViewActivity.loadUrl(this, state.getXiaomi().getUrl(), state.getXiaomi().getTitle()));
                        } else {
                            notificationContainer.setVisibility(View.VISIBLE);
                            notificationTitle.setText(state.getXiaomi().getTitle_en());
                            notificationContent.setText(state.getXiaomi().getContent_en());
                            notificationClick.setOnClickListener(v -> WebViewActivity.loadUrl(this, state.getXiaomi().getUrl_en(), state.getXiaomi().getTitle_en()));
                        }
                    } else {
                        notificationContainer.setVisibility(View.GONE);
                    }
                    break;
                case "oppo":
                    if (state.getOppo().isShow()) {
                        if (TextUtils.equals(country, "CN") && TextUtils.equals(language, "zh")) {
                            notificationContainer.setVisibility(View.VISIBLE);
                            notificationTitle.setText(state.getOppo().getTitle());
                            notificationContent.setText(state.getOppo().getContent());
                            notificationClick.setOnClickListener(v -> WebViewActivity.loadUrl(this, state.getOppo().getUrl(), state.getOppo().getTitle()));
                        } else {
                            notificationContainer.setVisibility(View.VISIBLE);
                            notificationTitle.setText(state.getOppo().getTitle_en());
                            notificationContent.setText(state.getOppo().getContent_en());
                            notificationClick.setOnClickListener(v -> WebViewActivity.loadUrl(this, state.getOppo().getUrl_en(), state.getOppo().getTitle_en()));
                        }
                    } else {
                        notificationContainer.setVisibility(View.GONE);
                    }
                    break;
                case "vivo":
                    if (state.getVivo().isShow()) {
                        if (TextUtils.equals(country, "CN") && TextUtils.equals(language, "zh")) {
                            notificationContainer.setVisibility(View.VISIBLE);
                            notificationTitle.setText(state.getVivo().getTitle());
                            notificationContent.setText(state.getVivo().getContent());
                            notificationClick.setOnClickListener(v -> WebViewActivity.loadUrl(this, state.getVivo().getUrl(), state.getVivo().getTitle()));
                        } else {
                            notificationContainer.setVisibility(View.VISIBLE);
                            notificationTitle.setText(state.getVivo().getTitle_en());
                            notificationContent.setText(state.getVivo().getContent_en());
                            notificationClick.setOnClickListener(v -> WebViewActivity.loadUrl(this, state.getVivo().getUrl_en(), state.getVivo().getTitle_en()));
                        }
                    } else {
                        notificationContainer.setVisibility(View.GONE);
                    }
                    break;
                default:
                    if (state.getOther().isShow()) {
                        if (TextUtils.equals(country, "CN") && TextUtils.equals(language, "zh")) {
                            notificationContainer.setVisibility(View.VISIBLE);
                            notificationTitle.setText(state.getOther().getTitle());
                            notificationContent.setText(state.getOther().getContent());
                            notificationClick.setOnClickListener(v -> WebViewActivity.loadUrl(this, state.getOther().getUrl(), state.getOther().getTitle()));
                        } else {
                            notificationContainer.setVisibility(View.VISIBLE);
                            notificationTitle.setText(state.getOther().getTitle_en());
                            notificationContent.setText(state.getOther().getContent_en());
                            notificationClick.setOnClickListener(v -> WebViewActivity.loadUrl(this, state.getOther().getUrl_en(), state.getOther().getTitle_en()));

                        }
                    } else {
                        notificationContainer.setVisibility(View.GONE);
                    }
                    break;
            }
        });

        initAd();
    }

    private void initAd() {
        Logger.info(TAG, "initAd.");
    }

    /**
     * Loads the installed launchable apps and starts HomeLoadDataRunnable on a worker thread to
     * build the game list. It registers the broadcast receiver for the eight device actions. It
     * starts the ad SDK and, on newer Android, begins discovery of the wireless ADB port.
     */
    private void initData() {
        mAPPInfoList = AppListUtil.getLaunchableApps(getApplicationContext(), true);

        VariableData.deviceInfo = DeviceInfoHelper.getInfo(geekGamer);
        homeLoadDataRunnable = new HomeLoadDataRunnable(this, mAPPInfoList);
        new Thread(homeLoadDataRunnable).start();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("zikway.geekgamer.action.BLE_FirmwareVersion");
        intentFilter.addAction("zikway.geekgamer.action.BLE_Disconnect");
        intentFilter.addAction("zikway.geekgamer.action.ADB_state_change");
        intentFilter.addAction("zikway.geekgamer.action.Switch_Android");
        intentFilter.addAction("zikway.geekgamer.action.BLE_Data_Reading");
        intentFilter.addAction("zikway.geekgamer.action.BT_REBOND");
        intentFilter.addAction("zikway.geekgamer.action.activeDeviceReport");
        intentFilter.addAction("zikway.geekgamer.action.AIProcess.Status");
        registerReceiver(mHomeActBDReceiver, intentFilter);

        // The ad SDK is not started when the package name is the overseas Google build.
        if (!getPackageName().equals("com.pelriren.geekgamer.google.overseas")) {
            geekGamer.adSdk.init(this);
        }

        // 获取无线 adb 端口设置
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // A port saved by mPortListener in an earlier run is restored first, so activatePort
            // is usable before mDNS answers; 0 means nothing was saved and leaves activatePort
            // unchanged.
            int wAdbPort = IniStore.getInstance("ini", GeekGamer.appContext).getInt("ActivatePort", 0);
            if (wAdbPort > 0) {
                VariableData.activatePort = wAdbPort;
            }
            // Discovery runs even when a saved port exists, so a changed port overwrites the saved
            // one.
            wirelessAdbPortCheck();
        }

        Logger.info(TAG, "initData: port-> " + VariableData.activatePort);
    }

    /**
     * Wires the screen's listeners and sets the initial visibility of the jump arrow. The menu and
     * dialog buttons found here belong to views inflated in initView, so this must run after it.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initEvent() {
        mLv_show_my_game.setDescendantFocusability(
                ListView.FOCUS_BLOCK_DESCENDANTS);
        mLv_show_my_game.setOnItemClickListener((parent, view, position,
                                                 id) -> {

            // The last row of the list opens AddGameActivity with request code 1000; its result
            // comes back in onActivityResult.
            if (position == (mLv_show_my_game.getCount() - 1)
                    && !isClickStartAddgame) {
                isClickStartAddgame = true;
                startActivityForResult(new Intent(
                                HomeActivity.this,
                                AddGameActivity.class),
                        1000);
            }
        });

        // The button in the Bluetooth-settings prompt closes the dialog and opens system Bluetooth
        // settings; a missing settings screen is caught and only printed.
        mRebond_bluetooth.findViewById(R.id.click_connect_bluetooth).setOnClickListener(v -> {
            mAlertDialog.dismiss();
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                anf.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        mLv_show_my_game
                .setOnItemLongClickListener((parent, view, position,
                                             id) -> {

                    // The last row (the add entry) gets no popup, and neither does a long-press
                    // before any touch was recorded. Returning false does not consume the event.
                    if (position == (mLv_show_my_game.getCount() - 1)) {
                        return false;
                    }
                    if (motionEvent == null)
                        return false;
                    longclickindex = position;
                    int popWidth = mPopWindow.getWidth();
                    int popHeight = mPopWindow.getHeight();
                    // Centers the popup on the finger and puts it above it. Example: touch at
                    // (500, 800) with a popup of 400 × 120 gives position (300, 680).
                    mPopWindow.showAtLocation(view, Gravity.NO_GRAVITY, (int) motionEvent.getX() - popWidth / 2, (int) motionEvent.getY() - popHeight);

                    return false;
                });

        // Only records the event for the long-press handler; returning false lets the list handle
        // the touch as usual.
        mLv_show_my_game.setOnTouchListener((v, event) -> {
            motionEvent = event;
            return false;
        });

        mPopWindow.setOnMenuClickListener(v -> {
            int viewId = v.getId();
            if (viewId == R.id.tv_toTop) {
                // Row 0 is already first, so it only shows the Toped message and closes the menu.
                if (longclickindex <= 0) {
                    MessageToast.makeText(HomeActivity.this,
                                    R.string.Toped,
                                    Toast.LENGTH_SHORT)
                            .show();
                    mPopWindow.dismiss();
                    return;
                }
                homeLoadDataRunnable.moveToTop(longclickindex);
            } else if (viewId == R.id.tv_delete) {
                // After deleting, the promo card is refreshed because its visibility depends on
                // how many rows are left.
                homeLoadDataRunnable.delete(longclickindex);
                refreshGameAdView((BaseAdapter)mLv_show_my_game.getAdapter());
            }
            mPopWindow.dismiss();
        });
        findViewById(R.id.ll_device_connectstate).setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException anf) {
                anf.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Starting visibility of the arrow before any device data exists; DeviceModeUI sets it
        // again later.
        if (VariableData.deviceType == 1 || VariableData.deviceType == 3) {
            jump.setVisibility(View.GONE);
        } else {
            jump.setVisibility(View.VISIBLE);
        }

        // Taps are ignored while activation is running or once the device is activated. Otherwise
        // the needed permissions are checked and the activation guide opens.
        mRl_active.setOnClickListener(v -> {
            if (geekGamer.getBlueToothManagerService() != null
                    && geekGamer.getBlueToothManagerService().isActivating)
                return;

            if (!VariableData.isActivated) {
                // From API 23 the overlay permission is required as well as accessibility and
                // usage access; below 23 only the latter two are checked. Any missing one leads to
                // a request instead of the guide.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(HomeActivity.this)
                            || !AIUtils.hasAccessibilityService(HomeActivity.this)
                            || !AIUtils.hasUsageAccess(HomeActivity.this)) {
                        AIUtils.requestPermission(HomeActivity.this, HomeActivity.this,
                                AIUtils.PERMISSION_ACTIVATION);
                        return;
                    }
                } else {
                    if (!AIUtils.hasAccessibilityService(HomeActivity.this) || !AIUtils.hasUsageAccess(HomeActivity.this)) {
                        AIUtils.requestPermission(HomeActivity.this, HomeActivity.this, AIUtils.PERMISSION_ACTIVATION);
                        return;
                    }
                }
                startActivity(new Intent(HomeActivity.this, ActivatorGuildActivity.class));
            }
        });

        // Starts a device mode change from the Switch_Android dialog. From API 23 it first
        // requires a stored record that location permission was granted.
        switch_android_dialog.findViewById(R.id.bt_switch).setOnClickListener(v -> {
            byte device_mode;
            IniStore store = IniStore.getInstance("ini",
                    GeekGamer.appContext);

            // The stored locationPermissionTag flag, not a live permission check, decides whether
            // to ask again; it is set only when all requested permissions are granted under code
            // 1100.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    && (!store.getBoolean("locationPermissionTag", false))) {
                requestPermissions(LOCATION_PERMISSION_ARR, 1100);
                return;
            }

            // The dialog switches to the spinner with "switching" text and gets an 18-second
            // timeout. Clearing earlier timeout messages first leaves only one pending.
            mAlertDialog.dismiss();
            mAlertDialog.show();
            mAlertDialog.setContentView(rotateseekbar);
            tv_update.setText(R.string.device_mode_switching);
            iv_rotate.clearAnimation();
            iv_rotate.startAnimation(rotateAnimation);
            mHandler.removeMessages(ALERT_TIMEOUT_HANDLER);
            mHandler.sendEmptyMessageDelayed(ALERT_TIMEOUT_HANDLER,
                    ALERT_HANDLE_TIMEOUT);
            // Target mode: deviceType 1 or 3 asks for MAPPING, or 83 when USB is connected; every
            // other type asks for DIRECT_PLAY.
            if (VariableData.deviceType == 1 || VariableData.deviceType == 3) {
                device_mode = JavaParserBLEData.MAPPING;
                if (VariableData.isUsbConnected) {
                    device_mode = 83;
                }
            } else {
                device_mode = JavaParserBLEData.DIRECT_PLAY;
            }

            // Without the Bluetooth service no command is sent, but the spinner and timeout are
            // already set, so the timeout handler later shows the switch-failed toast.
            if (geekGamer.getBlueToothManagerService() != null) {
                geekGamer.getBlueToothManagerService().setMode(device_mode, VariableData.modelName);
            }

        });

        // With no device connected it shows a toast. It opens mode selection only for a Bluetooth
        // link with deviceType 0 or 2; other cases do nothing.
        findViewById(R.id.ll_play_mode).setOnClickListener(v -> {
            if (!VariableData.isUsbConnected && (!VariableData.isBtConnected)) {
                Toast.makeText(HomeActivity.this, R.string.please_connect_device,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Logger.info(TAG, "To jump mode select activity.");
            if (VariableData.isBtConnected && (VariableData.deviceType == 0 || VariableData.deviceType == 2)) {
                startActivity(new Intent(HomeActivity.this, SelectModeActivity.class));
            }
        });

        mTv_handle_type.setOnClickListener(v -> startActivity(new Intent(HomeActivity.this, SelectHandleActivity.class)));

        // The promo card's button asks for feature permission with code 0.
        mBtnGameAdAction.setOnClickListener(v -> AIUtils.requestFeaturePermission(this, this, 0));
    }

    /**
     * Picks the title string from the package name: debug, global and internal-measurement builds
     * have their own names, and any other package uses app_name.
     */
    private void initTitle() {
        TextView mTitle = findViewById(R.id.tv_app_name);
        mTitle.setText(getPackageName().equals("com.pelriren.geekgamer.debug") ? R.string.app_name_debug
                : (getPackageName().equals("com.pelriren.geekgamer.global") ? R.string.app_name_global
                : (getPackageName().equals("com.pelriren.geekgamer.internal_measurement") ? R.string.app_name_trial : R.string.app_name)));
    }

    /**
     * Inflates the detached views reused as dialog content, finds the main layout's views and
     * builds the popup menu and the shared dialog.
     */
    private void initView() {
        rotateseekbar = View.inflate(HomeActivity.this,
                R.layout.datareading_rotateseekbar, null);
        mRebond_bluetooth = View.inflate(HomeActivity.this,
                R.layout.rebond_bluetooth, null);
        iv_rotate = rotateseekbar
                .findViewById(R.id.iv_rotate);
        tv_update = rotateseekbar.findViewById(R.id.tv_update);
        rotateAnimation = AnimationUtils.loadAnimation(HomeActivity.this,
                R.anim.anim_circle_rotate);
        mDevice_info_style_one = findViewById(R.id.device_info_style_one);
        mDevice_info_style_two = findViewById(R.id.device_info_style_two);
        mTv_two_device_connectname = (TextView) findViewById(R.id.tv_two_device_connectname);
        mTv_handle_type = (TextView) findViewById(R.id.tv_handle_type);
        jump = findViewById(R.id.iv_play_mode_jump);
        mTv_device_connectname = (TextView) findViewById(R.id.tv_device_connectname);
        mTv_play_mode = (TextView) findViewById(R.id.tv_play_mode);
        mTv_device_mode = (TextView) findViewById(R.id.tv_device_mode);
        mTv_active = (TextView) findViewById(R.id.tv_active);
        mRl_active = findViewById(R.id.rl_active);
        mIv_acting = (ImageView) findViewById(R.id.iv_acting);
        mTv_active_txt = (TextView) findViewById(R.id.tv_active_txt);
        mTv_device_type = (TextView) findViewById(R.id.tv_device_type);
        mTv_device_connected = (TextView) findViewById(R.id.tv_device_connected);
        View view = View.inflate(HomeActivity.this,
                R.layout.pop_top_delete_view, null);
        int[] pop = new int[]{R.id.tv_toTop, R.id.tv_delete};
        // The popup offers two entries, move to top and delete, whose view ids the menu listener
        // in initEvent checks.
        mPopWindow = new PopupMenuWindow(view, pop, 400,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mLv_show_my_game = (ListView) findViewById(R.id.lv_show_my_game);

        switch_android_dialog = View.inflate(this, R.layout.dialog_switch_android, null);
        // The dialog dims the screen behind it at 0.2 and cannot be cancelled by the user, so only
        // code closes it: the timeout, a broadcast or a button.
        mAlertDialog = new AlertDialog.Builder(this, R.style.MyDialog).create();
        WindowManager.LayoutParams attributes = mAlertDialog.getWindow().getAttributes();
        attributes.dimAmount = 0.2f;
        mAlertDialog.getWindow().setAttributes(attributes);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mAlertDialog.setCancelable(false);

        // 通知栏
        notificationContainer = findViewById(R.id.main_notification_bar);
        notificationTitle = findViewById(R.id.main_notification_bar_title);
        notificationContent = findViewById(R.id.main_notification_bar_content);
        notificationClick = findViewById(R.id.main_notification_bar_click);

        mBtnGameAdAction = findViewById(R.id.bt_game_act_ad_tips);
    }

    /**
     * Opens settings; any launch failure is caught and printed instead of crashing.
     */
    public void onClickSetting(View v) {
        try {
            startActivity(new Intent(HomeActivity.this,
                    SettingActivity.class));
        } catch (ActivityNotFoundException anf) {
            anf.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the reading spinner with an 18-second timeout when either read flag is set. It does
     * nothing while the app is exiting or when no read is running.
     */
    private void readBluetoothDataDialog() {
        if (VariableData.isAppExiting) {
            return;
        }
        Logger.info(TAG, "readBluetoothDataDialog." + " BLEDataReading = "
                + VariableData.isBleDataReading + ", USBDataReading = "
                + VariableData.isUsbDataReading);

        // The flags are read under the VariableData class lock, the same lock onResume holds while
        // clearing lastInfo.
        synchronized (VariableData.class) {
            if (VariableData.isBleDataReading
                    || VariableData.isUsbDataReading) {

                mAlertDialog.dismiss();
                mAlertDialog.show();
                mAlertDialog.setContentView(rotateseekbar);
                tv_update.setText(R.string.datareading);
                iv_rotate.clearAnimation();
                iv_rotate.startAnimation(rotateAnimation);
                mHandler.removeMessages(ALERT_TIMEOUT_HANDLER);
                mHandler.sendEmptyMessageDelayed(ALERT_TIMEOUT_HANDLER,
                        ALERT_HANDLE_TIMEOUT);
            }
        }
    }

    /**
     * Shows a long toast for the given string resource; it posts to the UI thread, so any thread
     * can call it.
     */
    @Override
    public void exception(final int info) {
        runOnUiThread(() -> MessageToast.makeText(HomeActivity.this, info, Toast.LENGTH_LONG)
                .show());

    }

    /**
     * Returns the assets from the activity's current Resources rather than the base context's.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void showAd() {
    }

    private void loadAd() {
    }

    /**
     * Handles games picked in AddGameActivity. Any entry with the same key is removed first so
     * adding it again makes no duplicate. The runnable's own list is then updated through add.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == GameDataLoader.RESULT_GAME_PICKED) {
            ResolveInfo ri = data.getParcelableExtra("ResolveInfo");
            mAPPInfoList.removeIf(a -> HomeLoadDataRunnable.keyOf(a).equals(HomeLoadDataRunnable.keyOf(ri)));
            mAPPInfoList.add(ri);
            homeLoadDataRunnable.add(ri);
        }
    }

    /**
     * Safe to call before any animation has started; the animator field stays set after cancel.
     */
    private void stopActivingAnimation() {
        if (activingAnimator == null)
            return;
        activingAnimator.cancel();
    }

    /**
     * Cancels any earlier animator first so only one spinner updates the icon. The values run 0 to
     * 360 in 60-degree steps, one full turn per 500 ms cycle, repeated until cancelled.
     */
    private void startActivingAnimation() {
        stopActivingAnimation();
        //创建一个ValueAnimator对象并设置初始值和结束值
        activingAnimator = ValueAnimator.ofFloat(0f, 60f, 120f, 180f, 240f, 300f, 360f);
        activingAnimator.setDuration(500);
        //设置重复次数
        activingAnimator.setRepeatCount(ValueAnimator.INFINITE); // 重复无限次
        //添加一个更新监听器，用于获取当前的旋转角度并应用到图片对象上
        activingAnimator.addUpdateListener(animation -> {
            //获取当前的旋转角度
            float angle = (float) animation.getAnimatedValue();
            //设置 rotation 属性
            mIv_acting.setRotation(angle);
        });
        //启动动画
        activingAnimator.start();
    }

    /**
     * Called from the list-loading worker; the adapter is set on the UI thread, and the promo card
     * is then sized to the new row count.
     */
    @Override
    public void setListViewAdapter(final BaseAdapter adapter) {
        runOnUiThread(() -> {
            mLv_show_my_game.setAdapter(adapter);
            refreshGameAdView(adapter);
        });

    }

    /**
     * Posts the refresh to the UI thread, since ListView adapters must notify there, then
     * re-checks the promo card.
     */
    @Override
    public void notifyDataSetChanged(final BaseAdapter adapter) {
        runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
            refreshGameAdView(adapter);
        });
    }

    /**
     * Shows or hides the promoted game card and fills it. There is no change when no ad info
     * exists or its id is 0. The card is visible only when the list has more than one row, that
     * is, more than the trailing add row. Text is Chinese for a zh language, English otherwise,
     * and the icon loads through Glide at 138 px with no disk cache.
     */
    private void refreshGameAdView(BaseAdapter adapter) {
        Logger.info(TAG, "refreshGameAdView.");
        GameAdInfo gameAdInfo = VariableData.gameAdInfo;

        if (gameAdInfo == null || gameAdInfo.id == 0) {
            return;
        }

        if (adapter != null && adapter.getCount() > 1) {
            Logger.info(TAG, "refreshGameAdView: count = " + adapter.getCount());

            findViewById(R.id.rl_home_act_ad).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_home_act_ad).setVisibility(View.GONE);
        }

        ImageView iv = (ImageView) findViewById(R.id.iv_home_act_ad_icon);
        TextView tvName = (TextView) findViewById(R.id.tv_home_act_ad_game_name);
        TextView tvTips = (TextView) findViewById(R.id.tv_home_act_ad_game_tips);

        // 区分中英文
        if ("zh".equals(LocaleUtil.getLanguage())) {
            mBtnGameAdAction.setText(gameAdInfo.action);
            tvName.setText(gameAdInfo.name);
            tvTips.setText(gameAdInfo.tips);
        } else {
            mBtnGameAdAction.setText(gameAdInfo.actionEn);
            tvName.setText(gameAdInfo.nameEn);
            tvTips.setText(gameAdInfo.tipsEn);
        }

        // 加载图标
        Glide.with(this)
                .load(gameAdInfo.iconUrl)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .override(138)
                .into(iv);
    }

    /**
     * Refreshes state that may have changed while away. It resets the add-game guard, clears
     * lastInfo under the VariableData lock, shows the reading spinner again if a read is running,
     * and redraws activation, handle side and the promo card.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Logger.info(TAG, "onResume.");
        HomeActivity.HomeActIsResume = true;

        String country = LocaleUtil.getCountry();
        String language = LocaleUtil.getLanguage();
        // The prompt image uses the same CN plus zh rule as the notification bar; all other
        // locales get the English image.
        if (TextUtils.equals(country, "CN") && TextUtils.equals(language, "zh")) {
            ((ImageView) mRebond_bluetooth.findViewById(R.id.iv)).setImageResource(R.mipmap.android_bluetooth_zh);
        } else {
            ((ImageView) mRebond_bluetooth.findViewById(R.id.iv)).setImageResource(R.mipmap.android_bluetooth_en);
        }

        isClickStartAddgame = false;
        synchronized (VariableData.class) {
            VariableData.lastInfo = "";
        }

        readBluetoothDataDialog();

        BlueToothManagerService service;
        service = geekGamer.getBlueToothManagerService();
        // Repeats the activation-icon logic of DeviceModeUI but changes only the icon and its
        // text, not the other activation views.
        if (service != null && service.isActivating) {
            mTv_active_txt.setText(R.string.activing);
            mIv_acting.setVisibility(View.VISIBLE);
            startActivingAnimation();
        } else {
            mIv_acting.setVisibility(View.GONE);
            stopActivingAnimation();
            if (VariableData.isActivated) {
                mTv_active_txt.setText(R.string.mode_is_active);
            } else {
                mTv_active_txt.setText(R.string.mode_is_not_active);
            }
        }
        // Handle side is refreshed only for the deviceType 3 and devAttr 32 layout; handleType
        // values other than 1 or 2 keep the old text.
        if ((VariableData.deviceType == 3)
                && (VariableData.devAttr == 32)) {
            if (VariableData.handleType == 1) {
                mTv_handle_type.setText(R.string.left_handle);
            } else if (VariableData.handleType == 2) {
                mTv_handle_type.setText(R.string.right_handle);
            }
        }

        MobclickAgent.onResume(this);
        loadAd();
        refreshGameAdView((BaseAdapter)mLv_show_my_game.getAdapter());
    }

    /**
     * Releases the service's BLE manager each time the screen pauses, when both the service and
     * the manager exist.
     */
    @Override
    protected void onPause() {
        super.onPause();

        Logger.info(TAG, "onPause");
        BlueToothManagerService service;
        service = geekGamer.getBlueToothManagerService();
        if (service != null && service.getBleManager() != null) {
            service.getBleManager().release();
        }

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        Logger.info(TAG, "onStop");

        // Cleared here rather than in onPause, so the flag covers the whole visible period.
        HomeActivity.HomeActIsResume = false;
    }

    /**
     * Unregisters the receiver registered in initData, then ends the whole process, so destroying
     * this screen ends the app.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");
        unregisterReceiver(mHomeActBDReceiver);
        System.exit(0);
    }

    @Override
    public void LoadDataFinish() {
    }

    /**
     * Handles code 1100 from the mode-switch button. Full grant is recorded in the ini store so
     * the button stops asking; any denial shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean granted;

        Logger.info(TAG, "onRequestPermissionsResult: requestCode = " + requestCode
                + ", length = " + grantResults.length);

        if (requestCode == 1100) {
            granted = true;

            // Stops at the first denied entry; an empty results array leaves granted true.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (granted) {
                IniStore store = IniStore.getInstance(this);
                store.putBoolean("locationPermissionTag", true);
            } else {
                // The toast is posted to the main looper's queue rather than shown inline.
                new Handler(Looper.getMainLooper()).post(() -> {
                    Toast.makeText(this, R.string.location_deny_tips, Toast.LENGTH_LONG).show();
                });
            }
        }
    }

    /**
     * 无线 adb 端口检测
     */
    private void wirelessAdbPortCheck() {
        // Runs only above Android Q (API 30 and later). mDNS discovery of the wireless-debugging
        // connect service starts on a new thread so it does not block the UI thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            Logger.info(TAG, "wirelessAdbPortCheck: Now to request ADB connect port.");

            new Thread(()->{
                // First call creates the discovery object with mPortListener; later calls reuse it
                // and only start it again.
                if (mAdbPortMdns == null) {
                    mAdbPortMdns = new AdbPortMdns(this,
                            "_adb-tls-connect._tcp",
                            mPortListener);
                }
                mAdbPortMdns.start();
            }).start();
        }
    }

    /**
     * Receives ports found by mDNS. A positive connect port becomes the live activatePort and is
     * saved under ActivatePort, which initData reads back on the next launch; zero or negative
     * values are ignored.
     */
    public AdbPortMdns.PortListener mPortListener = (port, connectPort) -> {
        Logger.info(TAG, "mPortListener: MDNS Adb connect port " + connectPort);
        if (connectPort > 0) {
            VariableData.activatePort = connectPort;
            IniStore.getInstance("ini", GeekGamer.appContext)
                    .putInt("ActivatePort", connectPort);
        }
    };
}
