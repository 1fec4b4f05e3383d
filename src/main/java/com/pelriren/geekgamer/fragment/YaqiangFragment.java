/*
 * Builds and drives a recoil-control settings page: a RelativeLayout that inflates its own layout
 * inside a host Service and exchanges values with a ConfigEntry and the shared VariableData
 * entries. setConfig hands over an entry, and syncFromDevice copies it into seekbars, flag icons
 * and key rows; saveConfig writes the UI state back, while init and reset restore defaults. Five
 * modes, indexed 0 to 4 in currentState, decide which gunData.M constant is saved and which flag
 * set and timer are live. A broadcast receiver fills in whichever stance row is waiting for a key,
 * and device type plus pressure version choose between one old-style strength set and per-stance
 * new-style sets.
 */
package com.pelriren.geekgamer.fragment;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.widget.CustomSeekbar;
import com.pelriren.geekgamer.widget.MySeekbar;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import app.evmelix.floatview.FloatKeyboardManager;
import app.evmelix.floatview.IconMapFactory;
import app.evmelix.floatview.MessageToast;
import app.config.data.ConfigEntry;
import app.config.data.VariableData;
import app.common.log.Logger;

import java.util.HashMap;

/**
 * 压枪功能Fragment
 * <p>
 * 提供以下功能模式：
 * 1. 主武器：主武器压枪设置
 * 2. 副武器：副武器压枪设置
 * 3. 开镜键：开镜键压枪设置
 * 4. 换子弹：换子弹模式设置
 * 5. 开火键：开火键压枪设置
 * <p>
 * 根据压枪版本显示旧版或新版（站/蹲/趴三档位）压枪设置
 */
public class YaqiangFragment extends RelativeLayout implements GunPageCallback {

    // ==================== 上下文和布局 ====================
    private Service hostService;              // 宿主Service，用于获取资源
    private BroadcastReceiver keyReceiver;     // 按键广播接收器, registered while the page is in a window
    private View rootView;                     // 根视图
    /**
     * Makes the inflated root fill this layout; initViews applies it once before addView.
     */
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    // ==================== 图标映射 ====================
    private HashMap<String, Integer> iconResIds = IconMapFactory.createIconMap();  // 图标名->资源ID映射

    // ==================== 当前状态 ====================
    private int currentState = 0;              // 当前压枪模式状态
    /**
     * Copied into gunData.pageIndex at the start of saveConfig, so it must be set by setConfig
     * before any save.
     */
    private int pageIndex;                     // 页面索引
    /**
     * Null until setConfig runs; both syncFromDevice and saveConfig dereference it without a
     * check.
     */
    private ConfigEntry gunData;              // 压枪配置数据

    // ==================== 基础设置控件 ====================
    private MySeekbar shootSeekbar;           // 开火键设置滑块
    /**
     * The three old-style bars use a 0..100 range with defaults 20, 32 and 40, and map to
     * upEntry.chargeValue, rifleValue and akValue when the old layout is in use.
     */
    private MySeekbar chongfengqiangSeekbar;  // 冲锋枪压枪力度（旧版）
    private MySeekbar buqiangSeekbar;         // 步枪压枪力度（旧版）
    private MySeekbar akSeekbar;              // AK压枪力度（旧版）

    // ==================== 视觉角度和复位设置 ====================
    private ImageView pressVisualAngleIcon;   // 按下防视觉角度失败图标
    private ImageView liftVisualAngleIcon;    // 抬起防视觉角度失败图标
    private ImageView resetWasdIcon;          // 重置WASD图标
    private ImageView resetMouseIcon;         // 重置鼠标图标
    /**
     * Range 0..33 with a 0.03 s unit, so the top value reads as 0.99 s; live only in mode 2, and
     * stored in gunData.D shifted left by 8 bits.
     */
    private MySeekbar resetTimeSeekbar;       // 复位生效时间

    // ==================== 二次复位设置 ====================
    private ImageView secondPressVisualAngleIcon;   // 二次按下防视觉角度
    private ImageView secondLiftVisualAngleIcon;    // 二次抬起防视觉角度
    private ImageView secondResetWasdIcon;          // 二次重置WASD
    private ImageView secondResetMouseIcon;         // 二次重置鼠标
    /**
     * Same range, unit and shift as resetTimeSeekbar, but live only in mode 3.
     */
    private MySeekbar secondResetTimeSeekbar;       // 二次复位生效时间

    // ==================== 旧版/新版压枪设置 ====================
    private LinearLayout oldPressureGunLayout;      // 旧版压枪设置布局
    /**
     * Only one of the two layouts is shown for device type 0: version 16 shows the old one,
     * version 32 or higher the new one.
     */
    private LinearLayout newPressureGunLayout;      // 新版压枪设置布局
    private TextView newPressureGunTitle;           // 新版压枪标题

    // ==================== 冲锋枪压枪设置（新版） ====================
    private ImageView chargeAddIcon;                // 冲锋枪按键图标
    /**
     * The button text flips between delete while a key is set and add while the row is empty or
     * waiting; the rifle and AK buttons follow the same rule.
     */
    private Button chargeOperateButton;             // 冲锋枪操作按钮（添加/删除）
    /**
     * The charge, rifle and AK bars on each stance map to the chargeValue, rifleValue and akValue
     * of upEntry, crouchEntry and downEntry, so the row a bar sits in picks the weapon and its
     * suffix picks the stance.
     */
    private CustomSeekbar chargeUpSeekbar;          // 冲锋枪站立压枪力度
    private CustomSeekbar chargeCrouchSeekbar;      // 冲锋枪蹲下压枪力度
    private CustomSeekbar chargeDownSeekbar;        // 冲锋枪趴下压枪力度

    // ==================== 步枪压枪设置（新版） ====================
    private ImageView rifleAddIcon;                 // 步枪按键图标
    private Button rifleOperateButton;              // 步枪操作按钮
    private CustomSeekbar rifleUpSeekbar;           // 步枪站立压枪力度
    private CustomSeekbar rifleCrouchSeekbar;       // 步枪蹲下压枪力度
    private CustomSeekbar rifleDownSeekbar;         // 步枪趴下压枪力度

    // ==================== AK压枪设置（新版） ====================
    private ImageView akAddIcon;                    // AK按键图标
    private Button akOperateButton;                 // AK操作按钮
    private CustomSeekbar akUpSeekbar;              // AK站立压枪力度
    private CustomSeekbar akCrouchSeekbar;          // AK蹲下压枪力度
    private CustomSeekbar akDownSeekbar;            // AK趴下压枪力度

    // ==================== 功能区域 ====================
    private View firstLayout;                       // 第一功能区布局
    private View huanzidanItem;                     // 换子弹功能项
    private View buqiangItem;                       // 步枪功能项
    private View akItem;                            // AK功能项
    private TextView firstTitle;                    // 第一功能标题
    private TextView firstHint;                     // 第一功能提示
    private TextView kaijingjianTitle;              // 开镜键标题
    private TextView kaijingjianHint;               // 开镜键提示

    // ==================== 按键映射 ====================
    private int chargeKeyCode = 0;                  // 冲锋枪按键码
    /**
     * The key codes land in the low byte of the stance entries' D field: chargeKeyCode goes to
     * upEntry, rifleKeyCode to crouchEntry and akKeyCode to downEntry. A value of 0 means no key
     * is chosen.
     */
    private int rifleKeyCode = 0;                   // 步枪按键码
    private int akKeyCode = 0;                      // AK按键码
    private final int emptyKeyCode = 1000000;       // 特殊按键码：点击操作按钮时清空按键
    /**
     * Set by an operate click that is waiting for a key; the receiver writes the broadcast key
     * only into the row whose flag is true, and each operate click clears the other two rows'
     * flags.
     */
    private boolean chargeAdding = false;           // 是否正在添加冲锋枪按键
    private boolean rifleAdding = false;            // 是否正在添加步枪按键
    private boolean akAdding = false;               // 是否正在添加AK按键
    private boolean operationAllowed = true;        // 是否允许操作（防止同时操作多个按钮）

    // ==================== 功能状态标志 ====================
    private int huanzidanFlags = 0;                 // 换子弹功能标志位
    /**
     * Both flag words share one bit layout: 0x08 press guard, 0x10 lift guard, 0x20 mouse reset,
     * 0x40 WASD reset. For example, 0x48 means the press guard and WASD reset are on. The word is
     * saved to gunData.P in mode 2 or 3.
     */
    private int kaijingFlags = 0;                   // 开镜键功能标志位

    // ==================== UI显示控件 ====================
    private TextView introText;                     // 功能介绍文本
    private View oldDescription;                    // 旧版功能描述
    private View newDescription;                    // 新版功能描述
    private ImageView zhuwuqiIcon;                  // 主武器图标
    private ImageView fuwuqiIcon;                   // 副武器图标
    private ImageView kaijingjianIcon;              // 开镜键图标
    private ImageView huanzidanIcon;                // 换子弹图标
    private ImageView firekeyIcon;                  // 开火键图标

    private final int initialMode = 0;

    /**
     * 构造函数
     */
    public YaqiangFragment(Context context) {
        // Delegates so both constructors run the same setup sequence.
        this(context, null);
    }

    public YaqiangFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a Service, or this cast throws; hostService supplies strings and the
        // application object later on.
        hostService = (Service)context;
        // Views must exist before the receiver, resetUi or the listeners touch them, so this order
        // matters.
        initViews(context);
        registerKeyReceiver(context);
        resetUi();
        bindClickListeners();
    }

    /**
     * 初始化所有视图控件
     */
    private void initViews(Context context) {
        // 加载布局
        rootView = View.inflate(context, R.layout.fragment_ya_qiang, null);
        rootView.setLayoutParams(layoutParams);
        // The layout is inflated with a null parent, so it joins this view only through this call.
        addView(rootView);

        // ===== 功能区标题和提示 =====
        kaijingjianTitle = rootView.findViewById(R.id.tv_kaijingjian);
        kaijingjianHint = rootView.findViewById(R.id.tv_kaijingjian_hint);
        firstLayout = rootView.findViewById(R.id.ll_first);
        huanzidanItem = rootView.findViewById(R.id.rl_huanzidan);
        buqiangItem = rootView.findViewById(R.id.rl_buqiang);
        akItem = rootView.findViewById(R.id.rl_ak);
        firstTitle = rootView.findViewById(R.id.tv_first);
        firstHint = rootView.findViewById(R.id.tv_f1_hint);
        introText = rootView.findViewById(R.id.tv_yaqiang_introduction);

        // ===== 功能图标 =====
        zhuwuqiIcon = rootView.findViewById(R.id.iv_zhuwuqi);        // 主武器
        fuwuqiIcon = rootView.findViewById(R.id.iv_fuwuqi);          // 副武器
        kaijingjianIcon = rootView.findViewById(R.id.iv_kaijingjian);// 开镜键
        huanzidanIcon = rootView.findViewById(R.id.iv_huanzidan);    // 换子弹
        firekeyIcon = rootView.findViewById(R.id.iv_firekey);        // 开火键

        // ===== 基础设置滑块 =====
        shootSeekbar = rootView.findViewById(R.id.shoot_seekbar);              // 开火键
        chongfengqiangSeekbar = rootView.findViewById(R.id.chongfengqiang_seekbar); // 冲锋枪
        buqiangSeekbar = rootView.findViewById(R.id.buqiang_seekbar);          // 步枪
        akSeekbar = rootView.findViewById(R.id.ak_seekbar);                    // AK

        // ===== 视觉角度和复位设置 =====
        pressVisualAngleIcon = rootView.findViewById(R.id.iv_press_to_prevent_visual_angle_failure);
        liftVisualAngleIcon = rootView.findViewById(R.id.iv_lift_to_prevent_failure_of_visual_angle);
        resetWasdIcon = rootView.findViewById(R.id.iv_reset_wasd);
        resetMouseIcon = rootView.findViewById(R.id.iv_reset_mouse);
        resetTimeSeekbar = rootView.findViewById(R.id.resettime_seekbar);

        // ===== 二次复位设置 =====
        secondPressVisualAngleIcon = rootView.findViewById(R.id.iv_press_to_prevent_visual_angle_failure_1);
        secondLiftVisualAngleIcon = rootView.findViewById(R.id.iv_lift_to_prevent_failure_of_visual_angle_1);
        secondResetWasdIcon = rootView.findViewById(R.id.iv_reset_wasd_1);
        secondResetMouseIcon = rootView.findViewById(R.id.iv_reset_mouse_1);
        secondResetTimeSeekbar = rootView.findViewById(R.id.resettime_seekbar_1);

        // ===== 描述文本 =====
        oldDescription = rootView.findViewById(R.id.ll_description_old);
        newDescription = rootView.findViewById(R.id.ll_description_new);

        // ===== 新旧版压枪设置布局 =====
        newPressureGunTitle = rootView.findViewById(R.id.new_pressure_gun_title);
        // The new layout holds the per-stance rows; resetUi and syncFromDevice decide whether it
        // is shown and filled.
        newPressureGunLayout = rootView.findViewById(R.id.new_pressure_gun);
        oldPressureGunLayout = rootView.findViewById(R.id.old_pressure_gun);

        // ===== 冲锋枪压枪控件（新版） =====
        chargeAddIcon = rootView.findViewById(R.id.charge_add_icon);
        chargeOperateButton = rootView.findViewById(R.id.charge_operate);
        chargeUpSeekbar = rootView.findViewById(R.id.charge_up);
        chargeCrouchSeekbar = rootView.findViewById(R.id.charge_crouch);
        chargeDownSeekbar = rootView.findViewById(R.id.charge_down);

        // ===== 步枪压枪控件（新版） =====
        rifleAddIcon = rootView.findViewById(R.id.rifle_add_icon);
        rifleOperateButton = rootView.findViewById(R.id.rifle_operate);
        rifleUpSeekbar = rootView.findViewById(R.id.rifle_up);
        rifleCrouchSeekbar = rootView.findViewById(R.id.rifle_crouch);
        rifleDownSeekbar = rootView.findViewById(R.id.rifle_down);

        // ===== AK压枪控件（新版） =====
        akAddIcon = rootView.findViewById(R.id.ak_add_icon);
        akOperateButton = rootView.findViewById(R.id.ak_operate);
        akUpSeekbar = rootView.findViewById(R.id.ak_up);
        akCrouchSeekbar = rootView.findViewById(R.id.ak_crouch);
        akDownSeekbar = rootView.findViewById(R.id.ak_down);
    }

    /**
     * 注册按键接收广播，用于接收虚拟按键回调
     */
    private void registerKeyReceiver(Context context) {
        // The receiver listens for this single action, so every picked key arrives through one
        // channel.
        IntentFilter filter = new IntentFilter("zikway.geekgamer.action.KEY");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The icon name selects the picture for the row; the key code is what gets saved.
                String iconName = intent.getStringExtra("icon");
                // A missing keycode extra reads as 0.
                int keyCode = intent.getIntExtra("keycode", 0);
                // A missing or unknown icon name drops the whole broadcast, so no key code is
                // recorded without a matching icon.
                Integer iconRes = iconName == null ? null : iconResIds.get(iconName);
                if (iconRes == null) {
                    return;
                }
                int iconResId = iconRes;

                // The adding flag stays true after a key arrives, so later broadcasts keep
                // replacing that row's key until another row's button is pressed or the row's own
                // cycle clears the flag.
                if (chargeAdding) {
                    // 冲锋枪添加新按键
                    chargeAddIcon.setImageResource(iconResId);
                    chargeKeyCode = keyCode;
                    chargeOperateButton.setText(R.string.delete);
                } else if (rifleAdding) {
                    // 步枪添加新按键
                    rifleAddIcon.setImageResource(iconResId);
                    rifleKeyCode = keyCode;
                    rifleOperateButton.setText(R.string.delete);
                } else if (akAdding) {
                    // AK添加新按键
                    akAddIcon.setImageResource(iconResId);
                    akKeyCode = keyCode;
                    akOperateButton.setText(R.string.delete);
                }
            }
        };
        // Kept in a field so onDetachedFromWindow can unregister exactly this instance.
        keyReceiver = receiver;
        // From API 33 a runtime-registered receiver needs an export flag; RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from the app itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Older API levels take no flag, so the two-argument overload is used.
            context.registerReceiver(receiver, filter);
        }
    }

    /** A page shown again registers its receiver again; the constructor registered the first. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check stops the first attach from registering a second receiver on top of the
        // one from the constructor.
        if (keyReceiver == null) {
            registerKeyReceiver(getContext());
        }
    }

    /** A page that leaves its window drops its receiver, so none outlives the page. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Must pair with an earlier registration, since unregistering a receiver the context does
        // not hold throws.
        getContext().unregisterReceiver(keyReceiver);
        // Clearing the field is what makes the next onAttachedToWindow register a fresh receiver.
        keyReceiver = null;
    }

    /**
     * 绑定所有按钮的点击监听器
     */
    private void bindClickListeners() {
        // ===== 主功能按钮 =====
        rootView.findViewById(R.id.rl_zhuwuqi).setOnClickListener(this::onZhuwuqiClick);
        // The five mode rows map to states 0 main weapon, 1 secondary, 2 scope key, 3 reload and 4
        // fire key; each click passes fromClick = true.
        rootView.findViewById(R.id.rl_fuwuqi).setOnClickListener(this::onFuwuqiClick);
        rootView.findViewById(R.id.rl_kaijingjian).setOnClickListener(this::onKaijingjianClick);
        rootView.findViewById(R.id.rl_huanzidan).setOnClickListener(this::onHuanzidanClick);

        rootView.findViewById(R.id.rl_firekey).setOnClickListener(this::onFirekeyClick);

        // ===== 视觉角度和复位开关 =====
        pressVisualAngleIcon.setOnClickListener(this::togglePressVisualAngle);
        // Each flag icon handler only changes its bit while the matching mode is active; clicks in
        // other modes do nothing.
        liftVisualAngleIcon.setOnClickListener(this::toggleLiftVisualAngle);
        resetWasdIcon.setOnClickListener(this::toggleResetWasd);
        resetMouseIcon.setOnClickListener(this::toggleResetMouse);

        // ===== 二次复位开关 =====
        secondPressVisualAngleIcon.setOnClickListener(this::toggleSecondPressVisualAngle);
        secondLiftVisualAngleIcon.setOnClickListener(this::toggleSecondLiftVisualAngle);
        secondResetWasdIcon.setOnClickListener(this::toggleSecondResetWasd);
        secondResetMouseIcon.setOnClickListener(this::toggleSecondResetMouse);

        // ===== 添加/删除按键按钮 =====
        chargeOperateButton.setOnClickListener(this::onChargeOperateClick);
        // Each stance row has its own operate handler running the same three-state cycle with a
        // different default key.
        rifleOperateButton.setOnClickListener(this::onRifleOperateClick);
        akOperateButton.setOnClickListener(this::onAkOperateClick);
    }

    // ==================== 点击事件处理方法 ====================

    private void onZhuwuqiClick(View v) {
        // A click on the mode that is already active is ignored inside switchState.
        switchState(0, true); // 切换到主武器模式
    }

    private void onFuwuqiClick(View v) {
        switchState(1, true); // 切换到副武器模式
    }

    private void onKaijingjianClick(View v) {
        switchState(2, true); // 切换到开镜键模式
    }

    private void onHuanzidanClick(View v) {
        switchState(3, true); // 切换到换子弹模式
    }

    private void onFirekeyClick(View v) {
        // fromClick lets mode 4 warn when it is entered with a zero fire value; entries from
        // syncFromDevice or resetUi skip the warning.
        switchState(4, true); // 切换到开火键模式
    }

    // ==================== 视觉角度和复位开关处理 ====================

    /**
     * 切换开镜键模式下按下防视觉角度失败开关
     */
    private void togglePressVisualAngle(View v) {
        // Only the scope-key mode owns kaijingFlags, so the toggle is gated on state 2.
        if (currentState == 2) {
            // The bit is tested before adding or subtracting it, so the arithmetic acts as a
            // toggle and never carries into a neighbouring bit; for example, 0x18 becomes 0x10
            // when 0x08 is cleared.
            if ((kaijingFlags & 0x08) == 0x08) {
                pressVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
                kaijingFlags -= 0x08;
            } else {
                pressVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
                kaijingFlags += 0x08;
            }
        }
    }

    /**
     * 切换开镜键模式下抬起防视觉角度失败开关
     */
    private void toggleLiftVisualAngle(View v) {
        // Uses bit 0x10 of the same word, under the same mode-2 gate.
        if (currentState == 2) {
            if ((kaijingFlags & 0x10) == 0x10) {
                liftVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
                kaijingFlags -= 0x10;
            } else {
                liftVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
                kaijingFlags += 0x10;
            }
        }
    }

    /**
     * 切换开镜键模式下重置WASD开关
     */
    private void toggleResetWasd(View v) {
        if (currentState == 2) {
            // The WASD reset uses bit 0x40 and the mouse reset uses bit 0x20. These are the same
            // bits checked in syncFromDevice and saved in saveConfig.
            if ((kaijingFlags & 0x40) == 0x40) {
                resetWasdIcon.setImageResource(R.mipmap.ic_noselect);
                kaijingFlags -= 0x40;
            } else {
                resetWasdIcon.setImageResource(R.mipmap.ic_selected);
                kaijingFlags += 0x40;
            }
        }
    }

    /**
     * 切换开镜键模式下重置鼠标开关
     */
    private void toggleResetMouse(View v) {
        // Mouse reset uses bit 0x20, the value syncFromDevice tests and saveConfig stores in
        // gunData.P.
        if (currentState == 2) {
            if ((kaijingFlags & 0x20) == 0x20) {
                resetMouseIcon.setImageResource(R.mipmap.ic_noselect);
                kaijingFlags -= 0x20;
            } else {
                resetMouseIcon.setImageResource(R.mipmap.ic_selected);
                kaijingFlags += 0x20;
            }
        }
    }

    /**
     * 切换换子弹模式下按下防视觉角度失败开关
     */
    private void toggleSecondPressVisualAngle(View v) {
        // The reload-mode toggles repeat the scope-key layout on huanzidanFlags and only act in
        // state 3.
        if (currentState == 3) {
            if ((huanzidanFlags & 0x08) == 0x08) {
                secondPressVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
                huanzidanFlags -= 0x08;
            } else {
                secondPressVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
                huanzidanFlags += 0x08;
            }
        }
    }

    /**
     * 切换换子弹模式下抬起防视觉角度失败开关
     */
    private void toggleSecondLiftVisualAngle(View v) {
        // Bit 0x10 of huanzidanFlags, toggled the same way as the scope-key lift guard.
        if (currentState == 3) {
            if ((huanzidanFlags & 0x10) == 0x10) {
                secondLiftVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
                huanzidanFlags -= 0x10;
            } else {
                secondLiftVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
                huanzidanFlags += 0x10;
            }
        }
    }

    /**
     * 切换换子弹模式下重置WASD开关
     */
    private void toggleSecondResetWasd(View v) {
        // Bit 0x40 of huanzidanFlags, matching the WASD bit of the scope-key word.
        if (currentState == 3) {
            if ((huanzidanFlags & 0x40) == 0x40) {
                secondResetWasdIcon.setImageResource(R.mipmap.ic_noselect);
                huanzidanFlags -= 0x40;
            } else {
                secondResetWasdIcon.setImageResource(R.mipmap.ic_selected);
                huanzidanFlags += 0x40;
            }
        }
    }

    /**
     * 切换换子弹模式下重置鼠标开关
     */
    private void toggleSecondResetMouse(View v) {
        // Bit 0x20 of huanzidanFlags, matching the mouse bit of the scope-key word.
        if (currentState == 3) {
            if ((huanzidanFlags & 0x20) == 0x20) {
                secondResetMouseIcon.setImageResource(R.mipmap.ic_noselect);
                huanzidanFlags -= 0x20;
            } else {
                secondResetMouseIcon.setImageResource(R.mipmap.ic_selected);
                huanzidanFlags += 0x20;
            }
        }
    }

    // ==================== 添加/删除按键操作 ====================

    /**
     * 冲锋枪添加/删除按键操作
     * 无按键时设为默认按键；已有按键时清空并等待选择新按键
     */
    private void onChargeOperateClick(View v) {
        // The other rows stop waiting before the guard, so even a rejected click leaves them no
        // longer adding.
        rifleAdding = false;
        akAdding = false;

        // When operations are blocked the click only shows a toast and the row's state is kept.
        if (!operationAllowed) {
            MessageToast.makeText(getContext(), "请不要同时操作两个按钮", Toast.LENGTH_LONG).show();
            return;
        }

        // Cycle example: starting from the default 0x2C, a click goes to the else branch (key 0,
        // mark icon, add); the next click sees 0 and restores 0x2C with delete. A broadcast while
        // waiting sets the picked key instead. The value 0xFF is treated as empty here, as in
        // syncFromDevice.
        if (chargeKeyCode == 0 || chargeKeyCode == 0xFF) {
            // 状态1：无按键 -> 设为默认按键
            chargeAdding = true;
            chargeAddIcon.setVisibility(View.VISIBLE);
            chargeAddIcon.setImageResource(R.mipmap.ic_kongge);
            // This code ends up as the low byte of upEntry.D in saveConfig.
            chargeKeyCode = 0x2C;
            chargeOperateButton.setText(R.string.delete);
        } else if (chargeKeyCode == emptyKeyCode) {
            // 状态2：特殊按键码 -> 清空
            chargeAdding = false;
            // Resource id 0 removes the picture from the icon.
            chargeAddIcon.setImageResource(0);
            chargeOperateButton.setText(R.string.add);
            chargeKeyCode = 0;
        } else {
            // 状态3：已有按键 -> 清空并等待选择新按键
            chargeAdding = true;
            chargeAddIcon.setVisibility(View.VISIBLE);
            // The mark icon shows the row is waiting for a broadcast key.
            chargeAddIcon.setImageResource(R.mipmap.ic_mark);
            chargeOperateButton.setText(R.string.add);
            // Leaving the code at 0 means that, if no key arrives, the next click falls into the
            // first branch and restores the default.
            chargeKeyCode = 0;
        }
    }

    /**
     * 步枪添加/删除按键操作
     */
    private void onRifleOperateClick(View v) {
        chargeAdding = false;
        akAdding = false;

        if (!operationAllowed) {
            MessageToast.makeText(getContext(), "请不要同时操作两个按钮", Toast.LENGTH_LONG).show();
            return;
        }

        // Same three-state cycle as the charge row. Its default is key 0x06 with the ic_c icon.
        if (rifleKeyCode == 0 || rifleKeyCode == 0xFF) {
            // 状态1：无按键 -> 设为默认按键
            rifleAdding = true;
            // Unlike the waiting branch below, this branch makes the icon visible before setting
            // it.
            rifleAddIcon.setVisibility(View.VISIBLE);
            rifleAddIcon.setImageResource(R.mipmap.ic_c);
            // Saved later as the low byte of crouchEntry.D.
            rifleKeyCode = 0x06;
            rifleOperateButton.setText(R.string.delete);
        } else if (rifleKeyCode == emptyKeyCode) {
            // 状态2：特殊按键码 -> 清空
            rifleAdding = false;
            rifleAddIcon.setImageResource(0);
            rifleOperateButton.setText(R.string.add);
            rifleKeyCode = 0;
        } else {
            // 状态3：已有按键 -> 清空并等待选择新按键
            rifleAdding = true;
            rifleAddIcon.setImageResource(R.mipmap.ic_mark);
            rifleOperateButton.setText(R.string.add);
            // While waiting, the row saves key 0 unless a broadcast arrives first.
            rifleKeyCode = 0;
        }
    }

    /**
     * AK添加/删除按键操作
     */
    private void onAkOperateClick(View v) {
        chargeAdding = false;
        rifleAdding = false;

        if (!operationAllowed) {
            MessageToast.makeText(getContext(), "请不要同时操作两个按钮", Toast.LENGTH_LONG).show();
            return;
        }

        // Same three-state cycle as the charge row. Its default is key 0x1D with the ic_z icon.
        if (akKeyCode == 0 || akKeyCode == 0xFF) {
            // 状态1：无按键 -> 设为默认按键
            akAdding = true;
            akAddIcon.setVisibility(View.VISIBLE);
            akAddIcon.setImageResource(R.mipmap.ic_z);
            // Saved later as the low byte of downEntry.D.
            akKeyCode = 0x1D;
            akOperateButton.setText(R.string.delete);
        } else if (akKeyCode == emptyKeyCode) {
            // 状态2：特殊按键码 -> 清空
            akAdding = false;
            akAddIcon.setImageResource(0);
            akOperateButton.setText(R.string.add);
            akKeyCode = 0;
        } else {
            // 状态3：已有按键 -> 清空并等待选择新按键
            akAdding = true;
            akAddIcon.setImageResource(R.mipmap.ic_mark);
            akOperateButton.setText(R.string.add);
            // Same waiting state as the other rows: code 0 until a broadcast supplies one.
            akKeyCode = 0;
        }
    }

    // ==================== 模式切换和UI更新 ====================

    /**
     * 切换压枪模式
     *
     * @param newState  新模式状态
     * @param fromClick 是否由点击触发（用于开火键模式的提示）
     */
    private void switchState(int newState, boolean fromClick) {
        // This early return means a call for the current mode changes nothing, including the intro
        // text; resetUi relies on setting that text itself.
        if (currentState == newState) {
            return;
        }

        // ===== 关闭当前模式 =====
        switch (currentState) {
            // The old mode is switched off first, using currentState before it is overwritten at
            // the end.
            case 0: // 主武器
                zhuwuqiIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 1: // 副武器
                fuwuqiIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 2: // 开镜键
                kaijingjianIcon.setImageResource(R.mipmap.ic_kongxin);
                // Disabling the timer when leaving mode 2 keeps it from being edited while it will
                // not be saved.
                resetTimeSeekbar.setEnable(false);
                break;
            case 3: // 换子弹
                huanzidanIcon.setImageResource(R.mipmap.ic_kongxin);
                secondResetTimeSeekbar.setEnable(false);
                break;
            case 4: // 开火键
                // Leaving mode 4 zeroes the fire value, so it is not saved with another mode and
                // re-entering by click shows the warning again.
                shootSeekbar.setProgress(0);
                firekeyIcon.setImageResource(R.mipmap.ic_kongxin);
                shootSeekbar.setEnable(false);
                break;
        }

        // ===== 激活新模式 =====
        switch (newState) {
            case 0: // 主武器
                // Device type 0 gets the mode's own text followed by the three weapon texts,
                // separated by blank lines; other device types get one general text.
                if (VariableData.deviceType != 0) {
                    // 非王座设备，显示通用压枪说明
                    introText.setText(hostService.getString(R.string.yaqiang_function_introduce) + "\n\n");
                } else {
                    // 王座设备，显示主武器专用说明
                    introText.setText(hostService.getString(R.string.zhuwuqi_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.chongfengqiang_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.buqiang_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.AK47_function_introduce));
                }
                zhuwuqiIcon.setImageResource(R.mipmap.ic_shixin);
                break;

            case 1: // 副武器
                if (VariableData.deviceType != 0) {
                    introText.setText(hostService.getString(R.string.yaqiang_function_introduce) + "\n\n");
                } else {
                    introText.setText(hostService.getString(R.string.fuwuqi_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.chongfengqiang_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.buqiang_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.AK47_function_introduce));
                }
                fuwuqiIcon.setImageResource(R.mipmap.ic_shixin);
                break;

            case 2: // 开镜键
                if (VariableData.deviceType != 0) {
                    introText.setText(hostService.getString(R.string.yaqiang_function_introduce) + "\n\n");
                } else {
                    introText.setText(hostService.getString(R.string.kaijing_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.chongfengqiang_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.buqiang_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.AK47_function_introduce));
                }
                kaijingjianIcon.setImageResource(R.mipmap.ic_shixin);
                // The timer is enabled only while its mode is active, matching the mode-2 gate on
                // the flag toggles.
                resetTimeSeekbar.setEnable(true);
                break;

            case 3: // 换子弹
                if (VariableData.deviceType != 0) {
                    introText.setText(hostService.getString(R.string.yaqiang_function_introduce) + "\n\n");
                } else {
                    introText.setText(hostService.getString(R.string.huanzidan_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.chongfengqiang_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.buqiang_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.AK47_function_introduce));
                }
                huanzidanIcon.setImageResource(R.mipmap.ic_shixin);
                secondResetTimeSeekbar.setEnable(true);
                break;

            case 4: // 开火键
                // 由点击进入且进度为0时给出提示
                if (shootSeekbar.getProgress() == 0 && fromClick) {
                    shootSeekbar.setProgress(0);
                    MessageToast.makeText(hostService, R.string.fenghao_tip, Toast.LENGTH_LONG).show();
                }
                if (VariableData.deviceType != 0) {
                    introText.setText(hostService.getString(R.string.yaqiang_function_introduce) + "\n\n");
                } else {
                    introText.setText(hostService.getString(R.string.firekey_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.chongfengqiang_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.buqiang_function_introduce) + "\n\n");
                    introText.append(hostService.getString(R.string.AK47_function_introduce));
                }
                firekeyIcon.setImageResource(R.mipmap.ic_shixin);
                shootSeekbar.setEnable(true);
                break;
        }

        // Updated last, after both switches, so the deactivation step sees the previous mode.
        currentState = newState;
    }

    /**
     * 从配置数据同步到UI
     * 绑定配置数据后调用此方法更新显示
     */
    private void syncFromDevice() {
        // ===== 压枪参数同步 =====
        if (VariableData.pressureVersion == 16 ||
            VariableData.deviceType != 0) {
            // 旧版压枪
            if (VariableData.upEntry != null) {
                // The old path runs for pressure version 16 or any device type other than 0;
                // versions 17 to 31 on device type 0 sync no strength values.
                chongfengqiangSeekbar.setProgress(VariableData.upEntry.chargeValue);
                buqiangSeekbar.setProgress(VariableData.upEntry.rifleValue);
                akSeekbar.setProgress(VariableData.upEntry.akValue);
            }
        } else if (VariableData.pressureVersion >= 32) {
            // 新版压枪 - 需要同步三档位（站/蹲/趴）
            if (VariableData.upEntry != null) {
                // 站立状态
                int key = VariableData.upEntry.D & 0xFF;

                // The key is the low byte of D; for example, D = 0x1F2C gives 0x2C. A value of 0
                // or 255 means no key, so the row falls back to its default.
                if (key == 0 || key == 255) {
                    // The code map stores values as strings, so the default is parsed; the map
                    // must hold this name, or parseInt gets null and throws.
                    chargeKeyCode = Integer.parseInt(JavaParserBLEData.keyCodeByName.get("ic_kongge"));
                    chargeAddIcon.setImageResource(iconResIds.get("ic_kongge"));
                    chargeOperateButton.setText(R.string.delete);
                } else if (JavaParserBLEData.keyCodeByName.containsValue(String.valueOf(key))) {
                    chargeKeyCode = key;
                    String keyName = JavaParserBLEData.keyNameByCode.get("" + key);
                    // The name from keyNameByCode must have an entry in iconResIds, since the
                    // lookup is unboxed to int.
                    int keyIcon = iconResIds.get(keyName);
                    chargeAddIcon.setImageResource(keyIcon);
                    chargeOperateButton.setText(R.string.delete);
                } else {
                    chargeKeyCode = Integer.parseInt(JavaParserBLEData.keyCodeByName.get("ic_kongge"));
                    chargeAddIcon.setImageResource(iconResIds.get("ic_kongge"));
                    chargeOperateButton.setText(R.string.delete);
                }

                // The new bars take values through setprocess rather than setProgress.
                chargeUpSeekbar.setprocess(VariableData.upEntry.chargeValue);
                rifleUpSeekbar.setprocess(VariableData.upEntry.rifleValue);
                akUpSeekbar.setprocess(VariableData.upEntry.akValue);
            }

            // 蹲下状态
            if (VariableData.crouchEntry != null) {
                // Crouch follows the same decode, with its default key under the name ic_c.
                int key = VariableData.crouchEntry.D & 0xFF;

                if (key == 0 || key == 255) {
                    rifleKeyCode = Integer.parseInt(JavaParserBLEData.keyCodeByName.get("ic_c"));
                    rifleAddIcon.setImageResource(iconResIds.get("ic_c"));
                    rifleOperateButton.setText(R.string.delete);
                } else if (JavaParserBLEData.keyCodeByName.containsValue(String.valueOf(key))) {
                    rifleKeyCode = key;
                    String keyName = JavaParserBLEData.keyNameByCode.get("" + key);
                    int keyIcon = iconResIds.get(keyName);
                    rifleAddIcon.setImageResource(keyIcon);
                    rifleOperateButton.setText(R.string.delete);
                } else {
                    rifleKeyCode = Integer.parseInt(JavaParserBLEData.keyCodeByName.get("ic_c"));
                    rifleAddIcon.setImageResource(iconResIds.get("ic_c"));
                    rifleOperateButton.setText(R.string.delete);
                }

                chargeCrouchSeekbar.setprocess(VariableData.crouchEntry.chargeValue);
                rifleCrouchSeekbar.setprocess(VariableData.crouchEntry.rifleValue);
                akCrouchSeekbar.setprocess(VariableData.crouchEntry.akValue);
            }

            // 趴下状态
            if (VariableData.downEntry != null) {
                // Prone follows the same decode, with its default key under the name ic_z.
                int key = VariableData.downEntry.D & 0xFF;

                if (key == 0 || key == 255) {
                    akKeyCode = Integer.parseInt(JavaParserBLEData.keyCodeByName.get("ic_z"));
                    akAddIcon.setImageResource(iconResIds.get("ic_z"));
                    akOperateButton.setText(R.string.delete);
                } else if (JavaParserBLEData.keyCodeByName.containsValue(String.valueOf(key))) {
                    akKeyCode = key;
                    String keyName = JavaParserBLEData.keyNameByCode.get("" + key);
                    int keyIcon = iconResIds.get(keyName);
                    akAddIcon.setImageResource(keyIcon);
                    akOperateButton.setText(R.string.delete);
                } else {
                    akKeyCode = Integer.parseInt(JavaParserBLEData.keyCodeByName.get("ic_z"));
                    akAddIcon.setImageResource(iconResIds.get("ic_z"));
                    akOperateButton.setText(R.string.delete);
                }

                chargeDownSeekbar.setprocess(VariableData.downEntry.chargeValue);
                rifleDownSeekbar.setprocess(VariableData.downEntry.rifleValue);
                akDownSeekbar.setprocess(VariableData.downEntry.akValue);
            }
        }

        // ===== 确定当前模式 =====
        int targetMode;
        // Requires setConfig to have set gunData first; a null gunData would throw here.
        if (gunData.M == ConfigJNIParser.MGUN1()) {
            // gunData.M is compared with the mode constants in turn, and the match gives the mode
            // index passed to switchState below.
            targetMode = 0; // 主武器
        } else if (gunData.M == ConfigJNIParser.MGUN2()) {
            targetMode = 1; // 副武器
        } else if (gunData.M == ConfigJNIParser.MGUNON()) {
            targetMode = 2; // 开镜键
            // The whole P word becomes the live flag set, so saving without a toggle writes it
            // back unchanged.
            kaijingFlags = gunData.P;

            // Only set bits change an icon; clear bits leave whatever picture resetUi or a toggle
            // last drew.
            if ((kaijingFlags & 0x08) == 0x08) {
                pressVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
            }
            if ((kaijingFlags & 0x10) == 0x10) {
                liftVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
            }
            if ((kaijingFlags & 0x40) == 0x40) {
                resetWasdIcon.setImageResource(R.mipmap.ic_selected);
            }
            if ((kaijingFlags & 0x20) == 0x20) {
                resetMouseIcon.setImageResource(R.mipmap.ic_selected);
            }
            // The reset time is stored above bit 8, mirroring the << 8 in saveConfig. For
            // example, keyValue 0x0A00 gives progress 10, which shows as 0.30 s with the 0.03 s
            // unit set in resetUi.
            resetTimeSeekbar.setProgress(gunData.D >> 8);
        } else if (gunData.M == ConfigJNIParser.MGUNOFF()) {
            // Reload mode restores its own flag word and timer, keeping the scope-key values
            // separate.
            targetMode = 3; // 换子弹
            huanzidanFlags = gunData.P;

            if ((huanzidanFlags & 0x08) == 0x08) {
                secondPressVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
            }
            if ((huanzidanFlags & 0x10) == 0x10) {
                secondLiftVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
            }
            if ((huanzidanFlags & 0x40) == 0x40) {
                secondResetWasdIcon.setImageResource(R.mipmap.ic_selected);
            }
            if ((huanzidanFlags & 0x20) == 0x20) {
                secondResetMouseIcon.setImageResource(R.mipmap.ic_selected);
            }
            // Same high-byte decode as the scope-key timer.
            secondResetTimeSeekbar.setProgress(gunData.D >> 8);
        } else if (gunData.M == ConfigJNIParser.MGUNSHOT()) {
            targetMode = 4; // 开火键
            // The fire value is stored directly in D, with no shift, unlike the two timers.
            shootSeekbar.setProgress(gunData.D);
        } else {
            // An M that matches no mode leaves the current mode alone, though the strength values
            // above are already applied.
            return;
        }

        // 切换到对应模式
        switchState(targetMode, false);
    }

    /**
     * 将UI数据保存到配置实体
     */
    @Override
    public void saveConfig() {
        // Set before clear; the entry's own clear logic decides what happens to this field.
        gunData.pageIndex = pageIndex;
        gunData.clear();
        Logger.debug("YaqiangFragment", "此时压枪版本为：" + VariableData.pressureVersion);

        // ===== 压枪参数保存 =====
        if (VariableData.pressureVersion == 16 ||
            VariableData.deviceType != 0) {
            // 旧版压枪
            if (VariableData.upEntry == null) {
                // A missing stance entry is created on demand with its fixed M value, so a save
                // works even before any sync.
                VariableData.upEntry = new ConfigEntry();
                VariableData.upEntry.M = 0x19;
            }
            // Old-style values go into upEntry only; crouchEntry and downEntry are left as they
            // are.
            VariableData.upEntry.chargeValue = chongfengqiangSeekbar.getProgress();
            VariableData.upEntry.rifleValue = buqiangSeekbar.getProgress();
            VariableData.upEntry.akValue = akSeekbar.getProgress();
        } else if (VariableData.pressureVersion >= 32) {
            // 新版压枪 - 需要保存三档位（站/蹲/趴）
            if (VariableData.upEntry == null) {
                VariableData.upEntry = new ConfigEntry();
                VariableData.upEntry.M = 0x19;
            }
            // The new path writes all three stance entries, each pairing its strength values with
            // one key code in D.
            VariableData.upEntry.chargeValue = chargeUpSeekbar.getProgress();
            VariableData.upEntry.rifleValue = rifleUpSeekbar.getProgress();
            VariableData.upEntry.akValue = akUpSeekbar.getProgress();
            // Same high-byte and low-byte packing as the other stances: for example, key 0x2C
            // gives 0x1F2C, and syncFromDevice reads the key back with D & 0xFF.
            VariableData.upEntry.D = 0x1F << 8 | chargeKeyCode;
            Logger.debug("YaqiangFragment", "冲锋枪站立：" + chargeUpSeekbar.getProgress());
            Logger.debug("YaqiangFragment", "步枪站立：" + rifleUpSeekbar.getProgress());
            Logger.debug("YaqiangFragment", "AK站立：" + akUpSeekbar.getProgress());

            if (VariableData.crouchEntry == null) {
                VariableData.crouchEntry = new ConfigEntry();
                VariableData.crouchEntry.M = 0x1A;
            }
            VariableData.crouchEntry.chargeValue = chargeCrouchSeekbar.getProgress();
            VariableData.crouchEntry.rifleValue = rifleCrouchSeekbar.getProgress();
            VariableData.crouchEntry.akValue = akCrouchSeekbar.getProgress();
            // Same packing for the crouch entry: 0x0D sits in the high byte and rifleKeyCode in
            // the low byte. For example, key code 0x06 gives 0x0D06.
            VariableData.crouchEntry.D = 0x0D << 8 | rifleKeyCode;
            Logger.debug("YaqiangFragment", "冲锋枪蹲下：" + chargeCrouchSeekbar.getProgress());
            Logger.debug("YaqiangFragment", "步枪蹲下：" + rifleCrouchSeekbar.getProgress());
            Logger.debug("YaqiangFragment", "AK蹲下：" + akCrouchSeekbar.getProgress());

            if (VariableData.downEntry == null) {
                VariableData.downEntry = new ConfigEntry();
                VariableData.downEntry.M = 0x1B;
            }
            VariableData.downEntry.chargeValue = chargeDownSeekbar.getProgress();
            VariableData.downEntry.rifleValue = rifleDownSeekbar.getProgress();
            VariableData.downEntry.akValue = akDownSeekbar.getProgress();
            // Same packing for the prone entry: 0x1B sits in the high byte and akKeyCode in the
            // low byte. For example, key code 0x1D gives 0x1B1D.
            VariableData.downEntry.D = 0x1B << 8 | akKeyCode;
            Logger.debug("YaqiangFragment", "冲锋枪趴下：" + chargeDownSeekbar.getProgress());
            Logger.debug("YaqiangFragment", "步枪趴下：" + rifleDownSeekbar.getProgress());
            Logger.debug("YaqiangFragment", "AK趴下：" + akDownSeekbar.getProgress());
        }

        // ===== 模式特定参数保存 =====
        switch (currentState) {
            // Each mode saves its own M constant; modes 0, 1 and 4 set no P value here.
            case 0: // 主武器
                gunData.M = ConfigJNIParser.MGUN1();
                break;

            case 1: // 副武器
                gunData.M = ConfigJNIParser.MGUN2();
                break;

            case 2: // 开镜键
                gunData.M = ConfigJNIParser.MGUNON();
                gunData.P = kaijingFlags;
                // The timer moves into the high byte; for example, the top progress 33 gives
                // 0x2100, and syncFromDevice shifts it back with >> 8.
                gunData.D = resetTimeSeekbar.getProgress() << 8;
                break;

            case 3: // 换子弹
                gunData.M = ConfigJNIParser.MGUNOFF();
                gunData.P = huanzidanFlags;
                gunData.D = secondResetTimeSeekbar.getProgress() << 8;
                break;

            case 4: // 开火键
                gunData.M = ConfigJNIParser.MGUNSHOT();
                // Stored unshifted, matching the direct read in syncFromDevice.
                gunData.D = shootSeekbar.getProgress();
                break;
        }
    }

    // ==================== GunPageCallback 接口实现 ====================

    @Override
    public void setConfig(ConfigEntry data, int page) {
        // The page index and entry must be in place before syncFromDevice reads gunData.
        pageIndex = page;
        gunData = data;
        // Values are applied over the current UI without calling resetUi first.
        syncFromDevice();
    }

    @Override
    @RequiresApi(api = 23)
    public void reset() {
        // Reaches the floating keyboard through the application's float view service, so the host
        // application must be the one this cast expects.
        FloatKeyboardManager manager = ((GeekGamer)hostService.getApplication()).getFloatViewService().getFloatKeyboardManager();
        manager.clearSelection();
        manager.refresh(0);
        // Only the old-style bars, the timers and the fire value are zeroed; flags, key rows and
        // the new stance bars are left for resetUi to restore.
        akSeekbar.setProgress(0);
        buqiangSeekbar.setProgress(0);
        chongfengqiangSeekbar.setProgress(0);
        resetTimeSeekbar.setProgress(0);
        secondResetTimeSeekbar.setProgress(0);
        shootSeekbar.setProgress(0);
    }

    @Override
    public void init() {
        // Restores the full default UI, including flags, layouts and default keys.
        resetUi();
    }

    // ==================== UI重置和配置 ====================

    /**
     * 重置UI到默认状态
     * 根据设备类型和压枪版本配置不同的UI布局
     */
    private void resetUi() {
        // Flags are cleared together with their icons further down, so the words and the pictures
        // agree after a reset.
        kaijingFlags = 0;
        huanzidanFlags = 0;

        // Shown by default; only device type 3 hides it again below.
        rootView.findViewById(R.id.rl_evmelix_sight).setVisibility(VISIBLE);

        // Any nonzero device type gets the reduced page: one strength set, the scope-key mode, and
        // no per-stance rows.
        if (VariableData.deviceType != 0) {
            // ===== 非王座设备 =====
            Logger.debug("YaqiangFragment", "非王座设备类型为：" + VariableData.deviceType);
            oldPressureGunLayout.setVisibility(View.VISIBLE);
            kaijingjianTitle.setText(R.string.kaijing_1);
            kaijingjianHint.setText(R.string.kaijinghint_1);
            // Hiding the first area removes the main weapon and secondary mode rows from view for
            // these devices.
            firstLayout.setVisibility(GONE);

            buqiangItem.setVisibility(GONE);
            akItem.setVisibility(GONE);
            firstTitle.setText(R.string.yaqiang);
            firstHint.setVisibility(GONE);

            // Mode 2 is the default here; the intro set just below replaces the one switchState
            // wrote.
            switchState(2, false); // 默认到开镜键模式
            introText.setText(hostService.getString(R.string.yaqiang_function_introduce) + "\n\n");
            oldDescription.setVisibility(GONE);
            newDescription.setVisibility(GONE);

            newPressureGunTitle.setVisibility(GONE);
            newPressureGunLayout.setVisibility(GONE);

            rootView.findViewById(R.id.rl_evmelix_setting_page0).setVisibility(GONE);
            rootView.findViewById(R.id.rl_evmelix_setting_page1).setVisibility(GONE);

            // Device type 3 also hides the sight row shown at the top of this method.
            if (VariableData.deviceType == 3) {
                rootView.findViewById(R.id.rl_evmelix_sight).setVisibility(GONE);
            }
        } else {
            // ===== 王座设备 =====
            Logger.debug("YaqiangFragment", "王座此时设备类型为：" + VariableData.deviceType);
            // Device type 0 shows the full page with all five modes and the weapon items.
            kaijingjianTitle.setText(R.string.kaijing);
            kaijingjianHint.setText(R.string.kaijinghint);
            firstLayout.setVisibility(VISIBLE);
            buqiangItem.setVisibility(VISIBLE);
            akItem.setVisibility(VISIBLE);

            // 根据压枪版本配置旧版/新版UI
            if (VariableData.pressureVersion == 16) {
                // Version 16 shows the single old strength set and its description.
                Logger.debug("YaqiangFragment", "old yaqiang is visible");
                oldPressureGunLayout.setVisibility(View.VISIBLE);
                newPressureGunLayout.setVisibility(View.GONE);
                newPressureGunTitle.setVisibility(View.GONE);
                oldDescription.setVisibility(View.VISIBLE);
                newDescription.setVisibility(View.GONE);
            } else if (VariableData.pressureVersion >= 32) {
                // Version 32 or higher shows the per-stance rows; any other version leaves both
                // layouts as they were.
                Logger.debug("YaqiangFragment", "new yaqiang is visible");
                oldPressureGunLayout.setVisibility(View.GONE);
                newPressureGunLayout.setVisibility(View.VISIBLE);
                newPressureGunTitle.setVisibility(View.VISIBLE);
                oldDescription.setVisibility(View.GONE);
                newDescription.setVisibility(View.VISIBLE);
            }

            firstTitle.setText(R.string.chongfengqiang);
            firstHint.setVisibility(VISIBLE);
            rootView.findViewById(R.id.rl_evmelix_setting_page0).setVisibility(VISIBLE);
            rootView.findViewById(R.id.rl_evmelix_setting_page1).setVisibility(VISIBLE);

            // On a fresh page currentState is already 0, so this call returns at once and the
            // intro text must be written below.
            switchState(0, false); // 默认到主武器模式

            // Sets the same combined text switchState would build for mode 0 on device type 0.
            introText.setText(hostService.getString(R.string.zhuwuqi_function_introduce) + "\n\n");
            introText.append(hostService.getString(R.string.chongfengqiang_function_introduce) + "\n\n");
            introText.append(hostService.getString(R.string.buqiang_function_introduce) + "\n\n");
            introText.append(hostService.getString(R.string.AK47_function_introduce));
        }

        // ===== 设置默认值 =====
        // 基础压枪力度
        shootSeekbar.setRange(0, 33);
        // Range 0..33 for the fire value, which is saved raw into gunData.D in mode 4.
        shootSeekbar.setProgress(0);
        chongfengqiangSeekbar.setRange(0, 100);
        // Default old-style strengths are 20, 32 and 40 out of 100.
        chongfengqiangSeekbar.setProgress(20);
        buqiangSeekbar.setRange(0, 100);
        buqiangSeekbar.setProgress(32);
        akSeekbar.setRange(0, 100);
        akSeekbar.setProgress(40);

        // 视觉角度和复位设置
        pressVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
        liftVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
        resetWasdIcon.setImageResource(R.mipmap.ic_noselect);
        resetMouseIcon.setImageResource(R.mipmap.ic_noselect);
        // 33 steps of 0.03 s cover 0 to 0.99 s, and the step count is what saveConfig shifts into
        // D.
        resetTimeSeekbar.setRange(0, 33);
        resetTimeSeekbar.setUnit(0.03);
        resetTimeSeekbar.setUnitName("s");
        resetTimeSeekbar.setProgress(0);

        // 二次复位设置
        secondPressVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
        secondLiftVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
        secondResetWasdIcon.setImageResource(R.mipmap.ic_noselect);
        secondResetMouseIcon.setImageResource(R.mipmap.ic_noselect);
        secondResetTimeSeekbar.setRange(0, 33);
        secondResetTimeSeekbar.setUnit(0.03);
        secondResetTimeSeekbar.setUnitName("s");
        secondResetTimeSeekbar.setProgress(0);

        // 新版压枪力度（站/蹲/趴三档位）
        chargeUpSeekbar.setRange(0, 100);
        // Each weapon's default strength goes down from standing to prone; for example, charge
        // uses 23, 15 and 15 and AK uses 38, 28 and 20.
        chargeUpSeekbar.setprocess(23);
        chargeCrouchSeekbar.setRange(0, 100);
        chargeCrouchSeekbar.setprocess(15);
        chargeDownSeekbar.setRange(0, 100);
        chargeDownSeekbar.setprocess(15);

        rifleUpSeekbar.setRange(0, 100);
        rifleUpSeekbar.setprocess(30);
        rifleCrouchSeekbar.setRange(0, 100);
        rifleCrouchSeekbar.setprocess(22);
        rifleDownSeekbar.setRange(0, 100);
        rifleDownSeekbar.setprocess(16);

        akUpSeekbar.setRange(0, 100);
        akUpSeekbar.setprocess(38);
        akCrouchSeekbar.setRange(0, 100);
        akCrouchSeekbar.setprocess(28);
        akDownSeekbar.setRange(0, 100);
        akDownSeekbar.setprocess(20);

        // 默认按键
        chargeKeyCode = Integer.parseInt(JavaParserBLEData.keyCodeByName.get("ic_kongge"));
        // Default keys come from the name map, so each row shows a key and the delete text after a
        // reset; each name must exist in both keyCodeByName and iconResIds.
        chargeAddIcon.setImageResource(iconResIds.get("ic_kongge"));
        chargeOperateButton.setText(R.string.delete);

        // The rifle row defaults to the code stored under ic_c, matching the fallback in
        // syncFromDevice.
        rifleKeyCode = Integer.parseInt(JavaParserBLEData.keyCodeByName.get("ic_c"));
        rifleAddIcon.setImageResource(iconResIds.get("ic_c"));
        rifleOperateButton.setText(R.string.delete);

        // The AK row defaults to the code stored under ic_z, matching the fallback in
        // syncFromDevice.
        akKeyCode = Integer.parseInt(JavaParserBLEData.keyCodeByName.get("ic_z"));
        akAddIcon.setImageResource(iconResIds.get("ic_z"));
        akOperateButton.setText(R.string.delete);
    }
}
