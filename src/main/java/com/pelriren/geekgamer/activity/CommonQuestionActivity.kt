/*
 * Builds a help screen with two pages in a ViewPager: a keyboard-and-mouse page and a handle page,
 * under a TabLayout whose titles depend on the locale. onCreate calls initList before initView,
 * because initView passes the two filled lists to the pager adapter. Each tab's title is a custom
 * layout_tab view. The selected tab's text turns tab_text colored and animates from 12 sp up to 15
 * sp. An unselected tab's text turns black and animates back down to 12 sp.
 */
package com.pelriren.geekgamer.activity

import android.animation.ValueAnimator
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener
import com.google.android.material.tabs.TabLayout.Tab
import com.pelriren.geekgamer.adapter.QuestionFragmentPagerAdapter
import com.pelriren.geekgamer.fragment.HandleFragment
import com.pelriren.geekgamer.fragment.KeyboardAndMouseFragment
import com.pelriren.geekgamer.internal_measurement.R
import com.pelriren.geekgamer.utils.ToolbarUtils
import app.common.util.LocaleUtil

class CommonQuestionActivity : AppCompatActivity() {
    /**
     * titles and fragments are parallel lists: the title at index i labels the fragment at index
     * i, so both must be filled in the same order.
     */
    private val titles: ArrayList<String> = ArrayList(2)
    private val fragments: ArrayList<Fragment> = ArrayList(2)

    private fun initList() {
        titles.clear()
        // Chinese titles are used only when the language is "zh" and the country is "CN"; for
        // example, zh with TW falls through to the English titles.
        if (TextUtils.equals(LocaleUtil.getLanguage(), "zh") && TextUtils.equals(LocaleUtil.getCountry(), "CN")) {
            titles.add("键鼠设备")
            titles.add("手柄设备")
        } else {
            titles.add("Keyboard device")
            titles.add("Handle equipment")
        }

        // Both lists are cleared before they are filled, so calling initList again does not double
        // the pages.
        fragments.clear()
        fragments.add(KeyboardAndMouseFragment())
        fragments.add(HandleFragment())
    }

    private fun initView() {
        val adapter = QuestionFragmentPagerAdapter(supportFragmentManager, fragments, titles)
        val pager = findViewById<ViewPager>(R.id.question_vp)
        pager.setAdapter(adapter)
        // With exactly two pages, a limit of 2 keeps both fragments alive while the user swipes
        // between them.
        pager.offscreenPageLimit = 2
        adapter.notifyDataSetChanged()

        // Setup Tab
        val tabLayout = findViewById<TabLayout>(R.id.question_tab)
        tabLayout.isTabIndicatorFullWidth = false
        // setupWithViewPager creates the tabs from the pager's adapter, so custom tab views can
        // only be attached after this call.
        tabLayout.setupWithViewPager(findViewById<ViewPager>(R.id.question_vp))
        // The selection listener is registered only further down, so it never runs for the tab
        // that starts selected; that tab's selected style is applied here by hand.
        if (tabLayout.getTabAt(0)?.customView == null) {
            tabLayout.getTabAt(0)?.setCustomView(R.layout.layout_tab)
        }
        // layout_tab must contain a TextView with id android.R.id.text1, because every styling
        // step below looks the title up by that id.
        val view: View = tabLayout.getTabAt(0)?.customView!!
        val mTitle = view.findViewById<TextView>(android.R.id.text1)
        mTitle.setTextColor(ContextCompat.getColor(this, R.color.tab_text))
        // 初始化第一个选中项
        val valueAnimator = ValueAnimator.ofFloat(12f, 15f).setDuration(200)
        valueAnimator.addUpdateListener { animator: ValueAnimator ->
            mTitle.setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                valueAnimator.animatedValue as Float
            )
        }
        valueAnimator.start()
        tabLayout.addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab) {
                if (tab.customView == null) {
                    tab.setCustomView(R.layout.layout_tab)
                }
                // The custom view is attached lazily, so a tab is only given layout_tab the first
                // time it is selected or unselected.
                val view: View = tab.customView!!
                val mTitle = view.findViewById<TextView>(android.R.id.text1)
                mTitle.setTextColor(ContextCompat.getColor(this@CommonQuestionActivity, R.color.tab_text))
                //启动动画
                val valueAnimator = ValueAnimator.ofFloat(12f, 15f).setDuration(200)
                valueAnimator.addUpdateListener { animator: ValueAnimator ->
                    growTabText(
                        mTitle,
                        valueAnimator,
                        animator
                    )
                }
                valueAnimator.start()
            }

            // The listener receives the animator it is registered on, so valueAnimator and
            // animator are the same object, and its animatedValue is the current size.
            private fun growTabText(
                mTitle: TextView,
                valueAnimator: ValueAnimator,
                animator: ValueAnimator
            ) {
                mTitle.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    valueAnimator.animatedValue as Float
                )
            }

            // This mirrors onTabSelected: the color goes to black and the size runs from 15 back
            // to 12 sp, so switching tabs swaps the two sizes at the same time.
            override fun onTabUnselected(tab: Tab) {
                if (tab.customView == null) {
                    tab.setCustomView(R.layout.layout_tab)
                }
                val view: View = tab.customView!!
                val mTitle = view.findViewById<TextView>(android.R.id.text1)
                mTitle.setTextColor(tabLayout.getResources().getColor(R.color.black))
                //启动动画
                val valueAnimator = ValueAnimator.ofFloat(15f, 12f).setDuration(200)
                valueAnimator.addUpdateListener { animator: ValueAnimator ->
                    shrinkTabText(
                        mTitle,
                        valueAnimator,
                        animator
                    )
                }
                valueAnimator.start()
            }

            private fun shrinkTabText(
                mTitle: TextView,
                valueAnimator: ValueAnimator,
                animator: ValueAnimator
            ) {
                mTitle.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    valueAnimator.animatedValue as Float
                )
            }

            // Tapping the tab that is already selected does nothing, so its title stays at 15 sp.
            override fun onTabReselected(tab: Tab) {}
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, which finds the pager and tab views by id.
        setContentView(R.layout.activity_common_question)
        ToolbarUtils.initToolbar(this, getString(R.string.commom_question), true)

        initList()
        initView()
    }
}
