/*
 * Shows every game category as a swipeable page with its own tab, selecting the category named by
 * the "title" intent extra. onCreate calls loadData, which shows a loading overlay and fetches the
 * category list with Retrofit. On success it fills vpFragmentArrays with one GameListFragment per
 * category, then wires the ViewPager, the TabLayout and the custom tab views. The shared tab
 * listener restyles tabs and sends an analytics event whenever a tab is selected. vpFragmentArrays
 * must be filled before pagerAdapter is first read, because the lazy adapter copies the list into
 * an array only once.
 */
package com.welvavo.welvavo4android.activity

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.fragment.CategoryViewPagerTabAdapter
import com.welvavo.welvavo4android.fragment.GameListFragment
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.GameCategory
import com.welvavo.welvavo4android.service.retrofit.GameCategoryService
import com.umeng.analytics.MobclickAgent

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 发现 -> 查看全部游戏
 */
class DiscoverActivity : BaseActivity() {
    /**
     * First read in the tab loop after the categories load, so its array holds those fragments;
     * later changes to vpFragmentArrays do not reach it.
     */
    private val pagerAdapter by lazy { CategoryViewPagerTabAdapter(this, supportFragmentManager, vpFragmentArrays.toTypedArray()) }
    private val onTabSelectedListener by lazy {
        object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
                p0?.customView?.apply{
                    val tvTabName = findViewById<TextView>(R.id.tv_tab_name)
                    val vwTabIndicator = findViewById<View>(R.id.vw_indicator)
                    tvTabName.setTextColor(Color.parseColor("#a2a4b4"))
                    vwTabIndicator.visibility = View.INVISIBLE
                }
            }

            /**
             * Does nothing when the tab has no custom view. The index check keeps the analytics
             * lookup inside the fragment list, and requireArguments throws if a fragment has no
             * arguments.
             */
            override fun onTabSelected(p0: TabLayout.Tab?) {
                p0?.customView?.apply{
                    val tvTabName = findViewById<TextView>(R.id.tv_tab_name)
                    val vwTabIndicator = findViewById<View>(R.id.vw_indicator)
                    tvTabName.setTextColor(Color.parseColor("#020202"))
                    vwTabIndicator.visibility = View.VISIBLE

                    val index = p0.position
                    if (index < vpFragmentArrays.size) {
                        val fragment = vpFragmentArrays[index]
                        MobclickAgent.onEventObject(
                                this@DiscoverActivity,
                                "game_menu",
                                mapOf("name" to fragment.requireArguments().getString("categoryTitle"))
                        )
                    }
                }
            }
        }
    }
    /**
     * Stays 0 when no category name equals title, so the first tab is shown.
     */
    private var tabIndex = 0    // 选中的tab
    private var title: String? = null   // 选择的标题

    companion object {
        val TAG: String = DiscoverActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover_layout)
        loadData()

        MobclickAgent.onEvent(this, "query_all_game")
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPageEnd in onPause so the analytics page time covers only the visible
        // period.
        MobclickAgent.onPageStart("查看全部游戏")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("查看全部游戏")
    }

    private val vpFragmentArrays = ArrayList<Fragment>()
    private fun loadData() {
        title = intent.getStringExtra("title")
        // Stays visible until the response or failure callback hides it.
        findViewById<RelativeLayout>(R.id.layout_loading_diaog)!!.visibility = View.VISIBLE

        Retrofit.Builder()
                .baseUrl("https://api.gamehub.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GameCategoryService::class.java)
                .list()
                .enqueue(object : Callback<BaseModel<List<GameCategory>>> {
                    override fun onResponse(call: Call<BaseModel<List<GameCategory>>>, response: Response<BaseModel<List<GameCategory>>>) {
                        // Stops before touching views once isDestroy is set.
                        if (isDestroy) {
                            return
                        }

                        findViewById<RelativeLayout>(R.id.layout_loading_diaog)!!.visibility = View.GONE
                        if (fragmentManager == null) {
                            return
                        }

                        val model = response.body()
                        // A null body prints as "null(null)", and a body with msg "busy" and code
                        // 3 shows "busy(3)".
                        if (!response.isSuccessful || model == null || model.code != 0) {
                            Toast.makeText(this@DiscoverActivity, "${model?.msg}(${model?.code})", Toast.LENGTH_LONG).show()
                            return
                        }

                        // Clearing first stops a repeated load from adding a second set of pages.
                        vpFragmentArrays.clear()
                        // Categories [A, B, C] with title "B" give tabIndex 1; if two names match,
                        // the later index wins.
                        model.data?.forEachIndexed { index, gameCategory ->
                            if (gameCategory.name == title) {
                                tabIndex = index
                            }

                            vpFragmentArrays.add(GameListFragment.newInstance(
                                    gameCategory.id.toString(),
                                    gameCategory.name
                            ))
                        }

                        findViewById<ViewPager>(R.id.main_vp)!!.adapter = CategoryViewPagerTabAdapter(this@DiscoverActivity, supportFragmentManager, vpFragmentArrays.toTypedArray())
                        findViewById<TabLayout>(R.id.tab_layout)!!.apply {
                            // setupWithViewPager rebuilds the tabs from the adapter, so custom
                            // views can only be set after it.
                            setupWithViewPager(this@DiscoverActivity.findViewById(R.id.main_vp))
                            addOnTabSelectedListener(onTabSelectedListener)
                            for (i in 0 until tabCount) {
                                getTabAt(i)?.customView = pagerAdapter.getTabView(i)
                            }
                        }

                        // The first tab is already selected before the listener is added, so it
                        // would never be styled. The code selects item 0 and calls the listener by
                        // hand to style that tab. It then moves to tabIndex, which fires the
                        // listener for any other tab and restyles both.
                        findViewById<ViewPager>(R.id.main_vp)!!.currentItem = 0
                        onTabSelectedListener.onTabSelected(findViewById<TabLayout>(R.id.tab_layout)!!.getTabAt(findViewById<ViewPager>(R.id.main_vp)!!.currentItem))
                        findViewById<ViewPager>(R.id.main_vp)!!.currentItem = tabIndex
                    }

                    // Hides the overlay and shows a fixed connection message instead of a server
                    // message.
                    override fun onFailure(call: Call<BaseModel<List<GameCategory>>>, t: Throwable) {
                        if (isDestroy) {
                            return
                        }

                        Log.e(TAG, "getSettings4Mobile onFailure", t)
                        Toast.makeText(this@DiscoverActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
                        findViewById<RelativeLayout>(R.id.layout_loading_diaog)!!.visibility = View.GONE
                    }
                })
    }
}
