package com.welvavo.welvavo4android.activity

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.fragment.MyMessageFragment
import com.welvavo.welvavo4android.fragment.NoticeFragment
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.retrofit.HaokuaiCallBack
import com.welvavo.welvavo4android.service.retrofit.MessageService
import kotlinx.android.synthetic.main.activity_message.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Tab order is fixed by `fragments`: index 0 is the notice list and index 1 is "我的消息", which
 * initView() selects first and hasMessageUnread() badges.
 */
class MessageActivity : BaseActivity() {

    val fragments: List<Pair<String, Fragment>> by lazy {
        listOf("公告列表" to NoticeFragment(), "我的消息" to MyMessageFragment())
    }

    private val viewPagerAdapter by lazy {
        object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            override fun getItem(position: Int): Fragment = fragments[position].second

            override fun getCount(): Int = fragments.size

            override fun getPageTitle(position: Int): CharSequence? = fragments[position].first

            /**
             * Builds the tab view from tab_custom, with the name from getPageTitle(); initView()
             * attaches it to each tab.
             */
            fun getTabView(position: Int): View {
                val tabView = LayoutInflater.from(this@MessageActivity).inflate(R.layout.tab_custom, null)

                val tvTabName = tabView.findViewById<TextView>(R.id.tv_tab_name)
                tvTabName.text = getPageTitle(position)

                return tabView
            }
        }
    }

    /**
     * Restyles the tab's custom view: grey text and a hidden indicator when it loses selection,
     * dark text and a visible indicator when it gains it. Tabs without a custom view are ignored.
     */
    private val onTabSelectedListener by lazy {
        object : TabLayout.OnTabSelectedListener {

            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (tab == null) return
                val customView = tab.customView

                customView?.let { view ->
                    val tvTabName = view.findViewById<TextView>(R.id.tv_tab_name)
                    val vwIndicator = view.findViewById<View>(R.id.vw_indicator)

                    tvTabName.setTextColor(Color.parseColor("#a2a4b4"))
                    vwIndicator.visibility = View.INVISIBLE
                }
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab == null) return
                val customView = tab.customView

                customView?.let { view ->
                    val tvTabName = view.findViewById<TextView>(R.id.tv_tab_name)
                    val vwIndicator = view.findViewById<View>(R.id.vw_indicator)

                    tvTabName.setTextColor(Color.parseColor("#020202"))
                    vwIndicator.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        initView()
        initData()
    }

    /**
     * Everything is marked read on every explicit finish, before super.finish(). This does not run
     * when the system destroys the activity without finish().
     */
    override fun finish() {
        markAllMessageRead()

        super.finish()
    }

    private fun initView() {
        main_vp.adapter = viewPagerAdapter
        // Set before setupWithViewPager() so the tab layout starts with tab 1 selected.
        main_vp.currentItem = 1
        tab_layout.setupWithViewPager(main_vp)
        // Custom views must be attached after setupWithViewPager(), because that call rebuilds the
        // tabs from the adapter.
        for (index in 0 until tab_layout.tabCount) {
            tab_layout.getTabAt(index)?.customView = viewPagerAdapter.getTabView(index)
        }
        tab_layout.addOnTabSelectedListener(onTabSelectedListener)
        // The listener was added after the initial selection, so the selected tab is styled by
        // hand here.
        onTabSelectedListener.onTabSelected(tab_layout.getTabAt(main_vp.currentItem))
    }

    fun hasMessageUnread() {
        val tab = tab_layout.getTabAt(1)
        tab?.let {
            // Creates the badge if it is absent, so `badge` is non-null on the next line.
            it.orCreateBadge
            it.badge?.isVisible = true
        }
    }

    private fun markAllMessageRead() {
        // Without a login token, nothing is sent.
        val loginToken = User.getLoginToken() ?: return
        val api = Retrofit.Builder()
            .baseUrl("https://api.service.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(MessageService::class.java)

        api.readAllMessage(loginToken).enqueue(object : HaokuaiCallBack<Any, BaseModel<Any>>() {
            override fun onFinalSuccess(data: Any?) {
            }

            override fun onFinalFail(code: Int, message: String?) {
                // The reply can arrive after this activity is gone, because the request starts
                // from finish().
                if (isDestroy) return
                Toast.makeText(this@MessageActivity, message.toString(), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun initData() {

    }

    companion object {
        val TAG = MessageActivity::class.java.simpleName
    }
}
