/*
 * Builds a settings page, as a RelativeLayout around an inflated layout, that edits one
 * ConfigEntry as one of four key modes: normal press, a screen slide in one of eight directions
 * with a step, a link to the left or right rocker with two skill flags, or a mouse link with a
 * cast mode and a reverse flag. setConfig stores the entry and its page index, and loadConfig
 * decodes the entry's M, P, R and D fields into the widgets. saveConfig encodes the widgets back
 * into that same entry, so setConfig must run before saveConfig. The fields mode, slideDirection,
 * rockerMode, skillFlags, castMode and reverseMode hold the current choice. setMode,
 * setSlideDirection, setRockerMode and setCastMode each unhighlight the old value before they
 * light the new one.
 */
package com.pelriren.geekgamer.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelriren.geekgamer.internal_measurement.R;
import com.pelriren.geekgamer.widget.MySeekbar;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import app.config.data.ConfigEntry;
import app.config.data.VariableData;

public class DefineFragment extends RelativeLayout implements GunPageCallback {
    /**
     * Codes for the eight slide directions. slideDirection holds one of them, or -1 when no
     * direction is chosen, and setSlideDirection, clearSlideDirection, setMode and saveConfig all
     * switch on these same values.
     */
    private final static int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, LEFTUP = 4, RIGHTUP = 5, LEFTDOWN = 6, RIGHTDOWN = 7;
    private Context context;
    private int pageIndex;
    /**
     * Shared MATCH_PARENT params so the inflated root fills this layout. Inflating with a null
     * parent drops the root's own XML layout params, so they have to be set by hand.
     */
    private LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * The entry handed in by setConfig. loadConfig reads it, saveConfig overwrites it, and
     * setRockerMode reads its R field when it is not null.
     */
    private ConfigEntry config;
    private View rootView;
    private View linkMouseView, mouseLayout, slidingLayout, rockerLayout;
    private MySeekbar intervalSeekbar, continuedSeekbar, linkMouseSeekbar, skillSeekbar, upStep, downStep, leftStep, rightStep, leftUpStep, leftDownStep, rightUpStep, rightDownStep, leftRockerSeekbar, rightRockerSeekbar;
    private TextView introText;
    private ImageView normalPressIcon, slidingIcon, rockerIcon, linkMouseIcon, upIcon, downIcon, leftIcon, rightIcon, leftUpIcon, leftDownIcon, rightUpIcon, rightDownIcon, leftRockerIcon, rightRockerIcon, skill1Icon, skill2Icon, skill3Icon, skill4Icon, reverseModeIcon, routineCastingIcon, quickCastingIcon, leftMouseCastingIcon;
    /**
     * -1 means nothing is shown yet. 0 is normal press, 1 slide, 2 rocker link and 3 mouse link,
     * the same values that saveConfig switches on.
     */
    private int mode = -1;
    private int slideDirection = -1;
    /**
     * 0 means no rocker is chosen, 1 the left rocker and 2 the right rocker.
     */
    private int rockerMode = 0;
    /**
     * Bit 1 and bit 2 are the two skill options of whichever rocker is chosen. The left rocker
     * maps them to skill1/skill2 and the right rocker to skill3/skill4, so switching rockers must
     * clear them.
     */
    private int skillFlags = 0;
    /**
     * 0 means no cast mode, then 1, 2 or 4. The value 4 is also the literal bit that saveConfig
     * ORs into P and that loadConfig tests for.
     */
    private int castMode = 0;
    private boolean reverseMode = false;

    public DefineFragment(Context context) {
        // Chains to the two-argument constructor, so both ways of building the view go through the
        // same inflate and setup steps.
        this(context, null);
    }

    public DefineFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Every view field is looked up below, before resetViews runs, because resetViews and the
        // set methods use those fields without null checks.
        rootView = View.inflate(context, R.layout.fragment_macro_key, null);
        rootView.setLayoutParams(layoutParams);
        this.addView(rootView);
        linkMouseView = rootView.findViewById(R.id.rl_link_mouse);
        linkMouseIcon = (ImageView) rootView.findViewById(R.id.iv_link_mouse);
        mouseLayout = rootView.findViewById(R.id.rl_mouse);
        linkMouseSeekbar = (MySeekbar) rootView.findViewById(R.id.link_mouse_seekbar);
        skillSeekbar = (MySeekbar) rootView.findViewById(R.id.skill_seekbar);
        introText = (TextView) rootView.findViewById(R.id.tv_function_introduction);
        intervalSeekbar = (MySeekbar) rootView.findViewById(R.id.interval_time_seekbar);
        continuedSeekbar = (MySeekbar) rootView.findViewById(R.id.continued_time_seekbar);
        normalPressIcon = (ImageView) rootView.findViewById(R.id.iv_normalpress);
        slidingIcon = (ImageView) rootView.findViewById(R.id.iv_sliding);
        rockerIcon = (ImageView) rootView.findViewById(R.id.iv_rocker);
        slidingLayout = rootView.findViewById(R.id.ll_slidingmode);
        rockerLayout = rootView.findViewById(R.id.ll_rocker);
        upIcon = (ImageView) rootView.findViewById(R.id.iv_u);
        downIcon = (ImageView) rootView.findViewById(R.id.iv_d);
        leftIcon = (ImageView) rootView.findViewById(R.id.iv_l);
        rightIcon = (ImageView) rootView.findViewById(R.id.iv_r);
        leftUpIcon = (ImageView) rootView.findViewById(R.id.iv_lu);
        leftDownIcon = (ImageView) rootView.findViewById(R.id.iv_ld);
        rightUpIcon = (ImageView) rootView.findViewById(R.id.iv_ru);
        rightDownIcon = (ImageView) rootView.findViewById(R.id.iv_rd);
        upStep = (MySeekbar) rootView.findViewById(R.id.u_step);
        downStep = (MySeekbar) rootView.findViewById(R.id.d_step);
        leftStep = (MySeekbar) rootView.findViewById(R.id.l_step);
        rightStep = (MySeekbar) rootView.findViewById(R.id.r_step);
        leftUpStep = (MySeekbar) rootView.findViewById(R.id.lu_step);
        leftDownStep = (MySeekbar) rootView.findViewById(R.id.ld_step);
        rightUpStep = (MySeekbar) rootView.findViewById(R.id.ru_step);
        rightDownStep = (MySeekbar) rootView.findViewById(R.id.rd_step);
        leftRockerIcon = (ImageView) rootView.findViewById(R.id.iv_left_rocker);
        leftRockerSeekbar = (MySeekbar) rootView.findViewById(R.id.left_rocker_seekbar);
        rightRockerIcon = (ImageView) rootView.findViewById(R.id.iv_right_rocker);
        rightRockerSeekbar = (MySeekbar) rootView.findViewById(R.id.right_rocker_seekbar);
        skill1Icon = (ImageView) rootView.findViewById(R.id.iv_1);
        skill2Icon = (ImageView) rootView.findViewById(R.id.iv_2);
        skill3Icon = (ImageView) rootView.findViewById(R.id.iv_3);
        skill4Icon = (ImageView) rootView.findViewById(R.id.iv_4);
        routineCastingIcon = (ImageView) rootView.findViewById(R.id.iv_routine_casting_skills);
        quickCastingIcon = (ImageView) rootView.findViewById(R.id.iv_quick_casting_skills);
        leftMouseCastingIcon = (ImageView) rootView.findViewById(R.id.iv_Left_mouse_button_casting);
        reverseModeIcon = (ImageView) rootView.findViewById(R.id.iv_reverse_mode);
        // The widgets get their default ranges and normal-press state first, and the click
        // handlers are wired after that, so the page looks the same whether or not setConfig is
        // ever called.
        resetViews();
        bindClickListeners();
    }

    private void bindClickListeners() {
        // Each option row's click goes to a handler that only calls one of the set methods. The
        // handlers hold the page state in fields; the clicks themselves carry no data.
        rootView.findViewById(R.id.rl_normalpress).setOnClickListener(e -> onNormalPressClick(e));
        rootView.findViewById(R.id.rl_sliding).setOnClickListener(e -> onSlidingClick(e));
        rootView.findViewById(R.id.rl_rocker).setOnClickListener(e -> onRockerClick(e));
        linkMouseView.setOnClickListener(e -> onLinkMouseClick(e));
        rootView.findViewById(R.id.rl_u).setOnClickListener(e -> onUpClick(e));
        rootView.findViewById(R.id.rl_d).setOnClickListener(e -> onDownClick(e));
        rootView.findViewById(R.id.rl_l).setOnClickListener(e -> onLeftClick(e));
        rootView.findViewById(R.id.rl_r).setOnClickListener(e -> onRightClick(e));
        rootView.findViewById(R.id.rl_lu).setOnClickListener(e -> onLeftUpClick(e));
        rootView.findViewById(R.id.rl_ru).setOnClickListener(e -> onRightUpClick(e));
        rootView.findViewById(R.id.rl_ld).setOnClickListener(e -> onLeftDownClick(e));
        rootView.findViewById(R.id.rl_rd).setOnClickListener(e -> onRightDownClick(e));
        rootView.findViewById(R.id.rl_left_rocker).setOnClickListener(e -> onLeftRockerClick(e));
        rootView.findViewById(R.id.rl_right_rocker).setOnClickListener(e -> onRightRockerClick(e));
        rootView.findViewById(R.id.rl_1).setOnClickListener(e -> onSkill1Click(e));
        rootView.findViewById(R.id.rl_2).setOnClickListener(e -> onSkill2Click(e));
        rootView.findViewById(R.id.rl_3).setOnClickListener(e -> onSkill3Click(e));
        rootView.findViewById(R.id.rl_4).setOnClickListener(e -> onSkill4Click(e));
        rootView.findViewById(R.id.rl_routine_casting_skills).setOnClickListener(e -> onRoutineCastingClick(e));
        rootView.findViewById(R.id.rl_quick_casting_skills).setOnClickListener(e -> onQuickCastingClick(e));
        rootView.findViewById(R.id.rl_Left_mouse_button_casting).setOnClickListener(e -> onLeftMouseCastingClick(e));
        rootView.findViewById(R.id.rl_reverse_mode).setOnClickListener(e -> onReverseModeClick(e));
    }

    @Override
    public void init() {
        // Starts the page over by rebuilding the same defaults the constructor applies, including
        // the seekbar ranges.
        resetViews();
    }

    /**
     * Brings every widget and state field back to normal press. The ranges are set here as well as
     * the progress, so the limits that saveConfig relies on for packing bytes are always in place.
     */
    private void resetViews() {
        clearSelection();
        // setMode returns early when asked for the current mode, so mode is forced to -1 here to
        // make sure the later setMode(0) really redraws the normal-press state.
        mode = -1;
        // The rocker row is hidden when VariableData.deviceType is 0 or 3. The right rocker is hidden when
        // it is 1, and the link mouse row only shows when it is 0.
        if (VariableData.deviceType == 0 || VariableData.deviceType == 3) {
            rootView.findViewById(R.id.rl_rocker).setVisibility(GONE);
        } else {
            rootView.findViewById(R.id.rl_rocker).setVisibility(VISIBLE);
            View rightRocker = rockerLayout.findViewById(R.id.right_rocker);
            rightRocker.setVisibility(VISIBLE);
            if (VariableData.deviceType == 1) rightRocker.setVisibility(GONE);
        }
        if (VariableData.deviceType == 0) {
            linkMouseView.setVisibility(View.VISIBLE);
        } else {
            linkMouseView.setVisibility(View.GONE);
        }
        // clearSelection already zeroed skillFlags. rockerMode and castMode are reset here so the
        // later setCastMode(0) finds no previous icon to unhighlight, and so the first rocker
        // click is not skipped as a repeat.
        skillFlags = 0;
        rockerMode = 0;
        castMode = 0;
        setMode(0);

        // The range 0..200 fits in one byte, which matters because saveConfig packs this value
        // into the high byte of D and the continued value into the low byte.
        intervalSeekbar.setRange(0, 200);
        intervalSeekbar.setUnit(0.03);
        intervalSeekbar.setUnitName("s");
        intervalSeekbar.setProgress(0);

        continuedSeekbar.setRange(0, 200);
        continuedSeekbar.setUnit(0.03);
        continuedSeekbar.setUnitName("s");
        continuedSeekbar.setProgress(0);
        // Steps run from 1 to 127, the largest positive signed byte. saveConfig negates them for
        // left and down, and loadConfig reads each one back as a signed byte, so a step of -127
        // still round-trips.
        upStep.setRange(1, 127);
        // A step left at 1 is the signal that setSlideDirection uses to swap in 25 on the first
        // click.
        upStep.setProgress(1);
        downStep.setRange(1, 127);
        downStep.setProgress(1);
        leftStep.setRange(1, 127);
        leftStep.setProgress(1);
        rightStep.setRange(1, 127);
        rightStep.setProgress(1);
        leftUpStep.setRange(1, 127);
        leftUpStep.setProgress(1);
        leftDownStep.setRange(1, 127);
        leftDownStep.setProgress(1);
        rightUpStep.setRange(1, 127);
        rightUpStep.setProgress(1);
        rightDownStep.setRange(1, 127);
        rightDownStep.setProgress(1);

        // Each of these two values fills one byte of R in mouse-link mode, so both are kept within
        // 0..127.
        linkMouseSeekbar.setRange(0, 127);
        linkMouseSeekbar.setProgress(0);
        skillSeekbar.setRange(0, 127);
        skillSeekbar.setProgress(0);


        // castMode is already 0 at this point, so this call only clears the three cast icons.
        setCastMode(0);
        setReverseMode(false);

        linkMouseSeekbar.setEnable(true);
        skillSeekbar.setEnable(true);
    }


    /**
     * Decodes the stored entry into the widgets and then selects the matching mode. Each branch
     * sets up its sub-options first and calls setMode last, because setMode reads slideDirection,
     * rockerMode and castMode to pick the intro text and the defaults.
     */
    private void loadConfig() {
        // Interval comes from the high byte of D and continued time from the low byte. For
        // example, D = 0x0A05 gives interval 10 and continued 5.
        intervalSeekbar.setProgress(config.D >> 8);
        continuedSeekbar.setProgress(config.D & 0xFF);
        // Starts at 3 so that, in the rocker branch, a type holding both the ATTNEATIVE and
        // ATTEXCLUSIVE bits leaves index 3 and selects both skill flags. In the slide branch every
        // case overwrites it.
        int index = 3;
        if (config.M == ConfigJNIParser.MSLIDE()) {
            // 高字节为水平步长（负为左），低字节为垂直步长（负为下）
            byte h = (byte) (config.R >> 8), l = (byte) (config.R & 0XFF);
            // With h == 0 the slide is vertical. For example, R = 0x00E7 gives l = -25, so the
            // direction is DOWN with a step of 25.
            if (h == 0) {
                if (l >= 0) {
                    index = UP;
                    upStep.setProgress(l);
                } else {
                    index = DOWN;
                    downStep.setProgress(-l);
                }
            } else if (h < 0) {
                if (l == 0) {
                    index = LEFT;
                    leftStep.setProgress(-h);
                } else if (l < 0) {
                    index = LEFTDOWN;
                    leftDownStep.setProgress(-h);
                } else {
                    index = LEFTUP;
                    leftUpStep.setProgress(-h);
                }
            } else {
                if (l == 0) {
                    index = RIGHT;
                    rightStep.setProgress(h);
                } else if (l < 0) {
                    index = RIGHTDOWN;
                    rightDownStep.setProgress(h);
                } else {
                    index = RIGHTUP;
                    rightUpStep.setProgress(h);
                }
            }
            // isClick is false, so a loaded step of 1 stays at 1 and is not bumped to 25.
            setSlideDirection(index, false);
            setMode(1);
        } else if (config.M == ConfigJNIParser.MLKL() || config.M == ConfigJNIParser.MLKR()) {
            // With isClick false and config set, the chosen rocker's seekbar takes R as its
            // progress. The rocker must be set before toggleSkillFlag, because toggleSkillFlag
            // chooses icons by rockerMode.
            setRockerMode(config.M == ConfigJNIParser.MLKL() ? 1 : 2, false);
            // The base ATTDEFINE is subtracted from P, which leaves only the option bits that
            // saveConfig ORed on top of it.
            int type = config.P - ConfigJNIParser.ATTDEFINE();
            if (type == ConfigJNIParser.ATTNEATIVE()) {
                index = 1;
            } else if (type == ConfigJNIParser.ATTEXCLUSIVE()) {
                index = 2;
            } else if (type != (ConfigJNIParser.ATTNEATIVE() | ConfigJNIParser.ATTEXCLUSIVE())) {
                index = type;
            }
            toggleSkillFlag(index);
            setMode(2);
        } else if (config.M == ConfigJNIParser.MASSOCIATEMOUSEPOINTING()) {
            int type = config.P - ConfigJNIParser.ATTDEFINE();
            // Routine casting writes no cast bit, so a type of 0, or one holding only the reverse
            // bit, still means cast mode 1.
            if (type == ConfigJNIParser.ATTNEATIVE() || type == 0) {
                setCastMode(1);
            } else if ((type & ConfigJNIParser.ATTIntelligentcastingskills()) == ConfigJNIParser.ATTIntelligentcastingskills()) {
                setCastMode(2);
            } else if ((type & 4) == 4) {
                setCastMode(4);
            }
            // Checked apart from the cast mode, so reverse can go together with any cast mode. For
            // example, type = ATTNEATIVE gives cast mode 1 with reverse on.
            if ((type & ConfigJNIParser.ATTNEATIVE()) == ConfigJNIParser.ATTNEATIVE()) {
                setReverseMode(true);
            }
            // Mirrors saveConfig: the low byte of R goes to the link-mouse seekbar and the high
            // byte to the skill seekbar.
            linkMouseSeekbar.setProgress(config.R & 0xFF);
            skillSeekbar.setProgress(config.R >> 8);
            setMode(3);
        } else {
            // Any other M, including MKEYNORMAL, shows the entry as a normal press.
            setMode(0);
        }
    }

    /**
     * 单击按钮
     *
     * @param view
     */
    private void onNormalPressClick(View view) {
        setMode(0);
    }

    /**
     * 滑屏模式按钮
     *
     * @param view
     */
    private void onSlidingClick(View view) {
        setMode(1);
    }

    /**
     * 摇杆模式按钮
     *
     * @param view
     */
    private void onRockerClick(View view) {
        // The left rocker is picked first so that setMode(2) has a rocker mode for its intro text.
        // If the left rocker is already chosen, the call returns early and its settings are kept.
        setRockerMode(1, true);
        setMode(2);
    }

    /**
     * 关联鼠标按钮
     *
     * @param view
     */
    private void onLinkMouseClick(View view) {
        setMode(3);
    }

    /**
     * 向上滑屏按钮
     *
     * @param view
     */
    private void onUpClick(View view) {
        setSlideDirection(UP, true);
    }

    /**
     * 向下滑屏按钮
     *
     * @param view
     */
    private void onDownClick(View view) {
        setSlideDirection(DOWN, true);
    }

    /**
     * 向左滑屏按钮
     *
     * @param view
     */
    private void onLeftClick(View view) {
        setSlideDirection(LEFT, true);
    }

    /**
     * 向右滑屏按钮
     *
     * @param view
     */
    private void onRightClick(View view) {
        setSlideDirection(RIGHT, true);
    }

    /**
     * 向左上滑屏按钮
     *
     * @param view
     */
    private void onLeftUpClick(View view) {
        setSlideDirection(LEFTUP, true);
    }

    /**
     * 向右上滑屏按钮
     *
     * @param view
     */
    private void onRightUpClick(View view) {
        setSlideDirection(RIGHTUP, true);
    }

    /**
     * 向左下滑屏按钮
     *
     * @param view
     */
    private void onLeftDownClick(View view) {
        setSlideDirection(LEFTDOWN, true);
    }

    /**
     * 向右下滑屏按钮
     *
     * @param view
     */
    private void onRightDownClick(View view) {
        setSlideDirection(RIGHTDOWN, true);
    }

    /**
     * 左摇杆按钮
     *
     * @param view
     */
    private void onLeftRockerClick(View view) {
        setRockerMode(1, true);
    }

    /**
     * 右摇杆按钮
     *
     * @param view
     */
    private void onRightRockerClick(View view) {
        setRockerMode(2, true);
    }

    /**
     * 技能1按钮
     *
     * @param view
     */
    private void onSkill1Click(View view) {
        // Skills 1 and 2 belong to the left rocker and are ignored while any other rocker is
        // chosen.
        if (rockerMode != 1) return;
        toggleSkillFlag(1);
    }

    /**
     * 技能2按钮
     *
     * @param view
     */
    private void onSkill2Click(View view) {
        if (rockerMode != 1) return;
        toggleSkillFlag(2);
    }

    /**
     * 技能3按钮
     *
     * @param view
     */
    private void onSkill3Click(View view) {
        // Skills 3 and 4 reuse flag bits 1 and 2, but only when the right rocker is chosen.
        if (rockerMode != 2) return;
        toggleSkillFlag(1);
    }

    /**
     * 技能4按钮
     *
     * @param view
     */
    private void onSkill4Click(View view) {
        if (rockerMode != 2) return;
        toggleSkillFlag(2);
    }

    /**
     * 常规施法按钮
     *
     * @param view
     */
    private void onRoutineCastingClick(View view) {
        setCastMode(1);
    }

    /**
     * 快速施法按钮
     *
     * @param view
     */
    private void onQuickCastingClick(View view) {
        setCastMode(2);
    }

    /**
     * 左键施法按钮
     *
     * @param view
     */
    private void onLeftMouseCastingClick(View view) {
        setCastMode(4);
    }

    /**
     * 逆向模式按钮
     *
     * @param view
     */
    private void onReverseModeClick(View view) {
        if (reverseMode) {
            setReverseMode(false);
        } else {
            setReverseMode(true);
        }
    }

    /**
     * 逆向模式
     *
     * @param isReverseMode
     */
    private void setReverseMode(boolean isReverseMode) {
        // This check box uses the selected/noselect images, while the radio-style options on the
        // page use shixin/kongxin.
        if (isReverseMode) {
            reverseModeIcon.setImageResource(R.mipmap.ic_selected);
        } else {
            reverseModeIcon.setImageResource(R.mipmap.ic_noselect);
        }
        reverseMode = isReverseMode;
    }


    /**
     * 切换滑屏方向
     *
     * @param index
     */
    private void setSlideDirection(int index, boolean isClick) {
        // Picking the direction that is already shown does nothing, so its step value and its
        // enabled state are kept.
        if (index == slideDirection) return;
        // Must run while slideDirection still holds the old value, because clearSlideDirection
        // switches on it to find which icon to empty and which step to disable.
        clearSlideDirection();
        switch (index) {
            case UP:
                introText.setText(R.string.up_sliding_screen_function_introduce);
                upIcon.setImageResource(R.mipmap.ic_shixin);
                upStep.setEnable(true);
                // On a click, a step still at its reset value of 1 jumps to 25, which gives a
                // usable default. When loading, isClick is false, so a stored 1 is kept.
                if (upStep.getProgress() == 1 && isClick){
                    upStep.setProgress(25);
                }
                break;
            case DOWN:
                introText.setText(R.string.down_sliding_screen_function_introduce);
                downIcon.setImageResource(R.mipmap.ic_shixin);
                downStep.setEnable(true);
                if (downStep.getProgress() == 1 && isClick) {
                    downStep.setProgress(25);
                }
                break;
            case LEFT:
                introText.setText(R.string.left_sliding_screen_function_introduce);
                leftStep.setEnable(true);
                leftIcon.setImageResource(R.mipmap.ic_shixin);
                if (leftStep.getProgress() == 1 && isClick) leftStep.setProgress(25);
                break;
            case RIGHT:
                introText.setText(R.string.right_sliding_screen_function_introduce);
                rightStep.setEnable(true);
                rightIcon.setImageResource(R.mipmap.ic_shixin);
                if (rightStep.getProgress() == 1 && isClick) rightStep.setProgress(25);
                break;
            case LEFTUP:
                introText.setText(R.string.left_up_sliding_screen_function_introduce);
                leftUpIcon.setImageResource(R.mipmap.ic_shixin);
                leftUpStep.setEnable(true);
                if (leftUpStep.getProgress() == 1 && isClick) leftUpStep.setProgress(25);
                break;
            case RIGHTUP:
                introText.setText(R.string.right_up_sliding_screen_function_introduce);
                rightUpIcon.setImageResource(R.mipmap.ic_shixin);
                rightUpStep.setEnable(true);
                if (rightUpStep.getProgress() == 1 && isClick) rightUpStep.setProgress(25);
                break;
            case LEFTDOWN:
                introText.setText(R.string.left_down_sliding_screen_function_introduce);
                leftDownStep.setEnable(true);
                leftDownIcon.setImageResource(R.mipmap.ic_shixin);
                if (leftDownStep.getProgress() == 1 && isClick) leftDownStep.setProgress(25);
                break;
            case RIGHTDOWN:
                introText.setText(R.string.right_down_sliding_screen_function_introduce);
                rightDownStep.setEnable(true);
                rightDownIcon.setImageResource(R.mipmap.ic_shixin);
                if (rightDownStep.getProgress() == 1 && isClick) rightDownStep.setProgress(25);
                break;
        }
        // Stored even when index matches no case. In that case the old direction is cleared and
        // nothing new is highlighted.
        slideDirection = index;
    }

    private void clearSlideDirection() {
        // With slideDirection at -1 no case matches, so nothing changes.
        switch (slideDirection) {
            case UP:
                upIcon.setImageResource(R.mipmap.ic_kongxin);
                upStep.setEnable(false);
                break;
            case DOWN:
                downIcon.setImageResource(R.mipmap.ic_kongxin);
                downStep.setEnable(false);
                break;
            case LEFT:
                leftStep.setEnable(false);
                leftIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case RIGHT:
                rightStep.setEnable(false);
                rightIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case LEFTUP:
                leftUpIcon.setImageResource(R.mipmap.ic_kongxin);
                leftUpStep.setEnable(false);
                break;
            case RIGHTUP:
                rightUpIcon.setImageResource(R.mipmap.ic_kongxin);
                rightUpStep.setEnable(false);
                break;
            case LEFTDOWN:
                leftDownStep.setEnable(false);
                leftDownIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case RIGHTDOWN:
                rightDownStep.setEnable(false);
                rightDownIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
        }
    }

    /**
     * 切换按键模式
     *
     * @param _mode
     */
    private void setMode(int _mode) {
        // Repeating the current mode is a no-op. Callers that need a full redraw set mode to -1
        // first.
        if (_mode == mode) return;
        // Empties the old mode's icon and hides its option panel before the new mode is shown.
        // With mode at -1 nothing is hidden here.
        switch (mode) {
            case 0:
                normalPressIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 1:
                slidingIcon.setImageResource(R.mipmap.ic_kongxin);
                slidingLayout.setVisibility(GONE);
                break;
            case 2:
                rockerIcon.setImageResource(R.mipmap.ic_kongxin);
                rockerLayout.setVisibility(GONE);
                break;
            case 3:
                linkMouseIcon.setImageResource(R.mipmap.ic_kongxin);
                mouseLayout.setVisibility(GONE);
                break;
        }
        switch (_mode) {
            case 0:
                introText.setText(R.string.normalkey_function_introduce);
                normalPressIcon.setImageResource(R.mipmap.ic_shixin);
                break;
            case 1:
                // The slide panel needs a direction. If none is chosen, UP is picked as if
                // clicked, so a fresh UP step of 1 becomes 25.
                if (slideDirection == -1) {
                    setSlideDirection(UP, true);
                }
                // This text is set again here because setSlideDirection is skipped when a
                // direction was already chosen, and the intro text may still show another mode's
                // help.
                switch (slideDirection) {
                    case UP:
                        introText.setText(R.string.up_sliding_screen_function_introduce);
                        break;
                    case DOWN:
                        introText.setText(R.string.down_sliding_screen_function_introduce);
                        break;
                    case LEFT:
                        introText.setText(R.string.left_sliding_screen_function_introduce);
                        break;
                    case RIGHT:
                        introText.setText(R.string.right_sliding_screen_function_introduce);
                        break;
                    case LEFTUP:
                        introText.setText(R.string.left_up_sliding_screen_function_introduce);
                        break;
                    case RIGHTUP:
                        introText.setText(R.string.right_up_sliding_screen_function_introduce);
                        break;
                    case LEFTDOWN:
                        introText.setText(R.string.left_down_sliding_screen_function_introduce);
                        break;
                    case RIGHTDOWN:
                        introText.setText(R.string.right_down_sliding_screen_function_introduce);
                        break;
                }
                slidingIcon.setImageResource(R.mipmap.ic_shixin);
                slidingLayout.setVisibility(VISIBLE);
                break;
            case 2:
                switch (rockerMode) {
                    case 1:
                        introText.setText(R.string.moba_link_left_rocker_function_introduce);
                        break;
                    case 2:
                        introText.setText(R.string.define_link_right_rocker_function_introduce);
                        break;
                }
                // The reverse and exclusive mode help is appended under the rocker text, the same
                // way setRockerMode builds it.
                introText.append("\n\n");
                introText.append(context.getString(R.string.reverse_mode_function_introduce));
                introText.append("\n\n");
                introText.append(context.getString(R.string.exclusive_mode_function_introduce));
                rockerIcon.setImageResource(R.mipmap.ic_shixin);
                rockerLayout.setVisibility(VISIBLE);
                break;
            case 3:
                linkMouseIcon.setImageResource(R.mipmap.ic_shixin);
                mouseLayout.setVisibility(VISIBLE);
                // Mouse link always shows a cast mode: if none was chosen, routine casting (1) is
                // picked.
                if (castMode == 0){
                    setCastMode(1);
                }
                break;
        }
        mode = _mode;
    }

    /**
     * Empties the icons and panels of every mode and clears slideDirection and skillFlags. mode,
     * rockerMode and castMode are left as they are, so callers reset those themselves. The step
     * seekbars are not touched either.
     */
    private void clearSelection() {
        introText.setText("");
        slidingLayout.setVisibility(GONE);
        rockerLayout.setVisibility(GONE);
        normalPressIcon.setImageResource(R.mipmap.ic_kongxin);
        slidingIcon.setImageResource(R.mipmap.ic_kongxin);
        rockerIcon.setImageResource(R.mipmap.ic_kongxin);
        slideDirection = -1;
        skillFlags = 0;
        skill1Icon.setImageResource(R.mipmap.ic_noselect);
        skill2Icon.setImageResource(R.mipmap.ic_noselect);
        leftRockerSeekbar.setProgress(0);
        leftRockerIcon.setImageResource(R.mipmap.ic_kongxin);
        leftRockerSeekbar.setEnable(false);
        skill3Icon.setImageResource(R.mipmap.ic_noselect);
        skill4Icon.setImageResource(R.mipmap.ic_noselect);
        rightRockerSeekbar.setProgress(0);
        rightRockerIcon.setImageResource(R.mipmap.ic_kongxin);
        rightRockerSeekbar.setEnable(false);
        linkMouseIcon.setImageResource(R.mipmap.ic_kongxin);
        routineCastingIcon.setImageResource(R.mipmap.ic_noselect);
        quickCastingIcon.setImageResource(R.mipmap.ic_noselect);
        leftMouseCastingIcon.setImageResource(R.mipmap.ic_noselect);
        mouseLayout.setVisibility(GONE);
    }


    /**
     * 设置左摇杆或右摇杆模式
     *
     * @param rMode
     */
    private void setRockerMode(int rMode, boolean isClick) {
        // Choosing the same rocker again returns at once, so its seekbar value and skill flags
        // stay as they are.
        if (this.rockerMode == rMode) return;
        // The old rocker's skill icons, seekbar and highlight are cleared, and skillFlags is
        // zeroed because the same two bits would otherwise carry over to the other rocker's
        // skills.
        switch (rockerMode) {
            case 1:
                skillFlags = 0;
                skill1Icon.setImageResource(R.mipmap.ic_noselect);
                skill2Icon.setImageResource(R.mipmap.ic_noselect);
                leftRockerSeekbar.setProgress(0);
                leftRockerIcon.setImageResource(R.mipmap.ic_kongxin);
                leftRockerSeekbar.setEnable(false);
                break;
            case 2:
                skillFlags = 0;
                skill3Icon.setImageResource(R.mipmap.ic_noselect);
                skill4Icon.setImageResource(R.mipmap.ic_noselect);
                rightRockerSeekbar.setProgress(0);
                rightRockerIcon.setImageResource(R.mipmap.ic_kongxin);
                rightRockerSeekbar.setEnable(false);
                break;
        }
        switch (rMode) {
            case 1:
				// A click, or having no entry at all, starts the seekbar at 10. Only a load
				// (isClick false with an entry set) takes the stored R.
				if (config != null) {
					if (isClick) {
						leftRockerSeekbar.setProgress(10);
					} else {
						leftRockerSeekbar.setProgress(config.R);
					}
				} else {
					leftRockerSeekbar.setProgress(10);
				}
                introText.setText(R.string.moba_link_left_rocker_function_introduce);
                leftRockerIcon.setImageResource(R.mipmap.ic_shixin);
                leftRockerSeekbar.setEnable(true);
                break;
            case 2:
				if (config != null) {
					if (isClick) {
						rightRockerSeekbar.setProgress(10);
					} else {
						rightRockerSeekbar.setProgress(config.R);
					}
				} else {
					rightRockerSeekbar.setProgress(10);
				}
                introText.setText(R.string.define_link_right_rocker_function_introduce);
                rightRockerIcon.setImageResource(R.mipmap.ic_shixin);
                rightRockerSeekbar.setEnable(true);
                break;
        }
        // The text is rebuilt here because setMode(2) is skipped while already in rocker mode, yet
        // a rocker switch must still refresh it.
        introText.append("\n\n");
        introText.append(context.getString(R.string.reverse_mode_function_introduce));
        introText.append("\n\n");
        introText.append(context.getString(R.string.exclusive_mode_function_introduce));
        rockerMode = rMode;
    }

    /**
     * 切换辅助技能标识
     *
     * @param index
     */
    private void toggleSkillFlag(int index) {
        // Lights the icon for index first, then flips the bit. Example: with flags 0, index 1
        // lights skill1 and flags become 1. A second call lights skill1, finds bit 1 set, swaps in
        // the noselect image and brings flags back to 0.
        if (rockerMode == 1) {
            switch (index) {
                case 1:
                    skill1Icon.setImageResource(R.mipmap.ic_selected);
                    break;
                case 2:
                    skill2Icon.setImageResource(R.mipmap.ic_selected);
                    break;
                case 3:
                    skill1Icon.setImageResource(R.mipmap.ic_selected);
                    skill2Icon.setImageResource(R.mipmap.ic_selected);
                    break;
            }
            if ((skillFlags & index) == index) {
                switch (skillFlags & index) {
                    case 1:
                        skill1Icon.setImageResource(R.mipmap.ic_noselect);
                        skillFlags -= index;
                        break;
                    case 2:
                        skill2Icon.setImageResource(R.mipmap.ic_noselect);
                        skillFlags -= index;
                        break;
                }
            } else {
                // Adding is the same as setting a bit here, because this branch only runs when the
                // bits of index are not all set already.
                skillFlags += index;
            }
        } else if (rockerMode == 2) {
            switch (index) {
                case 1:
                    skill3Icon.setImageResource(R.mipmap.ic_selected);
                    break;
                case 2:
                    skill4Icon.setImageResource(R.mipmap.ic_selected);
                    break;
                case 3:
                    skill3Icon.setImageResource(R.mipmap.ic_selected);
                    skill4Icon.setImageResource(R.mipmap.ic_selected);
                    break;
            }
            if ((skillFlags & index) == index) {
                switch (skillFlags & index) {
                    case 1:
                        skill3Icon.setImageResource(R.mipmap.ic_noselect);
                        skillFlags -= index;
                        break;
                    case 2:
                        skill4Icon.setImageResource(R.mipmap.ic_noselect);
                        skillFlags -= index;
                        break;
                }
            } else {
                skillFlags += index;
            }
        }
    }

    /**
     * 设置释放技能时的鼠标状态
     *
     * @param newCastMode
     */
    private void setCastMode(int newCastMode) {
        // Unlike the other set methods, this one does not return early on the same value, so
        // calling it again just sets the same icon again.
        switch (this.castMode) {
            case 1:
                routineCastingIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 2:
                quickCastingIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 4:
                leftMouseCastingIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
        }
        // Values other than 0, 1, 2 and 4 match no case: every icon stays unlit, but the value is
        // still stored.
        switch (newCastMode) {
            case 1:
                routineCastingIcon.setImageResource(R.mipmap.ic_shixin);
                break;
            case 2:
                quickCastingIcon.setImageResource(R.mipmap.ic_shixin);
                break;
            case 4:
                leftMouseCastingIcon.setImageResource(R.mipmap.ic_shixin);
                break;
            case 0:
                routineCastingIcon.setImageResource(R.mipmap.ic_kongxin);
                quickCastingIcon.setImageResource(R.mipmap.ic_kongxin);
                leftMouseCastingIcon.setImageResource(R.mipmap.ic_kongxin);
        }
        castMode = newCastMode;
    }


    @Override
    public void saveConfig() {
        config.clear();
        config.pageIndex = pageIndex;
        // Example: interval 10 and continued 5 pack to (10 << 8) | 5 = 0x0A05. Both ranges top out
        // at 200, so neither value spills past its byte.
        config.D = ((intervalSeekbar.getProgress() << 8) | continuedSeekbar.getProgress());
        // P starts at the ATTDEFINE base, and each mode then ORs its option bits on top.
        // loadConfig subtracts the same base to get them back.
        config.P = ConfigJNIParser.ATTDEFINE();
        switch (mode) {
            case 0:
                config.M = ConfigJNIParser.MKEYNORMAL();
                break;
            case 1:
                config.M = ConfigJNIParser.MSLIDE();
                switch (slideDirection) {
                    case UP:
                        config.R = upStep.getProgress();
                        break;
                    case DOWN:
                        // Masking keeps only the byte of the negative value. For example, a DOWN
                        // step of 25 gives -25 & 0xFF = 0xE7, which loadConfig reads back as the
                        // signed byte -25.
                        config.R = (-downStep.getProgress()) & 0xFF;
                        break;
                    case LEFT:
                        // The horizontal step goes into the high byte. For example, LEFT 25 gives
                        // (-25 << 8) & 0xFF00 = 0xE700.
                        config.R = (((-leftStep.getProgress()) << 8) & 0xFF00);
                        break;
                    case RIGHT:
                        config.R = ((rightStep.getProgress() << 8) & 0xFF00);
                        break;
                    case LEFTUP:
                        // A diagonal writes the same step on both axes. For example, LEFTUP 25
                        // gives 0x19 | 0xE700 = 0xE719.
                        config.R = leftUpStep.getProgress();
                        config.R |= (((-leftUpStep.getProgress()) << 8) & 0xFF00);
                        break;
                    case RIGHTUP:
                        config.R = rightUpStep.getProgress();
                        config.R |= ((rightUpStep.getProgress() << 8) & 0xFF00);
                        break;
                    case LEFTDOWN:
                        config.R = (-leftDownStep.getProgress()) & 0xFF;
                        config.R |= (((-leftDownStep.getProgress()) << 8) & 0xFF00);
                        break;
                    case RIGHTDOWN:
                        // Example: RIGHTDOWN 25 gives 0xE7 | 0x1900 = 0x19E7. loadConfig then sees
                        // h = 25 > 0 and l = -25 < 0, which is RIGHTDOWN.
                        config.R = (-rightDownStep.getProgress()) & 0xFF;
                        config.R |= ((rightDownStep.getProgress() << 8) & 0xFF00);
                        break;
                }
                break;
            case 2:
                switch (rockerMode) {
                    case 1:
                        config.M = ConfigJNIParser.MLKL();
                        config.R = leftRockerSeekbar.getProgress();
                        break;
                    case 2:
                        config.M = ConfigJNIParser.MLKR();
                        config.R = rightRockerSeekbar.getProgress();
                        break;
                }
                // Flag 1 adds the ATTNEATIVE bit and flag 2 the ATTEXCLUSIVE bit. When both are
                // set, loadConfig finds that combination and restores index 3.
                switch (skillFlags) {
                    case 1:
                        config.P |= ConfigJNIParser.ATTNEATIVE();
                        break;
                    case 2:
                        config.P |= ConfigJNIParser.ATTEXCLUSIVE();
                        break;
                    case 3:
                        config.P |= ConfigJNIParser.ATTNEATIVE();
                        config.P |= ConfigJNIParser.ATTEXCLUSIVE();
                        break;
                }
                break;
            case 3:
                config.M = ConfigJNIParser.MASSOCIATEMOUSEPOINTING();
                // The skill value goes in the high byte and the link-mouse value in the low byte.
                // For example, 20 and 30 give (20 << 8) | 30 = 0x141E.
                config.R = (skillSeekbar.getProgress() << 8) | linkMouseSeekbar.getProgress();
                // Routine casting (1) adds no bit, which is why loadConfig treats a type of 0 as
                // cast mode 1.
                if (castMode == 2) {
                    config.P |= ConfigJNIParser.ATTIntelligentcastingskills();
                } else if (castMode == 4) {
                    config.P |= 4;
                }
                if (reverseMode) {
                    config.P |= ConfigJNIParser.ATTNEATIVE();
                }
                break;
        }
    }

    @Override
    public void setConfig(ConfigEntry config, int pageIndex) {
        // The page index is kept so that saveConfig can write it back into the entry.
        this.pageIndex = pageIndex;
        this.config = config;
        loadConfig();
    }

    @Override
    public void reset() {
        // Must run before clearSelection sets slideDirection to -1, or the old direction's icon
        // would stay lit and its step would stay enabled.
        clearSlideDirection();
        clearSelection();
        // The page goes back to normal press, as init leaves it, so neither the next load nor
        // saveConfig meets the mode shown before.
        mode = -1;
        rockerMode = 0;
        setCastMode(0);
        setReverseMode(false);
        setMode(0);
        // Steps go back to 1 so that the next direction click bumps them to 25 again.
        upStep.setProgress(1);
        downStep.setProgress(1);
        leftStep.setProgress(1);
        rightStep.setProgress(1);
        leftUpStep.setProgress(1);
        rightUpStep.setProgress(1);
        leftDownStep.setProgress(1);
        rightDownStep.setProgress(1);
    }
}
