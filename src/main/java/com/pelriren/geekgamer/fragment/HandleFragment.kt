/*
 * Shows a help list of question-and-answer rows whose texts and row count depend on the device
 * maker, with each answer shown or hidden by tapping its row. onCreateView inflates one shared
 * layout, then onActivityCreated calls initData to fill the rows and initEvent to wire up taps.
 * Both reach views through synthetic properties, so they must run only after the layout has been
 * inflated. A maker that initData matches gets twelve or fourteen rows, and any other maker gets
 * eleven. A single lazily built instance is exposed through the companion object.
 */
package com.pelriren.geekgamer.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.pelriren.geekgamer.internal_measurement.R
import kotlinx.android.synthetic.main.fragment_devices_handle_common.*
import java.util.Locale

/**
 * The fragment keeps no list or adapter: every row is a fixed pair of question and answer views in
 * the layout, and only their texts and visibility change at runtime.
 */
class HandleFragment : Fragment() {


    companion object {
        /**
         * Built on first read and then reused, so every access returns the same fragment object;
         * the synchronized lazy mode makes sure that only one instance is created even if several
         * threads read it at the same moment.
         */
        val instance: HandleFragment by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HandleFragment() }
    }

    /**
     * Set once in onCreateView to the inflated layout; lateinit means reading it before that call
     * throws instead of returning null.
     */
    private lateinit var rootView: View


    // Fills the questions and answers for the device maker and hides the slots that maker does not use.
    private fun initData() {
        // Lowercasing with Locale.ROOT makes the match independent of the device language, so a
        // value such as "HUAWEI" or "Huawei" becomes "huawei" and hits the first branch; any name
        // not listed below falls through to the else branch.
        when (Build.MANUFACTURER.toLowerCase(Locale.ROOT)) {
            "huawei", "honor" -> {
                // These makers use twelve rows, so rows thirteen and fourteen are removed together
                // with their divider lines; GONE also frees their space, so no blank gap is left
                // at the bottom.
                handle_container_fourteen.visibility = View.GONE
                handle_container_thirteen.visibility = View.GONE
                handle_line_fourteen.visibility = View.GONE
                handle_line_thirteen.visibility = View.GONE
                // Questions and answers are filled by slot number from the maker's own string set;
                // slots that are hidden above are not filled and keep whatever text the layout
                // gives them.
                handle_question_one.text = getString(R.string.huawei_handle_question_one)
                handle_question_two.text = getString(R.string.huawei_handle_question_two)
                handle_question_three.text = getString(R.string.huawei_handle_question_three)
                handle_question_four.text = getString(R.string.huawei_handle_question_four)
                handle_question_five.text = getString(R.string.huawei_handle_question_five)
                handle_question_six.text = getString(R.string.huawei_handle_question_six)
                handle_question_seven.text = getString(R.string.huawei_handle_question_seven)
                handle_question_eight.text = getString(R.string.huawei_handle_question_eight)
                handle_question_nine.text = getString(R.string.huawei_handle_question_nine)
                handle_question_ten.text = getString(R.string.huawei_handle_question_ten)
                handle_question_eleven.text = getString(R.string.huawei_handle_question_eleven)
                handle_question_twelve.text = getString(R.string.huawei_handle_question_twelve)
                handle_answer_one.text = getString(R.string.huawei_handle_answer_one)
                handle_answer_two.text = getString(R.string.huawei_handle_answer_two)
                handle_answer_three.text = getString(R.string.huawei_handle_answer_three)
                handle_answer_four.text = getString(R.string.huawei_handle_answer_four)
                handle_answer_five.text = getString(R.string.huawei_handle_answer_five)
                handle_answer_six.text = getString(R.string.huawei_handle_answer_six)
                handle_answer_seven.text = getString(R.string.huawei_handle_answer_seven)
                // The answer-eight view is named handle_answer_eigth, while its string resource
                // ends in eight; both names must be used exactly as written.
                handle_answer_eigth.text = getString(R.string.huawei_handle_answer_eight)
                handle_answer_nine.text = getString(R.string.huawei_handle_answer_nine)
                handle_answer_ten.text = getString(R.string.huawei_handle_answer_ten)
                handle_answer_eleven.text = getString(R.string.huawei_handle_answer_eleven)
                handle_answer_twelve.text = getString(R.string.huawei_handle_answer_twelve)
            }
            "xiaomi", "redmi", "blackshark" -> {
                handle_question_one.text = getString(R.string.xiaomi_handle_question_one)
                handle_question_two.text = getString(R.string.xiaomi_handle_question_two)
                handle_question_three.text = getString(R.string.xiaomi_handle_question_three)
                handle_question_four.text = getString(R.string.xiaomi_handle_question_four)
                handle_question_five.text = getString(R.string.xiaomi_handle_question_five)
                handle_question_six.text = getString(R.string.xiaomi_handle_question_six)
                handle_question_seven.text = getString(R.string.xiaomi_handle_question_seven)
                handle_question_eight.text = getString(R.string.xiaomi_handle_question_eight)
                handle_question_nine.text = getString(R.string.xiaomi_handle_question_nine)
                handle_question_ten.text = getString(R.string.xiaomi_handle_question_ten)
                handle_question_eleven.text = getString(R.string.xiaomi_handle_question_eleven)
                handle_question_twelve.text = getString(R.string.xiaomi_handle_question_twelve)
                // Slots thirteen and fourteen are filled only here, since every other branch hides
                // those rows.
                handle_question_thirteen.text = getString(R.string.xiaomi_handle_question_thirteen)
                handle_question_fourteen.text = getString(R.string.xiaomi_handle_question_fourteen)
                handle_answer_one.text = getString(R.string.xiaomi_handle_answer_one)
                handle_answer_two.text = getString(R.string.xiaomi_handle_answer_two)
                handle_answer_three.text = getString(R.string.xiaomi_handle_answer_three)
                handle_answer_four.text = getString(R.string.xiaomi_handle_answer_four)
                handle_answer_five.text = getString(R.string.xiaomi_handle_answer_five)
                handle_answer_six.text = getString(R.string.xiaomi_handle_answer_six)
                handle_answer_seven.text = getString(R.string.xiaomi_handle_answer_seven)
                handle_answer_eigth.text = getString(R.string.xiaomi_handle_answer_eight)
                handle_answer_nine.text = getString(R.string.xiaomi_handle_answer_nine)
                handle_answer_ten.text = getString(R.string.xiaomi_handle_answer_ten)
                handle_answer_eleven.text = getString(R.string.xiaomi_handle_answer_eleven)
                handle_answer_twelve.text = getString(R.string.xiaomi_handle_answer_twelve)
                handle_answer_thirteen.text = getString(R.string.xiaomi_handle_answer_thirteen)
                handle_answer_fourteen.text = getString(R.string.xiaomi_handle_answer_fourteen)
            }
            "vivo", "iqoo" -> {
                // Same layout rule as the first branch: twelve rows, with thirteen and fourteen
                // and their lines removed.
                handle_container_fourteen.visibility = View.GONE
                handle_container_thirteen.visibility = View.GONE
                handle_line_fourteen.visibility = View.GONE
                handle_line_thirteen.visibility = View.GONE
                handle_question_one.text = getString(R.string.vivo_handle_question_one)
                handle_question_two.text = getString(R.string.vivo_handle_question_two)
                handle_question_three.text = getString(R.string.vivo_handle_question_three)
                handle_question_four.text = getString(R.string.vivo_handle_question_four)
                handle_question_five.text = getString(R.string.vivo_handle_question_five)
                handle_question_six.text = getString(R.string.vivo_handle_question_six)
                handle_question_seven.text = getString(R.string.vivo_handle_question_seven)
                handle_question_eight.text = getString(R.string.vivo_handle_question_eight)
                handle_question_nine.text = getString(R.string.vivo_handle_question_nine)
                handle_question_ten.text = getString(R.string.vivo_handle_question_ten)
                handle_question_eleven.text = getString(R.string.vivo_handle_question_eleven)
                handle_question_twelve.text = getString(R.string.vivo_handle_question_twelve)
                handle_answer_one.text = getString(R.string.vivo_handle_answer_one)
                handle_answer_two.text = getString(R.string.vivo_handle_answer_two)
                handle_answer_three.text = getString(R.string.vivo_handle_answer_three)
                handle_answer_four.text = getString(R.string.vivo_handle_answer_four)
                handle_answer_five.text = getString(R.string.vivo_handle_answer_five)
                handle_answer_six.text = getString(R.string.vivo_handle_answer_six)
                handle_answer_seven.text = getString(R.string.vivo_handle_answer_seven)
                handle_answer_eigth.text = getString(R.string.vivo_handle_answer_eight)
                handle_answer_nine.text = getString(R.string.vivo_handle_answer_nine)
                handle_answer_ten.text = getString(R.string.vivo_handle_answer_ten)
                handle_answer_eleven.text = getString(R.string.vivo_handle_answer_eleven)
                handle_answer_twelve.text = getString(R.string.vivo_handle_answer_twelve)
            }
            "realme", "oppo" -> {
                // Both names map to the same oppo string set and use twelve rows, like the first
                // branch.
                handle_container_fourteen.visibility = View.GONE
                handle_container_thirteen.visibility = View.GONE
                handle_line_fourteen.visibility = View.GONE
                handle_line_thirteen.visibility = View.GONE
                handle_question_one.text = getString(R.string.oppo_handle_question_one)
                handle_question_two.text = getString(R.string.oppo_handle_question_two)
                handle_question_three.text = getString(R.string.oppo_handle_question_three)
                handle_question_four.text = getString(R.string.oppo_handle_question_four)
                handle_question_five.text = getString(R.string.oppo_handle_question_five)
                handle_question_six.text = getString(R.string.oppo_handle_question_six)
                handle_question_seven.text = getString(R.string.oppo_handle_question_seven)
                handle_question_eight.text = getString(R.string.oppo_handle_question_eight)
                handle_question_nine.text = getString(R.string.oppo_handle_question_nine)
                handle_question_ten.text = getString(R.string.oppo_handle_question_ten)
                handle_question_eleven.text = getString(R.string.oppo_handle_question_eleven)
                handle_question_twelve.text = getString(R.string.oppo_handle_question_twelve)
                handle_answer_one.text = getString(R.string.oppo_handle_answer_one)
                handle_answer_two.text = getString(R.string.oppo_handle_answer_two)
                handle_answer_three.text = getString(R.string.oppo_handle_answer_three)
                handle_answer_four.text = getString(R.string.oppo_handle_answer_four)
                handle_answer_five.text = getString(R.string.oppo_handle_answer_five)
                handle_answer_six.text = getString(R.string.oppo_handle_answer_six)
                handle_answer_seven.text = getString(R.string.oppo_handle_answer_seven)
                handle_answer_eigth.text = getString(R.string.oppo_handle_answer_eight)
                handle_answer_nine.text = getString(R.string.oppo_handle_answer_nine)
                handle_answer_ten.text = getString(R.string.oppo_handle_answer_ten)
                handle_answer_eleven.text = getString(R.string.oppo_handle_answer_eleven)
                handle_answer_twelve.text = getString(R.string.oppo_handle_answer_twelve)
            }
            else -> {
                // Unknown makers get the common set of eleven rows, so row twelve and its divider
                // are hidden as well as thirteen and fourteen.
                handle_container_fourteen.visibility = View.GONE
                handle_container_thirteen.visibility = View.GONE
                handle_container_twelve.visibility = View.GONE
                handle_line_fourteen.visibility = View.GONE
                handle_line_thirteen.visibility = View.GONE
                handle_line_twelve.visibility = View.GONE
                // Only eleven questions and answers exist in the common set; setting row twelve
                // here would fill a row that is already hidden.
                handle_question_one.text = getString(R.string.common_handle_question_one)
                handle_question_two.text = getString(R.string.common_handle_question_two)
                handle_question_three.text = getString(R.string.common_handle_question_three)
                handle_question_four.text = getString(R.string.common_handle_question_four)
                handle_question_five.text = getString(R.string.common_handle_question_five)
                handle_question_six.text = getString(R.string.common_handle_question_six)
                handle_question_seven.text = getString(R.string.common_handle_question_seven)
                handle_question_eight.text = getString(R.string.common_handle_question_eight)
                handle_question_nine.text = getString(R.string.common_handle_question_nine)
                handle_question_ten.text = getString(R.string.common_handle_question_ten)
                handle_question_eleven.text = getString(R.string.common_handle_question_eleven)
                handle_answer_one.text = getString(R.string.common_handle_answer_one)
                handle_answer_two.text = getString(R.string.common_handle_answer_two)
                handle_answer_three.text = getString(R.string.common_handle_answer_three)
                handle_answer_four.text = getString(R.string.common_handle_answer_four)
                handle_answer_five.text = getString(R.string.common_handle_answer_five)
                handle_answer_six.text = getString(R.string.common_handle_answer_six)
                handle_answer_seven.text = getString(R.string.common_handle_answer_seven)
                handle_answer_eigth.text = getString(R.string.common_handle_answer_eight)
                handle_answer_nine.text = getString(R.string.common_handle_answer_nine)
                handle_answer_ten.text = getString(R.string.common_handle_answer_ten)
                handle_answer_eleven.text = getString(R.string.common_handle_answer_eleven)
            }
        }
    }


    /**
     * Gives each of the fourteen rows two tap targets: the show widget sets its answer's
     * visibility, and the row container forwards its taps to that widget. Listeners are attached
     * even to rows that initData hid, and a hidden row cannot be tapped.
     */
    private fun initEvent() {
        // At click time the widget's isExpanded() result decides the answer's state: true shows
        // the answer, false removes it with GONE so the rows below move up.
        show_one.setOnClickListener {
            if (show_one.isExpanded()) {
                handle_answer_one.visibility = View.VISIBLE
            } else {
                handle_answer_one.visibility = View.GONE
            }
        }
        show_two.setOnClickListener {
            if (show_two.isExpanded()) {
                handle_answer_two.visibility = View.VISIBLE
            } else {
                handle_answer_two.visibility = View.GONE
            }
        }
        show_three.setOnClickListener {
            if (show_three.isExpanded()) {
                handle_answer_three.visibility = View.VISIBLE
            } else {
                handle_answer_three.visibility = View.GONE
            }
        }
        show_four.setOnClickListener {
            if (show_four.isExpanded()) {
                handle_answer_four.visibility = View.VISIBLE
            } else {
                handle_answer_four.visibility = View.GONE
            }
        }
        show_five.setOnClickListener {
            if (show_five.isExpanded()) {
                handle_answer_five.visibility = View.VISIBLE
            } else {
                handle_answer_five.visibility = View.GONE
            }
        }
        show_six.setOnClickListener {
            if (show_six.isExpanded()) {
                handle_answer_six.visibility = View.VISIBLE
            } else {
                handle_answer_six.visibility = View.GONE
            }
        }
        show_seven.setOnClickListener {
            if (show_seven.isExpanded()) {
                handle_answer_seven.visibility = View.VISIBLE
            } else {
                handle_answer_seven.visibility = View.GONE
            }
        }
        // Row eight uses the show_eigth and handle_answer_eigth names, so any edit to this row
        // must keep those spellings.
        show_eigth.setOnClickListener {
            if (show_eigth.isExpanded()) {
                handle_answer_eigth.visibility = View.VISIBLE
            } else {
                handle_answer_eigth.visibility = View.GONE
            }
        }
        show_nine.setOnClickListener {
            if (show_nine.isExpanded()) {
                handle_answer_nine.visibility = View.VISIBLE
            } else {
                handle_answer_nine.visibility = View.GONE
            }
        }
        show_ten.setOnClickListener {
            if (show_ten.isExpanded()) {
                handle_answer_ten.visibility = View.VISIBLE
            } else {
                handle_answer_ten.visibility = View.GONE
            }
        }
        show_eleven.setOnClickListener {
            if (show_eleven.isExpanded()) {
                handle_answer_eleven.visibility = View.VISIBLE
            } else {
                handle_answer_eleven.visibility = View.GONE
            }
        }
        show_twelve.setOnClickListener {
            if (show_twelve.isExpanded()) {
                handle_answer_twelve.visibility = View.VISIBLE
            } else {
                handle_answer_twelve.visibility = View.GONE
            }
        }
        // Rows thirteen and fourteen only take part on the xiaomi branch; on the other branches
        // their containers are GONE, so these handlers never fire there.
        show_thirteen.setOnClickListener {
            if (show_thirteen.isExpanded()) {
                handle_answer_thirteen.visibility = View.VISIBLE
            } else {
                handle_answer_thirteen.visibility = View.GONE
            }
        }
        show_fourteen.setOnClickListener {
            if (show_fourteen.isExpanded()) {
                handle_answer_fourteen.visibility = View.VISIBLE
            } else {
                handle_answer_fourteen.visibility = View.GONE
            }
        }
        // performClick runs the show widget's own click listener, so tapping anywhere on the row
        // gives the same result as tapping the widget itself.
        handle_container_one.setOnClickListener {
            show_one.performClick()
        }
        handle_container_two.setOnClickListener {
            show_two.performClick()
        }
        handle_container_three.setOnClickListener {
            show_three.performClick()
        }
        handle_container_four.setOnClickListener {
            show_four.performClick()
        }
        handle_container_five.setOnClickListener {
            show_five.performClick()
        }
        handle_container_six.setOnClickListener {
            show_six.performClick()
        }
        handle_container_seven.setOnClickListener {
            show_seven.performClick()
        }
        // The container is spelled eight but forwards to show_eigth; the two names differ and both
        // must stay as they are.
        handle_container_eight.setOnClickListener {
            show_eigth.performClick()
        }
        handle_container_nine.setOnClickListener {
            show_nine.performClick()
        }
        handle_container_ten.setOnClickListener {
            show_ten.performClick()
        }
        handle_container_eleven.setOnClickListener {
            show_eleven.performClick()
        }
        handle_container_twelve.setOnClickListener {
            show_twelve.performClick()
        }
        handle_container_thirteen.setOnClickListener {
            show_thirteen.performClick()
        }
        // This is the last forwarding handler; together the fourteen handlers give every row,
        // shown or hidden, a container tap that leads to its widget.
        handle_container_fourteen.setOnClickListener {
            show_fourteen.performClick()
        }
    }


    /**
     * Only inflates the layout; no texts or listeners are set here, because that work waits until
     * onActivityCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would make it try to add the view twice.
        val view = inflater.inflate(R.layout.fragment_devices_handle_common, container, false)
        // Kept so the inflated layout stays reachable from the fragment after this call returns.
        rootView = view
        return view
    }

    /**
     * Runs after onCreateView has returned the layout, so the synthetic view properties used by
     * initData and initEvent can find their views.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Texts and row visibility are set first, and initEvent then wires taps on the same views;
        // every answer keeps the visibility it has in the layout until its row is first tapped.
        initData()
        // Listeners are attached on every call; each call replaces the earlier listener on a view
        // instead of adding a second one, so the same tap never runs twice.
        initEvent()
    }


}
