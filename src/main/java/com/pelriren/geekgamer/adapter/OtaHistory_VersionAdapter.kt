/*
 * Lists the entries of an OTAListBean's ota_list as rows. Each row shows the version, a changelog
 * chosen by locale and a "new" marker on the first row only. Its update button passes that row's
 * OtaBean to the IOtaUdate callback. The constructor rejects a null bean or callback.
 */
package com.pelriren.geekgamer.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.pelriren.geekgamer.Interface.IOtaUdate
import com.pelriren.geekgamer.bean.OTAListBean
import com.pelriren.geekgamer.internal_measurement.R

import app.common.util.LocaleUtil

class OtaHistory_VersionAdapter(context: Context,bean: OTAListBean?,update: IOtaUdate?) :
    RecyclerView.Adapter<OtaHistory_VersionAdapter.RecyclerViewHolder>() {

    private var mContext: Context = context
    /**
     * The !! makes construction throw when the download result is null.
     */
    private var mBean: OTAListBean = bean!!
    private var mUpdate: IOtaUdate = update!!

    /**
     * Empties the bean's own list in place, so anyone else holding that OTAListBean sees it empty
     * too.
     */
    fun clear() {
        mBean.ota_list.clear()
        this.notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        return mBean.ota_list.size
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        var bean = mBean.ota_list[position]
        holder.load(bean,position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        // Inflated with a null parent, so the layout_ attributes on the item's root are not
        // applied.
        var v = LayoutInflater.from(mContext).inflate(R.layout.firmware_version_item, null)
        return RecyclerViewHolder(v,mUpdate)
    }

    class RecyclerViewHolder(itemView: View, update: IOtaUdate) : RecyclerView.ViewHolder(itemView) {
        var item: View = itemView
        var mUpdate: IOtaUdate = update

        fun load(otabean: OTAListBean.OtaBean, position: Int) {
            // Only the first entry is marked; the else branch hides the marker on recycled
            // holders.
            if (position == 0) {
                item.findViewById<TextView>(R.id.tv_new).visibility = View.VISIBLE
            }else{
                item.findViewById<TextView>(R.id.tv_new).visibility = View.GONE
            }

            // English is the default. Chinese needs both language zh and country CN, so zh with TW
            // keeps English.
            var journal = otabean.journal_en
            val lang = LocaleUtil.getLanguage()
            val country = LocaleUtil.getCountry()
            if (TextUtils.equals(lang, "zh") && TextUtils.equals(country, "CN")) {
                journal = otabean.journal_cn
            }
            item.findViewById<TextView>(R.id.tv_version_code).text = "" + otabean.version
            // Set on every bind, empty too, so a recycled holder drops the last row's journal.
            item.findViewById<TextView>(R.id.tv_log).text = journal

            // The listener is replaced on every bind, so a tap sends the current row's bean rather
            // than one from an earlier binding.
            item.findViewById<TextView>(R.id.tv_firmware_update).setOnClickListener {
                mUpdate.update(otabean)
            }
        }
    }

}
