/*
 * Lets a user edit one key entry of a configuration page by picking one of six modes, numbered 0
 * to 5, and setting option bits and time sliders for it. The view turns that choice into the M, P
 * and D fields of a ConfigEntry. setConfig binds an entry, and for the four M codes this page
 * handles, refreshFromConfig decodes those fields into the mode and widget states. saveConfig
 * encodes them back into the entry. The shared state is the current mode plus four per-mode flag
 * ints, and setMode keeps icons and slider enable states in step with mode.
 * VariableData.deviceType chooses the layout and the D encoding: with 0, D packs a reset time
 * above bit 8 and a duration in the low byte; otherwise one "old" duration slider supplies all of
 * D.
 */
package com.pelriren.geekgamer.fragment;

import android.app.Service;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.widget.MySeekbar;
import com.pelriren.geekgamer.widget.SlowScrollView;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import app.evmelix.floatview.FloatKeyboardManager;
import app.evmelix.floatview.MessageToast;
import app.config.data.ConfigEntry;
import app.config.data.VariableData;

/**
 * A RelativeLayout whose only child is the inflated scroll view. It implements GunPageCallback, so
 * a host can drive it through init, setConfig, saveConfig and reset. setConfig must run before
 * saveConfig, because saveConfig writes into the bound entry.
 */
public class NormalKeyFragment extends RelativeLayout implements GunPageCallback {

    /**
     * The constructing context cast to Service. It is used as the toast context in setMode and to
     * reach the application's float keyboard manager in reset.
     */
    private Service hostService;

    private SlowScrollView scrollView;

    private ImageView normalKeyModeIcon;
    private ImageView continuousClickIcon;
    private ImageView pressClickIcon;
    private ImageView liftUpClickIcon;
    private ImageView pressUpClickIcon;
    private ImageView linkMousePointIcon;
    private ImageView pressToPreventVisualAngleIcon;
    private ImageView liftToPreventVisualAngleIcon;
    private ImageView resetWasdIcon;
    private ImageView resetMouseIcon;
    private ImageView resetWasdIcon1;
    private ImageView resetMouseIcon1;
    private ImageView resetWasdIcon2;
    private ImageView resetMouseIcon2;
    private ImageView resetWasdIcon3;
    private ImageView resetMouseIcon3;


    /**
     * setMode rewrites this text with the introduction string of the newly selected mode.
     */
    private TextView functionIntroductionText;
    /**
     * The four rows and oldDescriptionLayout are shown only when deviceType is 0; resetViews hides
     * them for any other device type.
     */
    private View firstRow;
    private View secondRow;
    private View thirdRow;
    private View fourthRow;
    private View oldDescriptionLayout;
    private MySeekbar continuousClickSeekbar;
    private MySeekbar durationSeekbar;
    private MySeekbar durationSeekbar1;
    private MySeekbar durationSeekbar2;
    private MySeekbar resetTimeSeekbar;
    private MySeekbar resetTimeSeekbar1;
    private MySeekbar resetTimeSeekbar2;
    private MySeekbar resetTimeSeekbar3;
    /**
     * These three sliders replace the duration and reset-time pairs when deviceType is not 0.
     * Their progress is stored as the whole of D, without byte packing.
     */
    private MySeekbar oldDurationSeekbar1;
    private MySeekbar oldDurationSeekbar2;
    private MySeekbar oldDurationSeekbar3;
    private TextView oldDurationText1;
    private TextView oldDurationText2;
    private TextView oldDurationText3;

    /**
     * The selected mode, 0 to 5. setMode compares against it and saveConfig switches on it. It
     * starts at 0, which is also the mode resetViews asks for.
     */
    private int mode = 0;
    
    /**
     * Bound by setConfig and dereferenced by refreshFromConfig and saveConfig, so it is null until
     * setConfig runs.
     */
    private ConfigEntry config;
    /**
     * The entry's page index, copied into config.pageIndex on every save.
     */
    private int position;

    /**
     * Option bits for mode 0 (0x08, 0x10, 0x20, 0x40), toggled by the four mode-0 icons and saved
     * as P.
     */
    private int normalKeyFlags = 0;
    /**
     * Option bits for modes 2, 3 and 4. Clicks toggle only 0x20 and 0x40, but refreshFromConfig
     * loads P & 0x78, so 0x08 and 0x10 can also be present.
     */
    private int pressDownFlags = 0;
    private int liftUpFlags = 0;
    private int pressUpFlags = 0;
    /**
     * Makes the inflated scroll view fill this layout.
     */
    private RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    /**
     * Delegates with null attributes, so the same setup path runs.
     */
    public NormalKeyFragment(Context context) {
        this(context, null);
    }

    /**
     * Inflates the layout with no parent, applies match-parent params and adds it as the child. It
     * then looks up every widget through scrollView. It must run before resetViews and
     * bindClickListeners, which use these fields.
     */
    private void initViews(Context context) {
        scrollView = (SlowScrollView) View.inflate(context, com.pelriren.geekgamer.internal_measurement.R.layout.fragment_normal_key, null);
        scrollView.setLayoutParams(layoutParams);
        addView(scrollView);

        functionIntroductionText = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.tv_function_introduction);
        normalKeyModeIcon = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_normal_key_mode);
        continuousClickIcon = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_continuous_click);
        pressClickIcon = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_press_click);
        liftUpClickIcon = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_lift_up_click);
        pressUpClickIcon = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_press_up_click);
        linkMousePointIcon = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_link_mouse_point);
        continuousClickSeekbar = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.continuous_click_seekbar);
        durationSeekbar = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.duration_seekbar);
        durationSeekbar1 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.duration_seekbar_1);
        durationSeekbar2 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.duration_seekbar_2);
        pressToPreventVisualAngleIcon = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_press_to_prevent_visual_angle_failure);
        liftToPreventVisualAngleIcon = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_lift_to_prevent_failure_of_visual_angle);
        resetWasdIcon = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_reset_wasd);
        resetMouseIcon = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_reset_mouse);
        resetTimeSeekbar = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.resettime_seekbar);
        resetWasdIcon1 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_reset_wasd_1);
        resetMouseIcon1 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_reset_mouse_1);
        resetTimeSeekbar1 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.resettime_seekbar_1);
        resetWasdIcon2 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_reset_wasd_2);
        resetMouseIcon2 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_reset_mouse_2);
        resetTimeSeekbar2 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.resettime_seekbar_2);
        resetWasdIcon3 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_reset_wasd_3);
        resetMouseIcon3 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.iv_reset_mouse_3);
        resetTimeSeekbar3 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.resettime_seekbar_3);
        firstRow = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.rl_1);
        secondRow = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.rl_2);
        thirdRow = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.rl_3);
        fourthRow = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.rl_4);
        oldDescriptionLayout = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.ll_description_old);
        oldDurationSeekbar1 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.old_duration_seekbar_1);
        oldDurationText1 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.tv_old_duration_1);
        oldDurationSeekbar2 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.old_duration_seekbar_2);
        oldDurationText2 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.tv_old_duration_2);
        oldDurationSeekbar3 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.old_duration_seekbar_3);
        oldDurationText3 = scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.tv_old_duration_3);
    }

    /**
     * Passes tip true like the other row clicks, though the mode 5 branch of setMode does not read
     * tip.
     */
    private void onLinkMouseClick(View view) {
        setMode(5, true);
    }

    /**
     * Empty body. refreshFromConfig and resetViews call it after a mode change, but the click
     * handlers do not.
     */
    private void onModeChanged(int mode) {
    }

    /**
     * Decodes the bound entry into widget states, then selects the mode. It only marks icons as
     * selected for bits that are set; icons for clear bits keep whatever image they had before. An
     * M outside the four codes leaves the local mode at 0, though setConfig calls this only for
     * those four.
     */
    private void refreshFromConfig() {
        int mode = 0;
        // Flag bits: 0x08/0x10 prevent view-angle failure on press/lift, 0x40/0x20 reset WASD/mouse
        if(config.M == ConfigJNIParser.MKEYNORMAL()) {
            // Copies all of P, including any bits beyond the four option bits. saveConfig later
            // writes them back unchanged in mode 0.
            normalKeyFlags = config.P;
            if((normalKeyFlags & 8) == 8) {
                pressToPreventVisualAngleIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
            }
            if((normalKeyFlags & 0x10) == 16) {
                liftToPreventVisualAngleIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
            }
            if((normalKeyFlags & 0x40) == 64) {
                resetWasdIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
            }
            if((normalKeyFlags & 0x20) == 32) {
                resetMouseIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
            }
            // Bits 8 and up of D hold the reset time. For example, D = 0x0A00 gives progress 10.
            // The low byte is not read for mode 0.
            resetTimeSeekbar.setProgress(config.D >> 8);
            mode = 0;
        } else if(config.M == ConfigJNIParser.MKEYAUTO()) {
            // The whole of D becomes the repeat slider's progress, matching how saveConfig writes
            // it for mode 1.
            continuousClickSeekbar.setProgress(config.D);
            mode = 1;
        } else if(config.M == ConfigJNIParser.MKEYTRI()) {
            int triggerKind = config.P;
            // Clearing bits 0x08..0x40 removes the option flags and leaves only the trigger kind.
            // Press mode saves ATTDOWN and lift mode saves ATTUP. Any other masked value falls to
            // the last branch and is read as mode 4, which saveConfig writes as ATTUP | ATTDOWN.
            triggerKind = triggerKind & ~0x78;
            if(triggerKind == ConfigJNIParser.ATTDOWN()) {
                // Keeps the option bits 0x08 to 0x40 of P. For example, P = ATTDOWN | 0x08 | 0x40
                // stores 0x48, so only the WASD icon of this group is marked.
                pressDownFlags = config.P & 0x78;
                // High byte holds the reset time, low byte the duration
                if (VariableData.deviceType == 0) {
                    // For example, D = 0x0514 gives a reset time of 5 and a duration of 0x14,
                    // which is 20.
                    resetTimeSeekbar1.setProgress(config.D >> 8);
                    durationSeekbar.setProgress(config.D & (0xff));
                } else {
                    // On other device types, the whole of D is the duration.
                    oldDurationSeekbar1.setProgress(config.D);
                }
                if ((pressDownFlags & 0x40) == 64) {
                    resetWasdIcon1.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                }
                if ((pressDownFlags & 0x20) == 32) {
                    resetMouseIcon1.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                }
                mode = 2;
            } else if(triggerKind == ConfigJNIParser.ATTUP()) {
                // Same decoding as the press branch, but into the second group of widgets, and it
                // selects mode 3.
                liftUpFlags = config.P & 0x78;
                if (VariableData.deviceType == 0) {
                    resetTimeSeekbar2.setProgress(config.D >> 8);
                    durationSeekbar1.setProgress(config.D & (0xff));
                } else {
                    oldDurationSeekbar2.setProgress(config.D);
                }
                if((liftUpFlags & 0x40) == 64) {
                    resetWasdIcon2.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                }
                if((liftUpFlags & 0x20) == 32) {
                    resetMouseIcon2.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                }
                mode = 3;
            } else {
                // Reached for any masked kind other than ATTDOWN or ATTUP, and loads the third
                // group of widgets.
                pressUpFlags = config.P & 0x78;
                if (VariableData.deviceType == 0) {
                    resetTimeSeekbar3.setProgress(config.D >> 8);
                    durationSeekbar2.setProgress(config.D & (0xff));
                } else {
                    oldDurationSeekbar3.setProgress(config.D);
                }
                if((pressUpFlags & 0x40) == 64) {
                    resetWasdIcon3.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                }
                if((pressUpFlags & 0x20) == 32) {
                    resetMouseIcon3.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                }
                mode = 4;
            }
        } else if(config.M == ConfigJNIParser.MLKMOUSE()) {
            // Mode 5 reads nothing from P or D.
            mode = 5;
        }

        // tip is false, so loading a stored 0 in mode 1 neither auto-fills the slider nor shows a
        // toast.
        setMode(mode, false);
        onModeChanged(mode);
    }

    /**
     * Deselects the old mode by setting its hollow icon and disabling its sliders. It then selects
     * the new one by showing its intro text, setting its filled icon and enabling its sliders, and
     * finally records the new mode. Both the current-layout sliders and the old-layout sliders of
     * a group are toggled, whichever of them are visible.
     */
    private void setMode(int mode, boolean tip) {
        // Returns without touching any view when the mode is unchanged. For example, resetViews
        // calling setMode(0, false) while mode is already 0 leaves the icons and intro text as
        // they were.
        if(this.mode == mode) {
            return;
        }

        // Reads this.mode before it is reassigned at the end, so this switch clears the previous
        // selection.
        switch (this.mode) {
            case 0:
                normalKeyModeIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_kongxin);
                this.resetTimeSeekbar.setEnable(false);
                break;
            case 1:
                continuousClickIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_kongxin);
                continuousClickSeekbar.setEnable(false);
                break;
            case 2:
                pressClickIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_kongxin);
                durationSeekbar.setEnable(false);
                resetTimeSeekbar1.setEnable(false);
                oldDurationSeekbar1.setEnable(false);
                break;
            case 3:
                liftUpClickIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_kongxin);
                durationSeekbar1.setEnable(false);
                resetTimeSeekbar2.setEnable(false);
                oldDurationSeekbar2.setEnable(false);
                break;
            case 4:
                pressUpClickIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_kongxin);
                durationSeekbar2.setEnable(false);
                resetTimeSeekbar3.setEnable(false);
                oldDurationSeekbar3.setEnable(false);
                break;
            case 5:
                linkMousePointIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_kongxin);
                break;
            default:
                break;
        }


        switch (mode) {
            case 0:
                functionIntroductionText.setText(com.pelriren.geekgamer.internal_measurement.R.string.normalkey_function_introduce);
                normalKeyModeIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_shixin);
                this.resetTimeSeekbar.setEnable(true);
                break;
            case 1:
                // Only a user click (tip true) onto a repeat slider at 0 sets it to 30 and shows
                // the long toast. Any non-zero value is kept.
                if(tip && continuousClickSeekbar.getProgress() == 0) {
                    continuousClickSeekbar.setProgress(30);
                    MessageToast.makeText(hostService,com.pelriren.geekgamer.internal_measurement.R.string.fenghao_tip, Toast.LENGTH_LONG).show();
                }
                functionIntroductionText.setText(com.pelriren.geekgamer.internal_measurement.R.string.continuous_click_function_introduce);
                continuousClickIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_shixin);
                continuousClickSeekbar.setEnable(true);
                break;
            case 2:
                functionIntroductionText.setText(com.pelriren.geekgamer.internal_measurement.R.string.press_click_function_introduce);
                pressClickIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_shixin);
                durationSeekbar.setEnable(true);
                resetTimeSeekbar1.setEnable(true);
                oldDurationSeekbar1.setEnable(true);
                break;
            case 3:
                functionIntroductionText.setText(com.pelriren.geekgamer.internal_measurement.R.string.lift_up_click_function_introduce);
                liftUpClickIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_shixin);
                durationSeekbar1.setEnable(true);
                resetTimeSeekbar2.setEnable(true);
                oldDurationSeekbar2.setEnable(true);
                break;
            case 4:
                functionIntroductionText.setText(com.pelriren.geekgamer.internal_measurement.R.string.press_up_click_function_introduce);
                pressUpClickIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_shixin);
                durationSeekbar2.setEnable(true);
                resetTimeSeekbar3.setEnable(true);
                oldDurationSeekbar3.setEnable(true);
                break;
            case 5:
                functionIntroductionText.setText(com.pelriren.geekgamer.internal_measurement.R.string.link_mouse_point_function_introduce);
                linkMousePointIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_shixin);
                break;
            default:
                break;
        }

        // Assigned last, because the first switch needs the previous mode.
        this.mode = mode;
    }

    /**
     * Returns the page to a blank mode-0 state. It clears all four flag sets, reconfigures slider
     * ranges and units, sets every option icon to unselected, and shows the widgets for the
     * current deviceType. The constructor calls it, and init calls it again.
     */
    private void resetViews() {
        normalKeyFlags = 0;
        pressDownFlags = 0;
        liftUpFlags = 0;
        pressUpFlags = 0;
        setMode(0, false);
        onModeChanged(0);

        // A 0 to 33 range with no unit set. saveConfig stores the progress directly as D in mode
        // 1.
        continuousClickSeekbar.setRange(0, 33);
        continuousClickSeekbar.setProgress(0);

        // The duration sliders range from 0 to 200, which fits the low byte of D that saveConfig
        // packs them into on deviceType 0.
        oldDurationSeekbar1.setUnit(0.03);
        oldDurationSeekbar1.setUnitName("s");
        oldDurationSeekbar1.setRange(0, 200);
        oldDurationSeekbar1.setProgress(0);

        oldDurationSeekbar2.setUnit(0.03);
        oldDurationSeekbar2.setUnitName("s");
        oldDurationSeekbar2.setRange(0, 200);
        oldDurationSeekbar2.setProgress(0);

        oldDurationSeekbar3.setUnit(0.03);
        oldDurationSeekbar3.setUnitName("s");
        oldDurationSeekbar3.setRange(0, 200);
        oldDurationSeekbar3.setProgress(0);

        durationSeekbar.setUnit(0.03);
        durationSeekbar.setUnitName("s");
        durationSeekbar.setRange(0, 200);
        durationSeekbar.setProgress(0);

        durationSeekbar1.setUnit(0.03);
        durationSeekbar1.setUnitName("s");
        durationSeekbar1.setRange(0, 200);
        durationSeekbar1.setProgress(0);

        durationSeekbar2.setUnit(0.03);
        durationSeekbar2.setUnitName("s");
        durationSeekbar2.setRange(0, 200);
        durationSeekbar2.setProgress(0);

        pressToPreventVisualAngleIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
        liftToPreventVisualAngleIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
        resetWasdIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
        resetMouseIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
        resetWasdIcon1.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
        resetMouseIcon1.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
        resetWasdIcon2.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
        resetMouseIcon2.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);

        resetWasdIcon3.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
        resetMouseIcon3.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
        // The reset-time sliders range from 0 to 33. saveConfig shifts the progress left by 8, so
        // the maximum 33 is stored as 8448 in D.
        resetTimeSeekbar.setRange(0, 33);
        resetTimeSeekbar.setUnit(0.03);
        resetTimeSeekbar.setUnitName("s");
        resetTimeSeekbar.setProgress(0);

        resetTimeSeekbar1.setRange(0, 33);
        resetTimeSeekbar1.setUnit(0.03);
        resetTimeSeekbar1.setUnitName("s");
        resetTimeSeekbar1.setProgress(0);

        resetTimeSeekbar2.setRange(0, 33);
        resetTimeSeekbar2.setUnit(0.03);
        resetTimeSeekbar2.setUnitName("s");
        resetTimeSeekbar2.setProgress(0);

        resetTimeSeekbar3.setRange(0, 33);
        resetTimeSeekbar3.setUnit(0.03);
        resetTimeSeekbar3.setUnitName("s");
        resetTimeSeekbar3.setProgress(0);

        // deviceType 0 shows the link-mouse row, the four rows and the description, and hides the
        // old duration widgets; any other type does the reverse. Without the link-mouse row, mode
        // 5 can still be set by refreshFromConfig but not by a click.
        if(VariableData.deviceType == 0) {
            scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.rl_link_mouse_click).setVisibility(VISIBLE);
            firstRow.setVisibility(VISIBLE);
            secondRow.setVisibility(VISIBLE);
            thirdRow.setVisibility(VISIBLE);
            fourthRow.setVisibility(VISIBLE);
            oldDescriptionLayout.setVisibility(VISIBLE);

            oldDurationText1.setVisibility(GONE);
            oldDurationSeekbar1.setVisibility(GONE);
            oldDurationText2.setVisibility(GONE);
            oldDurationSeekbar2.setVisibility(GONE);
            oldDurationText3.setVisibility(GONE);
            oldDurationSeekbar3.setVisibility(GONE);
        } else {
            scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.rl_link_mouse_click).setVisibility(GONE);
            firstRow.setVisibility(GONE);
            secondRow.setVisibility(GONE);
            thirdRow.setVisibility(GONE);
            fourthRow.setVisibility(GONE);
            oldDescriptionLayout.setVisibility(GONE);

            oldDurationText1.setVisibility(VISIBLE);
            oldDurationSeekbar1.setVisibility(VISIBLE);
            oldDurationText2.setVisibility(VISIBLE);
            oldDurationSeekbar2.setVisibility(VISIBLE);
            oldDurationText3.setVisibility(VISIBLE);
            oldDurationSeekbar3.setVisibility(VISIBLE);
        }
    }

    /**
     * Rebuilds the bound entry from the current mode. It copies position into pageIndex and calls
     * clear() before any field is written. A field that a case does not assign, such as P in mode
     * 1 or D in mode 5, is left as clear() set it.
     */
    @Override
    public void saveConfig() {
        config.pageIndex = position;
        config.clear();

        switch (mode) {
            case 0:
                config.M = ConfigJNIParser.MKEYNORMAL();
                config.P = normalKeyFlags;
                // For example, a reset-time progress of 10 is stored as 10 << 8 = 2560, which
                // refreshFromConfig reads back with >> 8.
                config.D = (resetTimeSeekbar.getProgress() << 8);
                break;
            case 1:
                config.M = ConfigJNIParser.MKEYAUTO();
                config.D = continuousClickSeekbar.getProgress();
                break;
            case 2:
                config.M = ConfigJNIParser.MKEYTRI();
                // Always ORs in 0x08 along with the group's stored bits. The trigger kind ATTDOWN
                // is what refreshFromConfig uses to pick mode 2 again.
                config.P = ConfigJNIParser.ATTDOWN() | (pressDownFlags) | 8;
                if (VariableData.deviceType != 0) {
                    config.D = oldDurationSeekbar1.getProgress();
                } else {
                    // For example, a duration of 20 and a reset time of 5 give 20 | (5 << 8) =
                    // 1300, which is 0x0514, and refreshFromConfig splits it back into 5 and 20.
                    config.D = durationSeekbar.getProgress() | (resetTimeSeekbar1.getProgress() << 8);
                }
                break;
            case 3:
                config.M = ConfigJNIParser.MKEYTRI();
                // Always ORs in 0x10 with ATTUP and the group's bits, so reloading lands on mode
                // 3.
                config.P = ConfigJNIParser.ATTUP() | (liftUpFlags) | 0x10;
                if (VariableData.deviceType != 0) {
                    config.D = oldDurationSeekbar2.getProgress();
                } else {
                    config.D = durationSeekbar1.getProgress() | (resetTimeSeekbar2.getProgress() << 8);
                }
                break;
            case 4:
                config.M = ConfigJNIParser.MKEYTRI();
                // ORs in both trigger kinds and both 0x08 and 0x10. After masking with ~0x78 on
                // reload, the kind matches neither single trigger kind, so it falls to mode 4.
                config.P = ConfigJNIParser.ATTUP() | ConfigJNIParser.ATTDOWN() | (pressUpFlags) | 8 | 0x10;
                if (VariableData.deviceType != 0) {
                    config.D = oldDurationSeekbar3.getProgress();
                } else {
                    config.D = durationSeekbar2.getProgress() | (resetTimeSeekbar3.getProgress() << 8);
                }
                break;
            case 5:
                config.M = ConfigJNIParser.MLKMOUSE();
                // Mode 5 writes only M and P, with P set to ATTUP.
                config.P = ConfigJNIParser.ATTUP();
                break;
            default:
                break;
        }
    }

    /**
     * Binds the entry and its page index, then loads the views from the entry when its M is one of
     * the four codes this page handles.
     */
    @Override
    public void setConfig(ConfigEntry c, int index) {
        this.position = index;
        this.config = c;
        // Only the four key kinds this page edits refresh the views. For any other M, the views
        // keep their current state. position and config are still bound, so a later saveConfig
        // overwrites M with the current mode.
        if(config.M == ConfigJNIParser.MKEYNORMAL() || config.M == ConfigJNIParser.MKEYAUTO() || config.M == ConfigJNIParser.MKEYTRI() || config.M == ConfigJNIParser.MLKMOUSE()) {
            refreshFromConfig();
        }
    }

    /**
     * Clears the float keyboard overlay's selection, calls refresh(0) on it, and zeroes every
     * slider. Mode, flag bits and icons are left unchanged. It needs the application to be a
     * GeekGamer whose float view service is available.
     */
    @Override
    public void reset() {
        // hostService.getApplication() is cast to GeekGamer, so this throws if the application is
        // of another class.
        FloatKeyboardManager overlayManager = ((GeekGamer) hostService.getApplication()).getFloatViewService().getFloatKeyboardManager();

        overlayManager.clearSelection();
        overlayManager.refresh(0);

        continuousClickSeekbar.setProgress(0);
        oldDurationSeekbar1.setProgress(0);
        oldDurationSeekbar2.setProgress(0);
        oldDurationSeekbar3.setProgress(0);
        durationSeekbar.setProgress(0);
        durationSeekbar1.setProgress(0);
        durationSeekbar2.setProgress(0);
        resetTimeSeekbar.setProgress(0);
        resetTimeSeekbar1.setProgress(0);
        resetTimeSeekbar2.setProgress(0);
        resetTimeSeekbar3.setProgress(0);
    }

    /**
     * Brings the page back to the state resetViews builds, which is the same state the constructor
     * leaves it in.
     */
    @Override
    public void init() {
        resetViews();
    }

    /**
     * context must be a Service, or the cast throws ClassCastException. Views are inflated first,
     * then given their defaults by resetViews, and only then receive listeners.
     */
    public NormalKeyFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        hostService = (Service) context;
        initViews(context);
        resetViews();
        bindClickListeners();
    }

    /**
     * Each mode row calls setMode with tip true. Each option icon toggles one bit of its own
     * group, and only while mode equals that group's mode, so clicking an icon of an inactive mode
     * does nothing.
     */
    private void bindClickListeners() {
        scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.rl_normal_key).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(0, true);
            }
        });

        scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.rl_continuous_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(1, true);
            }
        });

        scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.rl_press_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(2, true);
            }
        });

        scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.rl_lift_up_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(3, true);
            }
        });

        scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.rl_press_up_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(4, true);
            }
        });

        scrollView.findViewById(com.pelriren.geekgamer.internal_measurement.R.id.rl_link_mouse_click).setOnClickListener(v -> onLinkMouseClick(v));

        pressToPreventVisualAngleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bit is tested before it is added or subtracted, so the arithmetic acts like
                // a toggle. For example, 0x48 becomes 0x40 and back to 0x48.
                if(mode == 0) {
                    if((normalKeyFlags & 8) == 8) {
                        pressToPreventVisualAngleIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
                        normalKeyFlags -= 8;
                    } else {
                        pressToPreventVisualAngleIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                        normalKeyFlags += 8;
                    }
                }
            }
        });

        liftToPreventVisualAngleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle for bit 0x10 of normalKeyFlags, active only in mode 0.
                if(mode == 0) {
                    if((normalKeyFlags & 0x10) == 16) {
                        liftToPreventVisualAngleIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
                        normalKeyFlags -= 16;
                    } else {
                        liftToPreventVisualAngleIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                        normalKeyFlags += 16;
                    }
                }
            }
        });

        // Bit 0x40 of normalKeyFlags, which refreshFromConfig shows on this icon.
        resetWasdIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == 0) {
                    if((normalKeyFlags & 0x40) == 64) {
                        resetWasdIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
                        normalKeyFlags -= 64;
                    } else {
                        resetWasdIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                        normalKeyFlags += 64;
                    }
                }
            }
        });

        // Bit 0x20 of normalKeyFlags.
        resetMouseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == 0) {
                    if((normalKeyFlags & 0x20) == 32) {
                        resetMouseIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
                        normalKeyFlags -= 32;
                    } else {
                        resetMouseIcon.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                        normalKeyFlags += 32;
                    }
                }
            }
        });

        // Bits 0x40 and 0x20 of pressDownFlags, toggled only while mode is 2.
        resetWasdIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == 2) {
                    if((pressDownFlags & 0x40) == 64) {
                        resetWasdIcon1.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
                        pressDownFlags -= 64;
                    } else {
                        resetWasdIcon1.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                        pressDownFlags += 64;
                    }
                }
            }
        });

        resetMouseIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == 2) {
                    if((pressDownFlags & 0x20) == 32) {
                        resetMouseIcon1.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
                        pressDownFlags -= 32;
                    } else {
                        resetMouseIcon1.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                        pressDownFlags += 32;
                    }
                }
            }
        });

        // Bits 0x40 and 0x20 of liftUpFlags, toggled only while mode is 3.
        resetWasdIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == 3) {
                    if((liftUpFlags & 0x40) == 64) {
                        resetWasdIcon2.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
                        liftUpFlags -= 64;
                    } else {
                        resetWasdIcon2.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                        liftUpFlags += 64;
                    }
                }
            }
        });

        resetMouseIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == 3) {
                    if((liftUpFlags & 0x20) == 32) {
                        resetMouseIcon2.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
                        liftUpFlags -= 32;
                    } else {
                        resetMouseIcon2.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                        liftUpFlags += 32;
                    }
                }
            }
        });

        // Bits 0x40 and 0x20 of pressUpFlags, toggled only while mode is 4.
        resetWasdIcon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == 4) {
                    if((pressUpFlags & 0x40) == 64) {
                        resetWasdIcon3.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
                        pressUpFlags -= 64;
                    } else {
                        resetWasdIcon3.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                        pressUpFlags += 64;
                    }
                }
            }
        });

        resetMouseIcon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mode == 4) {
                    if((pressUpFlags & 0x20) == 32) {
                        resetMouseIcon3.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_noselect);
                        pressUpFlags -= 32;
                    } else {
                        resetMouseIcon3.setImageResource(com.pelriren.geekgamer.internal_measurement.R.mipmap.ic_selected);
                        pressUpFlags += 32;
                    }
                }
            }
        });
    }
}
