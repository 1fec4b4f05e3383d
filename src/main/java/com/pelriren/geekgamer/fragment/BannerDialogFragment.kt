/*
 * Shows a full-screen, non-cancelable guide dialog that pages through four step images with left
 * and right buttons instead of swiping. onCreate sets the dialog style, onCreateView makes the
 * window transparent and full-screen before inflating the layout, and onActivityCreated hides the
 * left button and styles the decor view. onStart loads the images into the banner, stops auto-play
 * and wires the buttons. Each button moves the banner by one page, keeps its ViewPager in step and
 * sets the title for pages 1 to 4.
 */
package com.pelriren.geekgamer.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import com.pelriren.geekgamer.internal_measurement.R
import com.pelriren.geekgamer.utils.BannerImageLoader
import com.pelriren.geekgamer.utils.WindowUtils
import app.common.log.Logger
import kotlinx.android.synthetic.main.fragment_banner.*

/**
 * 引导界面
 */
class BannerDialogFragment : AppCompatDialogFragment() {

    // data
    private val imageArray = arrayListOf(
            R.mipmap.banner_step_one, R.mipmap.banner_step_two,
            R.mipmap.banner_step_three, R.mipmap.banner_step_four
    )
    // Passed to the banner as titles, one per image; both lists hold four entries.
    private val titleArray = arrayListOf("one", "two", "three", "four")
    // component
    private lateinit var rootView: View
    private lateinit var guideDialog: Dialog

    // The synthetic banner_left lookup needs the view from onCreateView, which exists by now, so
    // hiding the left button here makes the first page start with only a forward button.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        banner_left.visibility = View.GONE
        WindowUtils.setupDecorView(dialog!!.window!!.decorView)
        WindowUtils.styleDecorView(dialog!!.window!!.decorView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the style in onCreate so it is in place before the framework builds the dialog.
        setStyle(STYLE_NO_TITLE, R.style.CenterDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        guideDialog = dialog!!
        // With both flags off, neither an outside touch nor the back key closes the guide.
        guideDialog.setCanceledOnTouchOutside(false)
        guideDialog.setCancelable(false)
        // A transparent background, zero decor padding and MATCH_PARENT size make the window fill
        // the screen with no dialog frame.
        guideDialog.window!!.apply {
            // 全屏
            setBackgroundDrawableResource(android.R.color.transparent)
            decorView.setPadding(0, 0, 0, 0)
            attributes = attributes.apply {
                gravity = Gravity.CENTER
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
        rootView = inflater.inflate(R.layout.fragment_banner, container, false)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        val bannerView = banner
        bannerView.visibility = View.VISIBLE
        bannerView.setBannerTitles(titleArray)
        // Swiping is turned off and auto-play stopped on the next line, so the page changes only
        // through the two buttons below.
        bannerView.setViewPagerIsScroll(false)
        bannerView.setImages(imageArray).setImageLoader(BannerImageLoader()).start()
        bannerView.stopAutoPlay()
        Logger.debug("current", "images size is ${imageArray.size}")
        Logger.debug("current", "title size is ${titleArray.size}")
        // Going back from page 2 to page 1 hides this button, so the index stays at 1 or more. The
        // right button shows again because it may have been hidden on page 4.
        banner_left.setOnClickListener {
            banner_right.visibility = View.VISIBLE
            banner.currentItem = banner.currentItem - 1
            // Copies the banner index to its ViewPager so the shown page matches the index.
            banner.viewPager.currentItem = banner.currentItem
            if (banner.currentItem == 1) {
                banner_left.visibility = View.GONE
                banner_title.text = "游戏操作设置"
            } else if (banner.currentItem == 2) {
                banner_title.text = "布局重置设置"
            } else if (banner.currentItem == 3) {
                banner_title.text = "载具设置"
            } else if (banner.currentItem == 4) {
                banner_title.text = "灵敏度设置"
            }
            Logger.debug("current", "current position is ${banner.currentItem}")
        }
        // Going forward from page 3 to page 4 hides this button, so the index stays at 4 or less.
        // Any forward step shows the left button again.
        banner_right.setOnClickListener {
            banner_left.visibility = View.VISIBLE
            banner.currentItem = banner.currentItem + 1
            banner.viewPager.currentItem = banner.currentItem
            if (banner.currentItem == 1) {
                banner_title.text = "游戏操作设置"
            } else if (banner.currentItem == 2) {
                banner_title.text = "布局重置设置"
            } else if (banner.currentItem == 3) {
                banner_title.text = "载具设置"
            } else if (banner.currentItem == 4) {
                banner_right.visibility = View.GONE
                banner_title.text = "灵敏度设置"
            }
            Logger.debug("current", "current position is ${banner.currentItem}")
        }
    }
}
