/*
 * Shows the connected device's current firmware version, the newest offered version and its
 * release notes, and starts an over-the-air update through OtaUpdateUtil. The update can use the
 * newest entry or an older one picked from a history list in a bottom-sheet dialog. onCreate
 * builds both dialogs, the GPS prompt view, the location manager and mOtaUtil before calling
 * initData and initEvent, because those methods dereference these fields with !!. Version data is
 * read from the shared AsyncHelper.otaListBean, and a broadcast receiver re-runs initData on
 * firmware-version broadcasts and switches the layout on connectivity changes. For models whose
 * names start with ZN or ZJ, any update first requires the GPS provider to be on.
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
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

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

import app.common.util.LocaleUtil
import app.config.data.VariableData
import app.common.log.Logger

class OTAUpdateActivity : BaseActivity() {
    /**
     * Log tag, also read from the worker thread in upgradeAction through the captured activity.
     */
    val TAG = "OTAUpdateActivity"

    /**
     * Bottom-sheet dialog that hosts mLlHistoryView; it is created in onCreate but shown only
     * after a history list has been fetched.
     */
    var mHistoryDlg: AlertDialog? = null
    var mLlHistoryView: LinearLayout? = null
    /**
     * Created in onCreate and released in onDestroy; startOta is only called from background
     * threads here.
     */
    var mOtaUtil: OtaUpdateUtil? = null

    private var mOpenGpsView: View? = null
    private var mLocationManager: LocationManager? = null
    /**
     * GPS prompt dialog, reused for every blocked update attempt; its content view is
     * mOpenGpsView.
     */
    private var mAlertDialog: AlertDialog? = null

    /**
     * dimAmount 0.2 with FLAG_DIM_BEHIND only lightly darkens the screen behind the prompt;
     * setCancelable(false) means back or an outside tap does not close it, so only the refuse and
     * allow buttons do.
     */
    private fun initAlertDialog() {
        mAlertDialog = AlertDialog.Builder(this, R.style.MyDialog).create()
        mAlertDialog!!.window!!.attributes = mAlertDialog!!.window!!.attributes.apply {
            dimAmount = 0.2f
        }
        mAlertDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        mAlertDialog!!.setCancelable(false)
    }

    @SuppressLint("SetTextI18n")
    private fun initData() {
        if (VariableData.isBtConnected) {
            try {
                mOtaUtil!!.checkOldMcu()
            } catch (e: Exception) {
                Logger.error(TAG, "checkOldMcu exception, msg-> ${e.message}")
                e.printStackTrace()
            }
        }
        if (null != AsyncHelper.otaListBean) {
            findViewById<TextView>(R.id.tv_current_version).text =
                VariableData.firmwareVersion
            // The first version_list entry is taken as the newest version; with an empty list the
            // view keeps whatever text it had.
            if (AsyncHelper.otaListBean.version_list.size > 0) {
                findViewById<TextView>(R.id.tv_new_version).text =
                    "" + AsyncHelper.otaListBean.version_list[0]
            }

            var language = LocaleUtil.getLanguage()
            var country = LocaleUtil.getCountry()
            // The notes default to the no_firmware string, become the English journal when
            // ota_list has entries, and switch to the Chinese journal only for language zh with
            // country CN; zh with TW still gets English, and an empty list keeps no_firmware even
            // for zh-CN.
            var journal = getString(R.string.no_firmware)
            if (AsyncHelper.otaListBean.ota_list.size > 0) {
                journal = AsyncHelper.otaListBean.ota_list[0].journal_en
            }
            if (language == "zh" && country == "CN") {
                if (AsyncHelper.otaListBean.ota_list.size > 0)
                    journal = AsyncHelper.otaListBean.ota_list[0].journal_cn
            }
            findViewById<TextView>(R.id.tv_update_content).text =
                journal
        } else {
            findViewById<TextView>(R.id.tv_current_version).text = ""
            findViewById<TextView>(R.id.tv_new_version).text = ""
            findViewById<TextView>(R.id.tv_update_content).text = ""

            // An adapter exists only after a history fetch succeeded, and the only adapter ever
            // installed is OtaHistory_VersionAdapter, which is what the cast relies on.
            if (mLlHistoryView!!.findViewById<RecyclerView>(
                    R.id.history_version_recyclerview)
                    .adapter != null
            ) {
                val adapter = mLlHistoryView!!.findViewById<RecyclerView>(
                    R.id.history_version_recyclerview)
                    .adapter
                (adapter as OtaHistory_VersionAdapter).clear()
            }
        }
    }

    private fun initEvent() {
        // Captured so the nested listeners and anonymous objects below reach the activity rather
        // than their own this.
        val activity = this

        mOpenGpsView!!.findViewById<TextView>(R.id.tv_refuse).setOnClickListener {
            mAlertDialog!!.dismiss()
        }
        mOpenGpsView!!.findViewById<TextView>(R.id.tv_allow).setOnClickListener {
            mAlertDialog!!.dismiss()
            // The user returns from settings with GPS possibly on but must tap update again, since
            // nothing resumes the blocked update.
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        findViewById<TextView>(R.id.tv_showTrialVersion).setOnClickListener {
            // The trial screen and the history fetch both need a model name, so an empty one makes
            // the tap do nothing.
            if (TextUtils.isEmpty(VariableData.modelName)) return@setOnClickListener
            if (VariableData.modelName == "") return@setOnClickListener
            activity.jumpTrialVerActivity()
        }
        //历史版本列表
        findViewById<TextView>(R.id.tv_view_historyVersion).setOnClickListener(View.OnClickListener {
            if (TextUtils.isEmpty(VariableData.modelName) || VariableData.modelName == "") {
                return@OnClickListener
            }

            val otaPath = AIUtils.getOtaPath(activity)
            Logger.info(TAG, "Now to download rls list. otaPath-> $otaPath, modelName-> ${VariableData.modelName}")
            // Each tap starts a new fetch keyed by the OTA path and model name; the dialog opens
            // only when it succeeds.
            AsyncHelper.fetchRlsList(otaPath, VariableData.modelName,
                object : IOtaListStatus {
                    override fun downloadSuccess(bean: OTAListBean) {
                        // The callback may arrive off the main thread, so the list is rebuilt on
                        // the UI thread; each fetch installs a fresh layout manager and adapter.
                        // A screen left before the list arrived shows nothing.
                        activity.runOnUiThread {
                            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                            val layoutManager = LinearLayoutManager(activity)
                            layoutManager.orientation = RecyclerView.VERTICAL
                            mLlHistoryView!!.findViewById<RecyclerView>(
                                R.id.history_version_recyclerview).layoutManager = layoutManager
                            mLlHistoryView!!.findViewById<RecyclerView>(
                                R.id.history_version_recyclerview).adapter =
                                OtaHistory_VersionAdapter(activity,
                                    bean,
                                    (object : IOtaUdate {
                                        override fun update(b: OTAListBean.OtaBean) {
                                            // Picking a version in the list routes to
                                            // upgradeAction, so it passes the same GPS gate as the
                                            // main update button.
                                            activity.upgradeAction(b)
                                        }
                                    })
                                )
                            mHistoryDlg!!.show()
                        }
                    }

                    override fun downloadFailed(e: Throwable) {
                        // The callback thread is not known, so the toast is posted to the main
                        // looper.
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(applicationContext, "下载版本信息失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            )
        })

        //返回按钮
        mLlHistoryView!!.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // Only hides the dialog; the adapter stays installed until the next fetch replaces it
            // or initData clears it.
            mHistoryDlg!!.dismiss()
        }

        //升级按钮
        findViewById<Button>(R.id.bt_now_update).setOnClickListener(View.OnClickListener {
            // ZN and ZJ models need the GPS provider enabled; otherwise the prompt is shown and no
            // update starts.
            if (VariableData.modelName.startsWith("ZN") || VariableData.modelName.startsWith("ZJ")) {
                if (!mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    try {
                        mAlertDialog!!.show()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The content view is set after show() so it replaces the layout the
                    // AlertDialog installs when shown; it still runs if show() threw.
                    mAlertDialog!!.setContentView(mOpenGpsView!!)
                    return@OnClickListener
                }
            }

            // Only the first ota_list entry is installed from this button; with no bean or an
            // empty list the tap does nothing. startOta runs on a new thread so the UI thread is
            // not blocked.
            if (null != AsyncHelper.otaListBean && AsyncHelper.otaListBean.ota_list.size > 0) {
                object : Thread() {
                    override fun run() {
                        mOtaUtil!!.startOta(AsyncHelper.otaListBean.ota_list[0])
                    }
                }.start()
            }
        })
    }

    private fun initOpenGpsView() {
        // Inflated without a parent, so it is attached only when set as the prompt's content.
        mOpenGpsView = View.inflate(this, R.layout.open_gps_dialog, null)
    }

    private fun registerBC() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("zikway.geekgamer.action.BLE_FirmwareVersion")
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Paired with unregisterReceiver in onDestroy; the receiver reacts to the firmware-version
        // action and to connectivity changes.
        registerReceiver(mReceiver, intentFilter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota_update)

        initAlertDialog()
        initOpenGpsView()
        mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Inflated without a parent so it can be handed to the history dialog as its view.
        mLlHistoryView = LayoutInflater.from(this).inflate(R.layout.ll_history_ota, null) as
                LinearLayout
        mHistoryDlg = AlertDialog.Builder(this).create()
        // Zero view spacing and zero decor padding, bottom gravity and the screen's width as it is
        // held (VariableData.screenWidth is the sideways width) make the history list a full-width
        // bottom sheet.
        mHistoryDlg!!.setView(mLlHistoryView, 0, 0, 0, 0)
        mHistoryDlg!!.window?.let {
            it.setWindowAnimations(R.style.ota_animation)
            it.setGravity(Gravity.BOTTOM)
            it.decorView.setPadding(0, 0, 0, 0)
            it.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        }
        // mOtaUtil must exist before initData, which calls checkOldMcu; the receiver is registered
        // before the first initData, so a broadcast may re-run it later.
        mOtaUtil = OtaUpdateUtil(this)
        registerBC()
        initData()
        initEvent()
    }

    fun jumpTrialVerActivity() {
        val intent = Intent(this, TrialVersionActivity::class.java)
        startActivity(intent)
    }

    //升级动作
    private fun upgradeAction(b: OTAListBean.OtaBean) {
        Logger.info(TAG, "upgradeAction: $b")
        if (VariableData.modelName.startsWith("ZN") || VariableData.modelName.startsWith("ZJ")) {
            if (!mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                try {
                    mAlertDialog!!.show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                mAlertDialog!!.setContentView(mOpenGpsView!!)
                return
            }
        }
        val activity = this
        object : Thread() {
            override fun run() {
                Logger.info(activity.TAG, "upgradeAction: Now to start OTA.")
                mOtaUtil!!.startOta(b)
                activity.runOnUiThread(Runnable {
                    findViewById<TextView>(R.id.tv_new_version).text =
                        "" + b.version
                    var journal: String
                    var language = LocaleUtil.getLanguage()
                    var country = LocaleUtil.getCountry()
                    journal = b.journal_en

                    // Same locale rule as initData, except a picked entry always has notes, so
                    // there is no no_firmware fallback.
                    if (language == "zh" && country == "CN") {
                        journal = b.journal_cn
                    }
                    activity.findViewById<TextView>(R.id.tv_update_content).text =
                        journal

                    mHistoryDlg!!.dismiss()
                })
            }
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering mirrors registerBC in onCreate; release frees what mOtaUtil holds, even
        // while a worker thread may still be inside startOta.
        unregisterReceiver(mReceiver)
        mOtaUtil!!.release()
    }

    fun onUpdateBack(v: View) {
        finish()
    }

    /**
     * Callbacks required by BaseActivity; this screen does nothing on them.
     */
    override fun notifyDataSetChanged(baseAdapter: BaseAdapter?) {
    }

    override fun exception(resid: Int) {
    }

    override fun setListViewAdapter(baseAdapter: BaseAdapter?) {
    }

    override fun LoadDataFinish() {
    }

    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val actionStr = intent.action
            Logger.info(TAG, "onReceive: action-> $actionStr")
            // Wi-Fi and mobile data both show the update layout and trial link, while any other
            // network type or no network hides them and shows the error image.
            if (actionStr.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                val connectivityManager = context.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager.activeNetworkInfo
                if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    findViewById<TextView>(R.id.tv_showTrialVersion).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rl_ota_root).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_networkerror).visibility = View.GONE
                } else if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    findViewById<TextView>(R.id.tv_showTrialVersion).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.rl_ota_root).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_networkerror).visibility = View.GONE
                } else {
                    // 没有网络
                    findViewById<TextView>(R.id.tv_showTrialVersion).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rl_ota_root).visibility = View.GONE
                    findViewById<ImageView>(R.id.iv_networkerror).visibility = View.VISIBLE
                }
            } else if (actionStr.equals("zikway.geekgamer.action.BLE_FirmwareVersion")) {
                // With Bluetooth connected the refresh waits on the main looper, so initData,
                // including checkOldMcu, runs 200 ms after the broadcast.
                if (VariableData.isBtConnected) {
                    // 延迟 200 毫秒后再刷新数据
                    Handler(Looper.getMainLooper()).postDelayed({
                        this@OTAUpdateActivity.initData()
                    }, 200)
                } else {
                    // Without a Bluetooth connection initData skips checkOldMcu and refreshes at
                    // once.
                    this@OTAUpdateActivity.initData()
                }
            }
        }
    }
}
