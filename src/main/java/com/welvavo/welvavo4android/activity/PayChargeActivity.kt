/*
 * Shows a two-tab pager, member recharge and game recharge, whose fragments are built from a
 * recharge config fetched from the server. onCreate calls loadData, which shows the loading dialog
 * and requests the config. Only a non-null response stores rechargeConfigBean and calls initView.
 * initView links the TabLayout and ViewPager, gives each tab a custom layout and styles the
 * current tab as selected. The order matters because vpFragmentArrays is lazy and reads
 * rechargeConfigBean when the adapter first needs it, which happens only after the config is
 * stored.
 */
package com.welvavo.welvavo4android.activity

import android.content.Intent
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
import com.welvavo.welvavo4android.fragment.GameChargeFragment
import com.welvavo.welvavo4android.fragment.PayMemberFragment
import com.welvavo.welvavo4android.model.RechargeConfigBean
import com.welvavo.welvavo4android.service.retrofit.CommonService
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_pay_charge.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PayChargeActivity : BaseActivity() {

    /**
     * Read once, when vpFragmentArrays is first built, so later changes to it do not reach the
     * fragments.
     */
    var rechargeConfigBean: RechargeConfigBean? = null

    //tab监听
    private val onTabSelectedListener by lazy {
        object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {

            }

            /**
             * Greys the tab text and hides its indicator; tabs without a custom view are left as
             * they are.
             */
            override fun onTabUnselected(p0: TabLayout.Tab?) {
                //获取自定义布局
                val tabView = p0?.customView
                //获取自定义布局中的控件
                if (tabView != null) {
                    val text = tabView.findViewById<TextView>(R.id.tv_tab_name)
                    val indicator = tabView.findViewById<View>(R.id.vw_indicator)
                    text.setTextColor(Color.parseColor("#a2a4b4"))
                    indicator.visibility = View.INVISIBLE
                }
            }

            /**
             * Dark text and a visible indicator mark the active tab; initView also calls this
             * directly for the starting tab.
             */
            override fun onTabSelected(p0: TabLayout.Tab?) {
                //获取自定义布局
                val tabView = p0?.customView
                //获取自定义布局中的控件
                if (tabView != null) {
                    val text = tabView.findViewById<TextView>(R.id.tv_tab_name)
                    val indicator = tabView.findViewById<View>(R.id.vw_indicator)
                    text.setTextColor(Color.parseColor("#020202"))
                    indicator.visibility = View.VISIBLE
                }
            }
        }
    }
    //适配器
    private val viewPagerAdapter by lazy {
        // Pages come straight from vpFragmentArrays by index, so the same two fragment instances
        // are returned each time.
        object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(p0: Int): Fragment {
                return vpFragmentArrays[p0].second
            }

            override fun getCount(): Int {
                return vpFragmentArrays.size
            }

            override fun getPageTitle(position: Int): CharSequence? {
                return vpFragmentArrays[position].first
            }

            /**
             * 获取tab下面部分自定义布局的View
             */
            fun getTabView(position: Int): View? {
                //将自定义的tabview布局转成View
                val v = LayoutInflater.from(this@PayChargeActivity).inflate(R.layout.tab_custom, null)
                //找到tabview布局中的控件
                val item = v.findViewById<TextView>(R.id.tv_tab_name)
                // The title is the first element of the pair, the same text the pager reports to
                // the TabLayout.
                val title = getPageTitle(position)
                item.text = title
                return v
            }
        }
    }
    //fragments
    private val vpFragmentArrays: Array<Pair<String, Fragment>> by lazy {
        // Built on first access; each fragment gets one part of the config, or null when
        // rechargeConfigBean is null.
        arrayOf(
            "会员充值" to PayMemberFragment.newInstance(rechargeConfigBean?.notice),
            "游戏充值" to GameChargeFragment.newInstance(rechargeConfigBean?.recharge)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_charge)
        // initView is not called here; it runs only from the response callback once the config has
        // arrived.
        loadData()

        //友盟统计
        MobclickAgent.onEvent(this, "my_recharge")
    }

    /**
     * 初始化数据view
     */
    private fun initView() {
        // The right-hand title opens CardActivity.
        tv_title_right.setOnClickListener {
            startActivity(Intent(this, CardActivity::class.java))
        }
        // setupWithViewPager listens for adapter changes, so the tabs are created when the adapter
        // is set on the next line.
        tab_layout.setupWithViewPager(main_vp)
        main_vp.adapter = viewPagerAdapter
        tab_layout.addOnTabSelectedListener(onTabSelectedListener)

        // Runs after the adapter is set, so tabCount is 2 here and each tab gets a custom view
        // titled from getPageTitle.
        for (index in 0 until tab_layout.tabCount) {
            tab_layout.getTabAt(index)?.customView = viewPagerAdapter.getTabView(index)
        }
        // The first tab was already selected before the custom views existed, so this call applies
        // the selected style by hand, normally to item 0.
        onTabSelectedListener.onTabSelected(tab_layout.getTabAt(main_vp.currentItem))

    }

    /**
     * 加载后台数据
     */
    private fun loadData() {
        //显示加载的dialog
        loadingDialog!!.show()

        // Built per call, against a different host from the news requests.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://static.app.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val service = retrofit.create(CommonService::class.java)
        val call = service.getConfigRecharge()
        call.enqueue(object : Callback<RechargeConfigBean> {
            override fun onResponse(call: Call<RechargeConfigBean>, response: Response<RechargeConfigBean>) {
                if (isDestroy()) {
                    return
                }
                //请求成功
                val body = response.body()
                // Retrofit gives a null body for non-2xx responses, so those show the same message
                // as a connection failure, and initView never runs.
                if (body != null) {
                    //隐藏加载框
                    loadingDialog!!.dismiss()
                    this@PayChargeActivity.rechargeConfigBean = body
                    initView()
                } else {
                    loadingDialog!!.dismiss()
                    Toast.makeText(this@PayChargeActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
                }
            }

            // On failure the tabs are never set up; the page stays empty after the toast.
            override fun onFailure(call: Call<RechargeConfigBean>, t: Throwable) {
                //连接异常
                if (isDestroy()) {
                    return
                }
                loadingDialog!!.dismiss()
                Toast.makeText(this@PayChargeActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
            }
        })
    }
}
