/*
 * Shows a two-page tabbed screen: a pager holding a downloading page and an update page built for
 * the app id passed in the launch intent. onCreate reads that id before calling initView, which
 * links the tab strip to the pager, gives each tab a custom view and styles the tabs through a
 * selection listener. The fragment array, adapter and listener are built lazily on first use
 * inside initView, so appId must already be set by then.
 */
package com.welvavo.welvavo4android.activity

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.fragment.DownloadFinishFragment
import com.welvavo.welvavo4android.fragment.DownloadingFragment
import kotlinx.android.synthetic.main.activity_download.*

class DownloadActivity : BaseActivity() {


    // Stays empty until onCreate, which stores "-1" when the intent has no "appId" extra.
    var appId: String = ""

    companion object {
        /**
         * Intent extra key read by initView; when true, the second page opens selected.
         */
        var INTENT_EXTRA_FOR_UPDATE = "forUpdate"
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download)
        appId = intent.getStringExtra("appId") ?: "-1"
        initView()

    }

    private fun initView() {
        tab_layout.setupWithViewPager(main_vp)
        // The tabs come from the adapter's page titles, so the custom views can only be attached
        // after this assignment.
        main_vp.adapter = viewPagerAdapter
        repeat(tab_layout.tabCount) {
            val tabItem = tab_layout.getTabAt(it)
            tabItem?.customView = viewPagerAdapter.getTabView(it)
        }
        tab_layout.addOnTabSelectedListener(onTabSelectedListener)
        // The starting tab fires no selection event, so it is styled here by calling the listener
        // directly.
        onTabSelectedListener.onTabSelected(tab_layout.getTabAt(main_vp.currentItem))
        if (intent.getBooleanExtra(INTENT_EXTRA_FOR_UPDATE, false)) {
            // Index 1 is the "更新" page, the second entry of vpFragmentArrays.
            tab_layout?.getTabAt(1)?.select()
        }
    }

    private val onTabSelectedListener by lazy {
        object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            /**
             * Grey text and a hidden indicator mark an unselected tab; onTabSelected reverses
             * both.
             */
            override fun onTabUnselected(p0: TabLayout.Tab?) {
                p0?.customView?.apply {
                    val tvName = findViewById<TextView>(R.id.tv_tab_name)
                    val indicator = findViewById<View>(R.id.vw_indicator)
                    tvName.setTextColor(Color.parseColor("#a2a4b4"))
                    indicator.visibility = View.INVISIBLE
                }
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                p0?.customView?.apply {
                    val tvName = findViewById<TextView>(R.id.tv_tab_name)
                    val indicator = findViewById<View>(R.id.vw_indicator)
                    tvName.setTextColor(Color.parseColor("#020202"))
                    indicator.visibility = View.VISIBLE
                }
            }
        }
    }

    // Pairs of tab title and page fragment; array order fixes tab and page order.
    private val vpFragmentArrays by lazy {
        arrayOf(
            "下载" to DownloadingFragment(), "更新" to DownloadFinishFragment.newInstance(appId)
        )
    }

    private val viewPagerAdapter by lazy {
        object :
            FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return vpFragmentArrays[position].second
            }

            override fun getCount(): Int {
                return vpFragmentArrays.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return vpFragmentArrays[position].first
            }

            /**
             * The inflated view has no parent; the listener later finds the same tv_tab_name and
             * vw_indicator ids in it.
             */
            fun getTabView(position: Int): View {
                val v: View =
                    LayoutInflater.from(this@DownloadActivity).inflate(R.layout.tab_custom, null)
                val tv = v.findViewById<TextView>(R.id.tv_tab_name)
                tv.text = getPageTitle(position)
                return v
            }
        }
    }
}
