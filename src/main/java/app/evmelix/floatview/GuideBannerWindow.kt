/*
 * Shows a full-screen overlay window that walks through a four-step guide, either as a pageable
 * banner or as a single final page. The init block gets the WindowManager, inflates the layout,
 * builds the window parameters and binds the buttons. Nothing is visible until showWithDelay adds
 * the window one second later. updateBanner sets the starting page from VariableData.bannerState.
 * The previous and next arrows move the banner and keep the title and buttons in step. Both exit
 * buttons save the reminder choice, remove the window and call back into the float view and
 * Bluetooth services.
 */
package app.evmelix.floatview

import android.app.Service
import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import com.pelriren.geekgamer.application.GeekGamer
import com.pelriren.geekgamer.internal_measurement.R
import com.pelriren.geekgamer.utils.BannerImageLoader
import com.pelriren.geekgamer.widget.banner.Banner
import core.config.store.IniStore
import app.config.data.VariableData

class GuideBannerWindow constructor(
    val service: Service,
) {

    private val windowManager: WindowManager
    private lateinit var rootView: RelativeLayout
    private lateinit var layoutParams: WindowManager.LayoutParams

    /**
     * Titles and images are parallel lists with four entries each, in step order; they are handed
     * to the banner together in updateBanner.
     */
    private val bannerTitles = arrayListOf<String>("one", "two", "three", "four")
    private val bannerImages = arrayListOf(
        R.mipmap.banner_step_one,
        R.mipmap.banner_step_two,
        R.mipmap.banner_step_three,
        R.mipmap.banner_step_four
    )

    /**
     * Must run after init, because it reads the lateinit rootView. Any state other than 0, 1 or 2
     * (for example 3) hides the pager and shows only the step-four image with the boot button.
     * States 0 to 2 reset to pager item 1 with the next arrow and the break link.
     */
    fun updateBanner() {
        val state = VariableData.bannerState
        if (state != 0.toByte() && state != 1.toByte() && state != 2.toByte()) {
            //Show four page
            rootView.findViewById<Banner>(R.id.banner).setVisibility(View.GONE)
            rootView.findViewById<View>(R.id.banner_image_single)
                .setVisibility(View.VISIBLE)

            rootView.findViewById<Button>(R.id.banner_boot).setVisibility(View.VISIBLE)
            rootView.findViewById<TextView>(R.id.banner_break).setVisibility(View.GONE)

            rootView.findViewById<ImageView>(R.id.banner_left).setVisibility(View.GONE)
            rootView.findViewById<ImageView>(R.id.banner_right).setVisibility(View.GONE)

            rootView.findViewById<TextView>(R.id.banner_title)
                .text = service.getString(R.string.banner_step_four)
            val drawable =
                ContextCompat.getDrawable(service, R.mipmap.banner_step_four)

            rootView.findViewById<ImageView>(R.id.banner_image_single)
                .setImageDrawable(drawable)
        } else {
            // Item 1 is the page the title below (step one) and the prev/next handlers treat as
            // the first step.
            rootView.findViewById<Banner>(R.id.banner).viewPager.setCurrentItem(1)

            rootView.findViewById<View>(R.id.banner_image_single).setVisibility(View.GONE)

            rootView.findViewById<View>(R.id.banner_left).setVisibility(View.GONE)

            rootView.findViewById<Button>(R.id.banner_boot).setVisibility(View.GONE)
            rootView.findViewById<View>(R.id.banner_right).setVisibility(View.VISIBLE)
            rootView.findViewById<TextView>(R.id.banner_break)
                .setVisibility(View.VISIBLE)

            rootView.findViewById<TextView>(R.id.banner_title)
                .text = service.getString(R.string.banner_step_one)

            val banner = rootView.findViewById<Banner>(R.id.banner)

            banner.setVisibility(View.VISIBLE)

            banner.setBannerTitles(bannerTitles)
            //设置viewpager是否可以滚动
            banner.setViewPagerIsScroll(false)
            banner.setImages(bannerImages)
                .setImageLoader(BannerImageLoader())
                .start()
            // Auto-play is stopped right after start so the pages only change on an arrow click.
            banner.stopAutoPlay()
        }
    }

    private fun initRootView() {
        //填充rootView,填充带wrap_content第二个参数设置为null为宽高无效
        rootView = LayoutInflater.from(service)
            .inflate(R.layout.fragment_banner, null) as RelativeLayout

        // setupWindowParams runs first, so every field assigned after it (type, format, gravity,
        // flags, width, height) replaces whatever value it set.
        layoutParams = WindowManager.LayoutParams()
        GeekGamer.setupWindowParams(layoutParams)

        // The cutout field exists only from API 28; short-edges mode lets the full-screen content
        // extend into a notch on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES //新API
        }
        // 设置窗口类型:窗口将出现在所有应用窗口之上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR
        }
        layoutParams.format = PixelFormat.RGBA_8888
        //浮动窗口的大小和位置标志
        layoutParams.gravity = Gravity.TOP or Gravity.LEFT //设置窗口的对齐方式
        // NOT_FOCUSABLE keeps key input with the app underneath. NOT_TOUCH_MODAL passes touches
        // outside the window to windows behind it. LAYOUT_IN_SCREEN lays the window out against
        // the whole screen.
        layoutParams.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        //window位置及大小
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT
    }

    /**
     * Moves the banner back one page and derives the title from the new index. For example, going
     * from 2 to 1 hides the left arrow and shows the step-one title. The boot button is hidden
     * because only page 4 shows it.
     */
    private fun onPrevClick(floatWindow: GuideBannerWindow, view: View) {
        floatWindow.rootView.findViewById<ImageView>(R.id.banner_right).setVisibility(View.VISIBLE)
        floatWindow.rootView.findViewById<Button>(R.id.banner_boot).setVisibility(View.GONE)
        floatWindow.rootView.findViewById<TextView>(R.id.banner_break)
            .setVisibility(View.VISIBLE)
        // The Banner index is changed first and then copied to its ViewPager, so both report the
        // same page.
        floatWindow.rootView.findViewById<Banner>(R.id.banner).currentItem =
            floatWindow.rootView.findViewById<Banner>(R.id.banner).currentItem - 1
        floatWindow.rootView.findViewById<Banner>(R.id.banner).viewPager.setCurrentItem(
            floatWindow.rootView.findViewById<Banner>(R.id.banner).currentItem
        )
        when (floatWindow.rootView.findViewById<Banner>(R.id.banner).currentItem) {
            1 -> {
                floatWindow.rootView.findViewById<ImageView>(R.id.banner_left).setVisibility(View.GONE)
                floatWindow.rootView.findViewById<TextView>(R.id.banner_title)
                    .text = floatWindow.service.getString(R.string.banner_step_one)
            }
            2 -> {
                floatWindow.rootView.findViewById<TextView>(R.id.banner_title)
                    .text = floatWindow.service.getString(R.string.banner_step_two)
            }
            3 -> {
                floatWindow.rootView.findViewById<TextView>(R.id.banner_title)
                    .text = floatWindow.service.getString(R.string.banner_step_three)
            }
            4 -> {
                floatWindow.rootView.findViewById<TextView>(R.id.banner_title)
                    .text = floatWindow.service.getString(R.string.banner_step_four)
            }
        }
    }

    /**
     * Mirror of onPrevClick. Going from 3 to 4 swaps the next arrow and break link for the boot
     * button, making the final page the only place to finish with boot.
     */
    private fun onNextClick(floatWindow: GuideBannerWindow, view: View) {
        floatWindow.rootView.findViewById<ImageView>(R.id.banner_left).setVisibility(View.VISIBLE)
        floatWindow.rootView.findViewById<Banner>(R.id.banner).currentItem =
            floatWindow.rootView.findViewById<Banner>(R.id.banner).currentItem + 1
        floatWindow.rootView.findViewById<Banner>(R.id.banner).viewPager.setCurrentItem(
            floatWindow.rootView.findViewById<Banner>(R.id.banner).currentItem
        )
        if (floatWindow.rootView.findViewById<Banner>(R.id.banner).currentItem == 1) {
            floatWindow.rootView.findViewById<TextView>(R.id.banner_title)
                .text = floatWindow.service.getString(R.string.banner_step_one)
        } else if (floatWindow.rootView.findViewById<Banner>(R.id.banner).currentItem == 2) {
            floatWindow.rootView.findViewById<TextView>(R.id.banner_title)
                .text = floatWindow.service.getString(R.string.banner_step_two)
        } else if (floatWindow.rootView.findViewById<Banner>(R.id.banner).currentItem == 3) {
            floatWindow.rootView.findViewById<TextView>(R.id.banner_title)
                .text = floatWindow.service.getString(R.string.banner_step_three)
        } else if (floatWindow.rootView.findViewById<Banner>(R.id.banner).currentItem == 4) {
            floatWindow.rootView.findViewById<ImageView>(R.id.banner_right).setVisibility(View.GONE)
            floatWindow.rootView.findViewById<TextView>(R.id.banner_break).setVisibility(View.GONE)
            floatWindow.rootView.findViewById<Button>(R.id.banner_boot).setVisibility(View.VISIBLE)
            floatWindow.rootView.findViewById<TextView>(R.id.banner_title)
                .text = floatWindow.service.getString(R.string.banner_step_four)
        }
    }

    /**
     * The saved key is "banner_first_boot" plus the state byte; state 2 gives
     * "banner_first_boot2". Its value is the inverse of the remind checkbox, so a checked box
     * stores false. The window is removed before the other services are shown or restarted.
     */
    private fun onBootClick(floatWindow: GuideBannerWindow, view: View) {
        //Dismiss window
        val store = IniStore.getInstance("ini", floatWindow.service)
        store.putBoolean(
            "banner_first_boot" + VariableData.bannerState,
            !floatWindow.rootView.findViewById<AppCompatCheckBox>(R.id.banner_remind)
                .isChecked()
        )
        floatWindow.removeView()
        // Each service call runs only when the getter returns non-null; reopenFloatWindow and
        // restartMainService add the further calls.
        GeekGamer.Companion.getFloatViewService()?.show(0)
        if (VariableData.reopenFloatWindow) {
            GeekGamer.Companion.getFloatViewService()?.showFloatWindow(
                GeekGamer.Companion.getInstance(),
                0
            )
        }

        if (VariableData.restartMainService)
            GeekGamer.Companion.getBlueToothManagerService()?.restartService(
                GeekGamer.Companion.getInstance(),
                0
            )
    }

    /**
     * Performs the same steps as onBootClick, so the break link and the boot button end the guide
     * with the same saved value and service calls.
     */
    private fun onBreakClick(floatWindow: GuideBannerWindow, view: View) {
        //Dismiss window
        val store = IniStore.getInstance("ini", floatWindow.service)
        store.putBoolean(
            "banner_first_boot" + VariableData.bannerState,
            !floatWindow.rootView.findViewById<AppCompatCheckBox>(R.id.banner_remind)
                .isChecked()
        )

        floatWindow.removeView()

        GeekGamer.Companion.getFloatViewService()?.show(0)

        if (VariableData.reopenFloatWindow) {
            GeekGamer.Companion.getFloatViewService()?.showFloatWindow(
                GeekGamer.Companion.getInstance(),
                0
            )
        }

        if (VariableData.restartMainService)
            GeekGamer.Companion.getBlueToothManagerService()?.restartService(
                GeekGamer.Companion.getInstance(),
                0
            )
    }

    /**
     * addView can throw, for example when overlay permission is missing or the view is already
     * attached; the error is printed and the window is simply not shown.
     */
    private fun addViewToWindow(floatWindow: GuideBannerWindow) {
        try {
            //添加rootView到WindowManager
            floatWindow.windowManager.addView(floatWindow.rootView, floatWindow.layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Exceptions are swallowed, so calling this when the view was never added, or was already
     * removed, has no effect.
     */
    fun removeView() {
        try {
            windowManager.removeView(rootView)
        } catch (e: Exception) {
        }
    }

    /**
     * Each listener passes this instance to its handler, which reaches the views through
     * floatWindow.rootView; rootView must already be inflated.
     */
    fun bindClickListeners() {
        //切换提示页面
        rootView.findViewById<ImageView>(R.id.banner_left).setOnClickListener { view ->
            onPrevClick(
                this,
                view
            )
        }
        //切换提示页面
        rootView.findViewById<ImageView>(R.id.banner_right).setOnClickListener { view ->
            onNextClick(
                this,
                view
            )
        }
        //点击启动
        rootView.findViewById<Button>(R.id.banner_boot).setOnClickListener { view ->
            onBootClick(
                this,
                view
            )
        }
        //点击退出
        rootView.findViewById<TextView>(R.id.banner_break).setOnClickListener { view ->
            onBreakClick(
                this,
                view
            )
        }
    }

    /**
     * Posting to the main looper runs addView on the UI thread after 1000 ms, whatever thread
     * calls this.
     */
    fun showWithDelay() {
        Handler(Looper.getMainLooper()).postDelayed({
            //最后展示window
            addViewToWindow(this)
        }, 1000)
    }

    /**
     * The order matters: windowManager and rootView must be set before bindClickListeners looks up
     * views.
     */
    init {
        // 获取WindowManager
        windowManager = service.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        initRootView()
        bindClickListeners()

    }
}
