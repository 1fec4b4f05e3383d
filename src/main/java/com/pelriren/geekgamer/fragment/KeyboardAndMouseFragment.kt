/*
 * Shows a help page of eight questions whose answers the user opens and closes one by one. The
 * layout is inflated in onCreateView. onActivityCreated then loads a locale-specific image for
 * answer 7 and attaches the click listeners. Each showN view decides through isOpen() whether its
 * answer is shown, and tapping the surrounding rl_N row forwards to that view. One shared instance
 * is created lazily through the companion object.
 */
package com.pelriren.geekgamer.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.pelriren.geekgamer.internal_measurement.R
import app.common.util.LocaleUtil
import kotlinx.android.synthetic.main.fragment_devices_mouse_keyboard.*

/**
 * 键盘和鼠标的使用说明界面
 */
class KeyboardAndMouseFragment : Fragment() {
    //  线程安全的懒加载单例
    companion object {
        /**
         * The lazy block runs once, under a lock, so every caller gets the same fragment object.
         */
        val instance: KeyboardAndMouseFragment by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            KeyboardAndMouseFragment()
        }
    }

    private lateinit var rootView: View

    /**
     * 初始化数据
     */
    private fun initData() {
        // Only language "zh" together with country "CN" gets the Chinese image. Any other pair,
        // such as zh with TW, gets the default image.
        if (TextUtils.equals(LocaleUtil.getLanguage(), "zh") && TextUtils.equals(LocaleUtil.getCountry(), "CN")) {
            Glide.with(this).load(R.mipmap.ic_q7_img_zh).into(iv_answer7)
        } else {
            Glide.with(this).load(R.mipmap.ic_q7_img).into(iv_answer7)
        }
    }

    /**
     * 初始化事件监听
     */
    private fun initEvent() {
        // Each showN listener reads isOpen() when the click fires and shows or hides its matching
        // answer. Answers 1 to 6 and 8 are text views, while answer 7 is the image loaded in
        // initData.
        show1.setOnClickListener {
            val isOpen: Boolean = show1.isOpen()
            if (isOpen) {
                tv_answer1.visibility = View.VISIBLE
            } else {
                tv_answer1.visibility = View.GONE
            }
        }
        show2.setOnClickListener {
            val isOpen: Boolean = show2.isOpen()
            if (isOpen) {
                tv_answer2.visibility = View.VISIBLE
            } else {
                tv_answer2.visibility = View.GONE
            }
        }
        show3.setOnClickListener {
            val isOpen: Boolean = show3.isOpen()
            if (isOpen) {
                tv_answer3.visibility = View.VISIBLE
            } else {
                tv_answer3.visibility = View.GONE
            }
        }
        show4.setOnClickListener {
            val isOpen: Boolean = show4.isOpen()
            if (isOpen) {
                tv_answer4.visibility = View.VISIBLE
            } else {
                tv_answer4.visibility = View.GONE
            }
        }
        show5.setOnClickListener {
            val isOpen: Boolean = show5.isOpen()
            if (isOpen) {
                tv_answer5.visibility = View.VISIBLE
            } else {
                tv_answer5.visibility = View.GONE
            }
        }
        show6.setOnClickListener {
            val isOpen: Boolean = show6.isOpen()
            if (isOpen) {
                tv_answer6.visibility = View.VISIBLE
            } else {
                tv_answer6.visibility = View.GONE
            }
        }
        show7.setOnClickListener {
            val isOpen: Boolean = show7.isOpen()
            if (isOpen) {
                iv_answer7.visibility = View.VISIBLE
            } else {
                iv_answer7.visibility = View.GONE
            }
        }
        show8.setOnClickListener {
            val isOpen: Boolean = show8.isOpen()
            if (isOpen) {
                tv_answer8.visibility = View.VISIBLE
            } else {
                tv_answer8.visibility = View.GONE
            }
        }
        // onclick listener
        rl_1.setOnClickListener { show1.performClick() }
        // Like rl_1 above, each row replays a click on its own showN, so tapping anywhere on the
        // row runs the same toggle.
        rl_2.setOnClickListener { show2.performClick() }
        rl_3.setOnClickListener { show3.performClick() }
        rl_4.setOnClickListener { show4.performClick() }
        rl_5.setOnClickListener { show5.performClick() }
        rl_6.setOnClickListener { show6.performClick() }
        rl_7.setOnClickListener { show7.performClick() }
        rl_8.setOnClickListener { show8.performClick() }
    }

    // initData and initEvent run here because the synthetic view lookups need the view already
    // inflated in onCreateView.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initData()
        initEvent()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_devices_mouse_keyboard, container, false)
        return rootView
    }

}
