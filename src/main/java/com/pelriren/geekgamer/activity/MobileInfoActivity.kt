/*
 * Shows a read-only diagnostics screen in three sections: phone facts, the connected accessory,
 * and permission or setting states. The accessory section reads shared state from VariableData.
 * onResume rebuilds all three sections every time the screen comes back into view, so changes made
 * in system settings appear on return. It also binds the copy button, which builds its text at
 * click time from the labels now shown, plus fresh Build values and a fresh CPU lookup. The
 * Harmony version row is filled only once, in onCreate.
 */
package com.pelriren.geekgamer.activity

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.pelriren.geekgamer.internal_measurement.R
import com.pelriren.geekgamer.utils.AIUtils
import com.pelriren.geekgamer.utils.ClipboardUtils
import com.pelriren.geekgamer.utils.DeveloperUtils
import com.pelriren.geekgamer.utils.ToolbarUtils
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData
import app.config.data.VariableData
import lib.io.file.util.FileUtils
import java.io.BufferedReader
import java.io.InputStreamReader

class MobileInfoActivity : AppCompatActivity() {
    var content: String = ""

    //更新设备信息
    private fun executeDevicesInfo() {
        // Bluetooth is checked before USB, so when both flags are set the Bluetooth values win.
        // When neither flag is set, these views keep whatever text they already had.
        if (VariableData.isBtConnected) {
            findViewById<TextView>(R.id.devices_model_content).setText(VariableData.modelName)
        } else if (VariableData.isUsbConnected) {
            findViewById<TextView>(R.id.devices_model_content).setText(VariableData.modelName)
        }

        if (VariableData.isBtConnected) {
            findViewById<TextView>(R.id.devies_name_content).setText(VariableData.deviceName)
        } else if (VariableData.isUsbConnected) {
            // Only the device name has a separate USB source; the model and firmware rows read the
            // same fields for either link.
            findViewById<TextView>(R.id.devies_name_content).setText(VariableData.usbDeviceName)
        }

        if (VariableData.isBtConnected) {
            findViewById<TextView>(R.id.devies_firmware_content).setText(VariableData.firmwareVersion)
        } else if (VariableData.isUsbConnected) {
            findViewById<TextView>(R.id.devies_firmware_content).setText(VariableData.firmwareVersion)
        }

        // The activation row shows only in the modes below that set it visible.
        findViewById<RelativeLayout>(R.id.devices_activation_container).setVisibility(View.GONE)
        findViewById<View>(R.id.devices_activation_line).setVisibility(View.GONE)
        // 根据工作模式和子模式显示设备模式
        when (VariableData.deviceType) {
            // For device type 0, three sub-modes are recognised, and only mapping mode reveals the
            // activation row. Any other subMode leaves the mode text as it was.
            0 -> {
                if (VariableData.subMode == JavaParserBLEData.MODE_DIRECT_PLAY) {
                    findViewById<TextView>(R.id.devies_mode_content).setText(R.string.direct_play_mode)
                } else if (VariableData.subMode == JavaParserBLEData.MODE_MAPPING) {
                    findViewById<TextView>(R.id.devies_mode_content).setText(R.string.mapping_mode)
                    findViewById<RelativeLayout>(R.id.devices_activation_container).setVisibility(View.VISIBLE)
                    findViewById<View>(R.id.devices_activation_line).setVisibility(View.VISIBLE)
                } else if (VariableData.subMode == JavaParserBLEData.MODE_BLUETOOTH_MT) {
                    findViewById<TextView>(R.id.devies_mode_content).setText(R.string.bluetooth_mt_mode)
                }
            }

            // Types 1 and 3 always show the multi-control mode and the activation row, whatever
            // subMode holds.
            1, 3 -> {
                findViewById<TextView>(R.id.devies_mode_content).setText(R.string.mut_contorl_mode)
                findViewById<RelativeLayout>(R.id.devices_activation_container).setVisibility(View.VISIBLE)
                findViewById<View>(R.id.devices_activation_line).setVisibility(View.VISIBLE)
            }

            // Type 2 handles only direct-play and mapping; there is no Bluetooth MT branch here.
            2 -> {
                if (VariableData.subMode == JavaParserBLEData.MODE_DIRECT_PLAY) {
                    findViewById<TextView>(R.id.devies_mode_content).setText(R.string.direct_play_mode)
                } else if (VariableData.subMode == JavaParserBLEData.MODE_MAPPING) {
                    findViewById<TextView>(R.id.devies_mode_content).setText(R.string.mapping_mode)
                    findViewById<RelativeLayout>(R.id.devices_activation_container).setVisibility(View.VISIBLE)
                    findViewById<View>(R.id.devices_activation_line).setVisibility(View.VISIBLE)
                }
            }
        }

        // This runs after the type switch and overrides it. With USB only, the mode is
        // usb_line_mode. If USB is gone and the label still reads usb_line_mode from an earlier
        // resume, it becomes usb_disconnect. Example: resume while on USB only, and the row shows
        // the USB line mode; unplug and resume, and if the type branch set nothing, the row reads
        // usb_disconnect.
        if (!VariableData.isBtConnected && VariableData.isUsbConnected) {
            findViewById<TextView>(R.id.devies_mode_content).setText(R.string.usb_line_mode)
        } else if (!VariableData.isUsbConnected) {
            if (TextUtils.equals(
                    findViewById<TextView>(R.id.devies_mode_content).getText().toString(),
                    getString(R.string.usb_line_mode)
                )
            ) {
                findViewById<TextView>(R.id.devies_mode_content).setText(R.string.usb_disconnect)
            }
        }

        // Black for activated, holo red for inactive, as the permission rows below.
        if (VariableData.isActivated) {
            // The activation text is set even when its row is hidden, and the copy button still
            // includes it.
            findViewById<TextView>(R.id.devies_activation_content).setText(getString(R.string.activated))
            findViewById<TextView>(R.id.devies_activation_content)
                .setTextColor(ContextCompat.getColor(this, R.color.black))
        } else {
            findViewById<TextView>(R.id.devies_activation_content).setText(getString(R.string.inactivated))
            findViewById<TextView>(R.id.devies_activation_content)
                .setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
        }

        // The app version is shown without any link check, so it fills the row even with no device
        // connected.
        findViewById<TextView>(R.id.app_version_content).text = VariableData.appVersion
    }

    //更新手机信息
    @SuppressLint("SetTextI18n")
    private fun executeMobileInfo() {
        // The screen shows Build.BRAND, but the copied text uses Build.MANUFACTURER, so the two
        // values can differ.
        findViewById<TextView>(R.id.mobile_brands_content).text = Build.BRAND
        findViewById<TextView>(R.id.mobile_model_content).text = Build.MODEL
        findViewById<TextView>(R.id.mobile_system_content).text =
            "Android " + Build.VERSION.RELEASE
        // getCpuInfo is run again when the copy button is pressed, not read back from this view.
        findViewById<TextView>(R.id.mobile_cpu_content).text = getCpuInfo()
        // The size is written as width, then height, with " * " between them, e.g. 1080 * 2400.
        findViewById<TextView>(R.id.mobile_display_content).text =
            "${VariableData.screenWidth} * ${VariableData.screenHeight}"
    }

    //更新权限信息
    private fun executePermissionInfo() {
        // Every permission row below follows one pattern: black with the positive string when the
        // check passes, and holo red light with the negative string when it fails.
        if (DeveloperUtils.getInstance(this).isDeveloperOptionEnabled()) {
            val view = findViewById<TextView>(R.id.mobile_developer_option_content)
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            view.setText(view.context.getString(R.string.turn_on))
        } else {
            val view = findViewById<TextView>(R.id.mobile_developer_option_content)
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.holo_red_light
                )
            )
            view.setText(view.context.getString(R.string.turn_off))
        }

        if (DeveloperUtils.getInstance(this).isUsbDebuggingEnabled()) {
            val view = findViewById<TextView>(R.id.mobile_usb_debugging_content)
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            view.setText(view.context.getString(R.string.turn_on))
        } else {
            val view =
                findViewById<TextView>(R.id.mobile_usb_debugging_content)
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.holo_red_light
                )
            )
            view.setText(view.context.getString(R.string.turn_off))
        }

        // The maker name is lowercased before comparing, so "Xiaomi" matches as well. Only xiaomi
        // and blackshark show the secure-debugging row. On other makers that row is hidden and its
        // text is never set here, but it is still copied.
        val manufacturer = Build.MANUFACTURER.lowercase()
        if ((manufacturer == "xiaomi") || (Build.MANUFACTURER.lowercase() == "blackshark")) {
            findViewById<RelativeLayout>(R.id.mobile_usb_debugging_secure_layout).setVisibility(
                View.VISIBLE
            ) //显示小米安全设置
            findViewById<View>(R.id.mobile_usb_debugging_secure_dividing_line).setVisibility(
                View.VISIBLE
            )

            if (DeveloperUtils.getInstance(this).isUsbDebuggingSecureEnabled()) {
                val view =
                    findViewById<TextView>(R.id.mobile_usb_debugging_secure_content)
                view.setTextColor(
                    ContextCompat.getColor(
                        this,
                        R.color.black
                    )
                )
                view.setText(view.context.getString(R.string.turn_on))
            } else {
                val view =
                    findViewById<TextView>(R.id.mobile_usb_debugging_secure_content)
                view.setTextColor(
                    ContextCompat.getColor(
                        this,
                        android.R.color.holo_red_light
                    )
                )
                view.setText(view.context.getString(R.string.turn_off))
            }
        } else {
            findViewById<RelativeLayout>(R.id.mobile_usb_debugging_secure_layout).setVisibility(
                View.GONE
            ) //隐藏小米安全设置
            findViewById<View>(R.id.mobile_usb_debugging_secure_dividing_line).setVisibility(View.GONE)
        }

        if (hasFloatViewPermission()) {
            val view = findViewById<TextView>(R.id.mobile_floatview_content)
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            view.setText(view.context.getString(R.string.already_owned))
        } else {
            val view = findViewById<TextView>(R.id.mobile_floatview_content)
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.holo_red_light
                )
            )
            view.setText(view.context.getString(R.string.not_owned))
        }

        if (AIUtils.hasUsageAccess(this)) {
            val view = findViewById<TextView>(R.id.mobile_usage_stats)
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            view.setText(view.context.getString(R.string.already_owned))
        } else {
            val view = findViewById<TextView>(R.id.mobile_usage_stats)
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.holo_red_light
                )
            )
            view.setText(view.context.getString(R.string.not_owned))
        }

        // Ignoring battery optimization is treated as the good state, so it shows black with
        // not_optimized. Being optimized is shown in red.
        if (AIUtils.isIgnoringBatteryOptimization(this)) {
            val view = findViewById<TextView>(R.id.mobile_attery_optimization_content)
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            view.setText(view.context.getString(R.string.not_optimized))
        } else {
            val view =
                findViewById<TextView>(R.id.mobile_attery_optimization_content)
            view.setTextColor(
                ContextCompat.getColor(
                    this,
                    android.R.color.holo_red_light
                )
            )
            view.setText(view.context.getString(R.string.optimized))
        }
    }

    private fun getCpuInfo(): String {
        // On huawei devices this returns the first line printed by getprop for the vendor brand
        // property rather than reading /proc/cpuinfo.
        if (Build.MANUFACTURER.lowercase() == "huawei") {
            val process = Runtime.getRuntime().exec("getprop ro.product.vendor.brand")
            return BufferedReader(
                InputStreamReader(process.inputStream)
            ).readLine()
        } else {
            // Takes the last line of /proc/cpuinfo and keeps the text after its last colon. For
            // example, "Hardware\t: Foo" gives " Foo" with the leading space kept, and a line with
            // no colon is returned whole.
            return FileUtils.readFileByLine("/proc/cpuinfo")
                .last().split(":")
                .last()
        }
    }

    //判断悬浮框权限
    private fun hasFloatViewPermission(): Boolean {
        // Before API 23 the overlay permission is granted at install time, so it is reported as
        // owned without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) return false
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_info)

        ToolbarUtils.initToolbar(
            this,
            getString(R.string.mobile_local_information),
            true
        )

        // 初始化针对鸿蒙系统的UI
        if (AIUtils.isHarmonySystem()) {
            // The Harmony version is set only here and never refreshed in onResume. The copy text
            // reads tv_harmony_ver on every device, so on other systems it copies whatever text
            // the layout gives that view.
            findViewById<RelativeLayout>(R.id.rv_harmony_system).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_harmony_ver).text = AIUtils.getHarmonyVersion()
        }
    }

    /**
     * The three refresh calls repeat on every resume. executeDevicesInfo depends on this, because
     * its USB-disconnect check reads the mode text left by the previous call.
     */
    override fun onResume() {
        super.onResume()

        // 更新手机信息
        executeMobileInfo()
        // 更新设备信息
        executeDevicesInfo()
        // 更新权限信息
        executePermissionInfo()

        // The click listener is replaced on each resume. The text is built when the button is
        // clicked, as one "label : value ; \n" entry per row, using the labels' current text.
        findViewById<Button>(R.id.mobile_info_copy).setOnClickListener { view: View? ->
            ClipboardUtils.copy(
                this,
                (applicationContext) // 设置手机信息
                    .getString(R.string.mobile_brands) + " : " + Build.MANUFACTURER + " ; \n" +
                        applicationContext!!.getString(R.string.mobile_model) + " : " +
                        Build.MODEL + " ; \n" +
                        applicationContext.getString(R.string.mobile_system) + " : Android " +
                        Build.VERSION.RELEASE + " ; \n" +
                        applicationContext.getString(R.string.harmony_system_ver) + " : " +
                        findViewById<TextView>(R.id.tv_harmony_ver).getText() + " ; \n" +
                        applicationContext.getString(R.string.mobile_cpu) + " : " +
                        getCpuInfo() + " ; \n" +
                        applicationContext.getString(R.string.mobile_display) + " : " +
                        VariableData.screenWidth + " * " + VariableData.screenHeight + " ; \n" +
                        applicationContext.getString(R.string.devices_model) + " : " +
                        findViewById<TextView>(R.id.devices_model_content).getText() + " ; \n" +
                        applicationContext.getString(R.string.devices_name) + " : " +
                        findViewById<TextView>(R.id.devies_name_content).getText() + " ; \n" +
                        applicationContext.getString(R.string.devices_firmware) + " : " +
                        findViewById<TextView>(R.id.devies_firmware_content).getText() + " ; \n" +
                        applicationContext.getString(R.string.devices_mode) + " : " +
                        findViewById<TextView>(R.id.devies_mode_content).getText() + " ; \n" +
                        applicationContext.getString(R.string.devices_activation) + " : " +
                        findViewById<TextView>(R.id.devies_activation_content)
                            .getText() + " ; \n" +
                        applicationContext.getString(R.string.app_version) + " : " +
                        findViewById<TextView>(R.id.app_version_content).getText() + " ; \n" +
                        applicationContext.getString(R.string.mobile_developer_option) +
                        " : " + findViewById<TextView>(R.id.mobile_developer_option_content)
                    .getText() + " ; \n" +
                        applicationContext.getString(R.string.mobile_usb_debugging) +
                        " : " + findViewById<TextView>(R.id.mobile_usb_debugging_content)
                    .getText() + " ; \n" +
                        applicationContext.getString(R.string.mobile_usb_debugging_secure) +
                        " : " + findViewById<TextView>(R.id.mobile_usb_debugging_secure_content)
                    .getText() + " ; \n" +
                        applicationContext.getString(R.string.mobile_floatview_permission) +
                        " : " + findViewById<TextView>(R.id.mobile_floatview_content)
                    .getText() + " ; \n" +
                        applicationContext.getString(R.string.mobile_usage_stats) + " : " +
                        findViewById<TextView>(R.id.mobile_usage_stats).getText() + " ; \n" +
                        applicationContext.getString(R.string.mobile_battery_optimization) +
                        " : " +
                        findViewById<TextView>(R.id.mobile_attery_optimization_content)
                            .getText() + " ; \n"
            )
            Toast.makeText(this, getString(R.string.copy_success), Toast.LENGTH_LONG).show()
        }
    }
}
