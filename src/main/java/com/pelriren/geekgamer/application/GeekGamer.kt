package com.pelriren.geekgamer.application

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.view.WindowManager
import cn.admobiletop.adsuyi.ADSuyiSdk
import com.pelriren.geekgamer.service.BlueToothManagerService
import com.pelriren.geekgamer.service.FloatViewManagerService

/**
 * The application: starts the device service and the float service and hands them out.
 * Each service puts itself here when it is created and clears itself when it is destroyed.
 */
class GeekGamer : Application() {

    @JvmField
    val adSdk: ADSuyiSdk = ADSuyiSdk.getInstance()

    override fun onCreate() {
        super.onCreate()
        instance = this
        appContext = applicationContext
        startService(Intent(this, BlueToothManagerService::class.java))
        startService(Intent(this, FloatViewManagerService::class.java))
    }

    companion object {
        @JvmField
        var instance: GeekGamer? = null

        @JvmField
        var appContext: Context? = null

        @JvmField
        var blueToothManagerService: BlueToothManagerService? = null

        @JvmField
        var floatViewService: FloatViewManagerService? = null

        @JvmStatic
        fun getInstance(): GeekGamer = instance!!

        /** The device service (USB and Bluetooth link), or null while it is not running. */
        @JvmStatic
        fun getBlueToothManagerService(): BlueToothManagerService? = blueToothManagerService

        /** The float service (key-map overlay and its editor), or null while it is not running. */
        @JvmStatic
        fun getFloatViewService(): FloatViewManagerService? = floatViewService

        /** The defaults every overlay window of the app starts from. */
        @JvmStatic
        fun setupWindowParams(params: WindowManager.LayoutParams) {
            params.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            params.format = PixelFormat.RGBA_8888
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }
}
