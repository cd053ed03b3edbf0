/*
 * Shows game categories fetched from a remote service as pager tabs, one list fragment per
 * category. Once the view exists, initView wires the download-list button to open the downloads
 * screen, then loadData requests the categories. A successful reply with code 0 rebuilds
 * vpFragmentArrays, installs a fresh adapter, binds the tab layout, gives each tab a custom view
 * and marks the first tab selected. The shared tab listener restyles tabs, toggles their indicator
 * and reports the chosen category to analytics, while onResume and onPause bracket page-view
 * tracking.
 */
package com.welvavo.welvavo4android.fragment

import android.graphics.Color
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.DownloadActivity
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.GameCategory
import com.welvavo.welvavo4android.service.retrofit.GameCategoryService
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.fragment_discover_layout.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 发现游戏列表
 */
class DiscoverFragment : Fragment() {

    /**
     * Holds one fragment per category from the latest successful response; loadData clears and
     * refills it, and the tab listener reads it to find a selected tab's title.
     */
    val vpFragmentArrays: ArrayList<Fragment>
    private val pagerAdapter by lazy {
        CategoryViewPagerTabAdapter(requireContext(), childFragmentManager, vpFragmentArrays.toTypedArray())
    }
    /**
     * A single lazily created listener, so the same object is registered with the tab layout and
     * also called directly after setup.
     */
    private val onTabSelectedListener by lazy {
        object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(p0: TabLayout.Tab?) {

            }

            override fun onTabUnselected(p0: TabLayout.Tab?) {
                // Only tabs carrying a custom view are restyled; a tab without one returns early
                // and keeps its current look.
                val contentView = p0?.customView ?: return
                val tabName = contentView.findViewById<TextView>(R.id.tv_tab_name)
                val tabIndicator = contentView.findViewById<View>(R.id.vw_indicator)
                tabName.setTextColor(Color.parseColor("#a2a4b4"))
                tabIndicator.visibility = View.INVISIBLE
            }

            override fun onTabSelected(p0: TabLayout.Tab?) {
                val contentView = p0?.customView ?: return
                val tabName = contentView.findViewById<TextView>(R.id.tv_tab_name)
                val tabIndicator = contentView.findViewById<View>(R.id.vw_indicator)
                tabName.setTextColor(Color.parseColor("#020202"))
                tabIndicator.visibility = View.VISIBLE
                val position = p0.position
                // A tab position with no matching fragment sends no analytics event instead of
                // failing on the list lookup.
                if (position < vpFragmentArrays.size) {
                    val fragment = vpFragmentArrays[position]
                    MobclickAgent.onEventObject(
                        context, "game_menu",
                        mapOf("name" to fragment.requireArguments().getString("categoryTitle")))
                }

            }
        }
    }

    init {
        vpFragmentArrays = ArrayList()
    }

    companion object {
        val TAG = DiscoverFragment::class.java.simpleName

        /**
         * The "from" value is only stored in the arguments and logged; nothing else in this class
         * reads it.
         */
        fun newInstance(from: String): DiscoverFragment {
            val instance = DiscoverFragment()
            val bundle = Bundle()
            bundle.putString("from", from)
            instance.arguments = bundle
            Log.i(TAG, "newInstance from $from")
            return instance
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        Log.d(TAG, "onCreateView")
        return inflater.inflate(R.layout.fragment_discover_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        initView()
        loadData()

        MobclickAgent.onEvent(context, "home_game")
    }

    override fun onResume() {
        super.onResume()
        //友盟页面统计
        MobclickAgent.onPageStart("游戏库")
    }

    override fun onPause() {
        super.onPause()
        //友盟页面统计
        MobclickAgent.onPageEnd("游戏库")
    }

    private fun loadData() {
        Log.i(TAG, "loadData")
        val retrofit = Retrofit.Builder()
                .baseUrl("https://api.catalog.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val service = retrofit.create(GameCategoryService::class.java)
        service.list().enqueue(object : Callback<BaseModel<List<GameCategory>>> {
            // Both the log entry and the toast are skipped once the fragment no longer has a
            // context.
            override fun onFailure(call: Call<BaseModel<List<GameCategory>>>, t: Throwable) {
                if (context != null) {
                    Log.e(TAG, "getSettings4Mobile onFailure", t)
                    Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(call: Call<BaseModel<List<GameCategory>>>, response: Response<BaseModel<List<GameCategory>>>) {
                // The reply can arrive after the fragment is detached; returning here avoids
                // touching views and requireContext when no context or fragment manager is left.
                if (context == null || fragmentManager == null) return

                val successful = response?.isSuccessful
                // Only an HTTP success with a non-null body whose code is 0 rebuilds the tabs;
                // anything else shows the body's msg and code, for example "msg(3)", in a long
                // toast.
                if (successful!! && response.body() != null && response.body()?.code == 0) {
                    vpFragmentArrays.clear()

                    val list = response.body()?.data
                    list?.forEach {
                        // Each category becomes a GameListFragment keyed by its id as a string and
                        // titled with its name, so a reply with three categories yields three
                        // pages in the order received.
                        vpFragmentArrays.add(GameListFragment.newInstance(it.id.toString(), it.name))
                    }

                    main_vp.adapter = CategoryViewPagerTabAdapter(
                        requireContext(), childFragmentManager, vpFragmentArrays.toTypedArray())
                    // setupWithViewPager recreates the tabs from the adapter's page titles, so the
                    // custom tab views have to be assigned after this call.
                    tab_layout.setupWithViewPager(main_vp)
                    tab_layout.addOnTabSelectedListener(onTabSelectedListener)
                    for (i in 0 until tab_layout.tabCount) {
                        val tab = tab_layout.getTabAt(i)
                        tab?.customView = (main_vp.adapter as CategoryViewPagerTabAdapter).getTabView(i)
                    }
                    main_vp.currentItem = 0
                    // The listener was added after the tabs were created, so the first tab's
                    // selected styling and analytics event are applied by calling it directly.
                    onTabSelectedListener.onTabSelected(tab_layout.getTabAt(main_vp.currentItem))
                } else Toast.makeText(context, "${response.body()?.msg}(${response.body()?.code})", Toast.LENGTH_LONG)
                        .show()
            }
        })
    }

    private fun initView() {
        tv_download_list.setOnClickListener {
            startActivity(Intent(context, DownloadActivity::class.java))
        }
    }


}
