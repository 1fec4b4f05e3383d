package core.ui.main;

import com.pelriren.geekgamer.internal_measurement.R;

/** The view ids the screens look up by name: the same values as R.id. */
public class ViewIds {
    public static final int app_version_content = R.id.app_version_content;
    public static final int banner = R.id.banner;
    public static final int banner_boot = R.id.banner_boot;
    public static final int banner_break = R.id.banner_break;
    public static final int banner_image_single = R.id.banner_image_single;
    public static final int banner_left = R.id.banner_left;
    public static final int banner_remind = R.id.banner_remind;
    public static final int banner_right = R.id.banner_right;
    public static final int banner_title = R.id.banner_title;
    public static final int bt_now_update = R.id.bt_now_update;
    public static final int devices_activation_container = R.id.devices_activation_container;
    public static final int devices_activation_line = R.id.devices_activation_line;
    public static final int devices_model_content = R.id.devices_model_content;
    public static final int devies_activation_content = R.id.devies_activation_content;
    public static final int devies_firmware_content = R.id.devies_firmware_content;
    public static final int devies_mode_content = R.id.devies_mode_content;
    public static final int devies_name_content = R.id.devies_name_content;
    public static final int history_version_recyclerview = R.id.history_version_recyclerview;
    public static final int iv_back = R.id.iv_back;
    public static final int iv_networkerror = R.id.iv_networkerror;
    public static final int mobile_attery_optimization_content = R.id.mobile_attery_optimization_content;
    public static final int mobile_brands_content = R.id.mobile_brands_content;
    public static final int mobile_cpu_content = R.id.mobile_cpu_content;
    public static final int mobile_developer_option_content = R.id.mobile_developer_option_content;
    public static final int mobile_display_content = R.id.mobile_display_content;
    public static final int mobile_floatview_content = R.id.mobile_floatview_content;
    public static final int mobile_info_copy = R.id.mobile_info_copy;
    public static final int mobile_model_content = R.id.mobile_model_content;
    public static final int mobile_permission_enter = R.id.mobile_permission_enter;
    public static final int mobile_permission_exit = R.id.mobile_permission_exit;
    public static final int mobile_system_content = R.id.mobile_system_content;
    public static final int mobile_usage_stats = R.id.mobile_usage_stats;
    public static final int mobile_usb_debugging_content = R.id.mobile_usb_debugging_content;
    public static final int mobile_usb_debugging_secure_content = R.id.mobile_usb_debugging_secure_content;
    public static final int mobile_usb_debugging_secure_dividing_line = R.id.mobile_usb_debugging_secure_dividing_line;
    public static final int mobile_usb_debugging_secure_layout = R.id.mobile_usb_debugging_secure_layout;
    public static final int question_tab = R.id.question_tab;
    public static final int question_vp = R.id.question_vp;
    public static final int rl_ota_root = R.id.rl_ota_root;
    public static final int rv_harmony_system = R.id.rv_harmony_system;
    public static final int tv_allow = R.id.tv_allow;
    public static final int tv_current_version = R.id.tv_current_version;
    public static final int tv_harmony_ver = R.id.tv_harmony_ver;
    public static final int tv_new_version = R.id.tv_new_version;
    public static final int tv_refuse = R.id.tv_refuse;
    public static final int tv_showTrialVersion = R.id.tv_showTrialVersion;
    public static final int tv_update_content = R.id.tv_update_content;
    public static final int tv_view_historyVersion = R.id.tv_view_historyVersion;
}
