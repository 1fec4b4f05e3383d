/*
 * A non-cancellable dialog asking the user to continue to MobileInfoActivity or close. The style
 * is set in onCreate. The view is built in onCreateView, where the enter button starts the
 * activity and then dismisses the dialog, and the exit icon only dismisses it.
 */
package com.pelriren.geekgamer.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.pelriren.geekgamer.activity.MobileInfoActivity
import com.pelriren.geekgamer.internal_measurement.R

class MobileInfoFragment : DialogFragment() {

    private val DEFAULT_DIM = 0.2f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created, for it to take effect.
        setStyle(STYLE_NO_TITLE, R.style.CenterDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Back presses and outside touches are disabled, so only the two buttons close the dialog.
        dialog?.let {
            it.window?.requestFeature(Window.FEATURE_NO_TITLE)
            it.setCanceledOnTouchOutside(false)
            it.setCancelable(false)
        }
        // Inflating against the container with false applies the layout params without attaching
        // the view twice.
        val rootView = inflater.inflate(getLayoutRes(), container, false)
        rootView.findViewById<Button>(R.id.mobile_permission_enter).setOnClickListener {
            startActivity(Intent(activity, MobileInfoActivity::class.java))
            dialog?.dismiss()
        }
        rootView.findViewById<ImageView>(R.id.mobile_permission_exit).setOnClickListener {
            //点击退出
            dialog?.dismiss()
        }
        return rootView
    }

    private fun getLayoutRes(): Int {
        return R.layout.fragment_request_permission
    }

}
