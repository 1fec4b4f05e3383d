/*
 * Shows the firmware versions available for the connected device and starts an over-the-air update
 * for the one the user picks. onCreate builds the GPS prompt dialog and registers two receivers.
 * It then calls initdata, which asks AsyncHelper for the version list while Bluetooth or USB is
 * connected and, on success, installs the adapter on the main thread. Tapping a row's update
 * button may first require GPS for some models, then hands the row's bean to otaUpdateUtil on a
 * new thread. A firmware-version broadcast repeats the request, a connectivity broadcast swaps the
 * content for an error image, and onDestroy releases the shared otaUpdateUtil.
 */
package com.pelriren.geekgamer.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelriren.geekgamer.Interface.IOtaListStatus
import com.pelriren.geekgamer.Interface.IOtaUdate
import com.pelriren.geekgamer.adapter.OtaHistory_VersionAdapter
import com.pelriren.geekgamer.bean.OTAListBean
import com.pelriren.geekgamer.internal_measurement.R
import com.pelriren.geekgamer.utils.AIUtils
import com.pelriren.geekgamer.utils.AsyncHelper
import com.pelriren.geekgamer.utils.OtaUpdateUtil

import app.config.data.VariableData

class TrialVersionActivity : BaseActivity() {
    /**
     * Kept as fields so the exact instances registered in registerBC can be unregistered in
     * onDestroy.
     */
    val bleFirmwareVersionReceiver: BleFirmwareVersionReceiver = BleFirmwareVersionReceiver()
    val networkReceiver = NetworkReceiver()
    private var mAlertDialog: AlertDialog? = null
    private var mLocationManager: LocationManager? = null
    private var mOpenGpsView: View? = null
    var otaUpdateUtil: OtaUpdateUtil? = null

    /**
     * Built once and reused for every GPS prompt; because it cannot be cancelled, only the two
     * buttons wired in initEvent close it, and dimAmount 0.2 dims the window behind it lightly.
     */
    private fun initAlertDialog() {
        mAlertDialog = AlertDialog.Builder(this, R.style.MyDialog).create()
        val attributes = mAlertDialog!!.window!!.attributes
        attributes.dimAmount = 0.2f
        mAlertDialog!!.window!!.attributes = attributes
        mAlertDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        mAlertDialog!!.setCancelable(false) //点击空白区域dialog 不消失
    }

    /**
     * Needs mOpenGpsView to exist, so it must run after initOpenGpsView. GPS is not checked again
     * on return from settings; the next update tap checks it.
     */
    private fun initEvent() {
        mOpenGpsView!!.findViewById<TextView>(R.id.tv_refuse).setOnClickListener {
            mAlertDialog!!.dismiss()
        }
        mOpenGpsView!!.findViewById<TextView>(R.id.tv_allow).setOnClickListener {
            mAlertDialog!!.dismiss()
            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    private fun initOpenGpsView() {
        mOpenGpsView = View.inflate(this, R.layout.open_gps_dialog, null)
    }

    /**
     * Runs from onCreate and again on every firmware-version broadcast. When neither link is
     * connected, the shown list is emptied instead of reloaded. mLocationManager is assigned at
     * the end of each call and is read by the update listener built in setUpAdapter.
     */
    private fun initdata() {
        if ((VariableData.isBtConnected || VariableData.isUsbConnected)) {
            AsyncHelper.request(
                AIUtils.scopeOf(this@TrialVersionActivity),
                VariableData.modelName,
                object : IOtaListStatus {
                    override fun downloadSuccess(otalistBean: OTAListBean?) {
                        // runOnUiThread moves the RecyclerView changes onto the main thread, where
                        // view updates must happen.
                        runOnUiThread { setUpAdapter(this@TrialVersionActivity, otalistBean) }
                    }

                    override fun downloadFailed(throwable: Throwable?) {
                    }

                })
        } else {
            // Clearing through the existing adapter empties the rows without installing a new
            // adapter.
            if (findViewById<RecyclerView>(R.id.trial_recycler).adapter != null) {
                (findViewById<RecyclerView>(R.id.trial_recycler).adapter!! as OtaHistory_VersionAdapter).clear()
            }
        }

        mLocationManager = getSystemService(LOCATION_SERVICE) as LocationManager
    }

    /**
     * Each successful download replaces both the layout manager and the adapter, so the old list
     * and listeners are dropped.
     */
    @SuppressLint("WrongConstant")
    private fun setUpAdapter(activity: TrialVersionActivity, bean: OTAListBean?) {
        //设置RecycleView 管理器
        val manager: LinearLayoutManager = LinearLayoutManager(activity)
        manager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.trial_recycler).layoutManager = manager
        //设置Adapter
        findViewById<RecyclerView>(R.id.trial_recycler).adapter = OtaHistory_VersionAdapter(
            activity,
            bean,
            object : IOtaUdate {
                override fun update(otaBean: OTAListBean.OtaBean) {
                    //固件升级
                    if (VariableData.modelName.contains("ZN") || VariableData.modelName.contains("ZJ")) {
                        val isOpen = mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        if (!isOpen) {
                            try {
                                // If show() throws, the error is only printed; the content is
                                // still set and the method still returns without updating.
                                mAlertDialog!!.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            if (mOpenGpsView != null) {
                                // Set after show() so it replaces the layout that AlertDialog
                                // installs when it is first shown.
                                mAlertDialog!!.setContentView(mOpenGpsView!!)
                            }
                            return
                        }
                    }

                    // Runs startOta off the main thread. Every tap that passes the check starts
                    // its own thread.
                    OtaUpdateThread(activity, otaBean).start()

                }
            }
        )

    }

    /**
     * onCreate calls this before initdata, so broadcasts are already being received when the first
     * request goes out.
     */
    private fun registerBC() {
        // 注册广播接收器
        val intentFilter = IntentFilter("zikway.geekgamer.action.BLE_FirmwareVersion")
        registerReceiver(bleFirmwareVersionReceiver, intentFilter)

        val networkFilter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkReceiver, networkFilter)
    }

    /**
     * otaUpdateUtil is created before the receivers that use it are registered, and the dialog and
     * GPS view exist before initEvent wires their buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trial_version)
        otaUpdateUtil = OtaUpdateUtil(this)
        initAlertDialog()
        initOpenGpsView()
        registerBC()
        initdata()
        initEvent()
    }



    override fun onDestroy() {
        super.onDestroy()
        // 注销广播
        unregisterReceiver(bleFirmwareVersionReceiver)
        unregisterReceiver(networkReceiver)
        // Both receivers are unregistered first, so refresh() in BleFirmwareVersionReceiver cannot
        // reach the util after release().
        otaUpdateUtil!!.release()
    }



    fun onTrailBack(v: View) {
        finish()
    }

    /**
     * These BaseActivity callbacks do nothing here, because the list is driven by the RecyclerView
     * adapter instead.
     */
    override fun LoadDataFinish() {}

    override fun setListViewAdapter(adapter: BaseAdapter?) {}

    override fun notifyDataSetChanged(adapter: BaseAdapter?) {}

    override fun exception(code: Int) {}



    /**
     * A nested class rather than an inner one, so it reaches otaUpdateUtil through the activity
     * passed in. The bean is fixed when the row is tapped.
     */
    internal class OtaUpdateThread(
        trialActivity: TrialVersionActivity,
        otabean: OTAListBean.OtaBean
    ) : Thread() {
        var activity: TrialVersionActivity
        var bean: OTAListBean.OtaBean
        override fun run() {
            activity.otaUpdateUtil!!.startOta(bean)
        }

        init {
            activity = trialActivity
            bean = otabean
        }
    }



    /**
     * Declared inner so it can call initdata and read otaUpdateUtil.
     */
    inner class BleFirmwareVersionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            initdata()
            // Refreshes only while connected; otherwise initdata has just emptied the list.
            if ((VariableData.isBtConnected || VariableData.isUsbConnected)) {
                otaUpdateUtil!!.refresh()
            }
        }
    }

    inner class NetworkReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connectivityManager = context
                .getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            @SuppressLint("MissingPermission") val activeNetInfo =
                connectivityManager.activeNetworkInfo
            // Wi-Fi and mobile both count as online and show the content. No active network, or
            // any other type such as Ethernet, hides ll_root and shows the error image.
            if (activeNetInfo != null && activeNetInfo.type == ConnectivityManager.TYPE_WIFI) {
                findViewById<LinearLayout>(R.id.ll_root).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_networkerror).visibility = View.GONE
            } else if (activeNetInfo != null && activeNetInfo.type == ConnectivityManager.TYPE_MOBILE) {
                findViewById<LinearLayout>(R.id.ll_root).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.iv_networkerror).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.ll_root).visibility = View.GONE
                findViewById<ImageView>(R.id.iv_networkerror).visibility = View.VISIBLE
            }
        }
    }
}
