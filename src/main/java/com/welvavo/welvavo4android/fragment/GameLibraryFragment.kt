/*
 * Builds a game library screen with a banner carousel, a vertical list of categories and a
 * horizontal strip of recent news, plus buttons that open other activities. Each view creation
 * binds adapters to three lists that the fragment owns, sets up the click and pull-to-refresh
 * handlers, and starts loading. Loading is a two-step chain: the banner and category request runs
 * first, and only its response starts the news request. The shared pendingRequests counter goes up
 * before each request is queued and down in each callback. The news callbacks stop the refresh
 * spinner and close the loading dialog only when that counter reaches zero.
 */
package com.welvavo.welvavo4android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.DiscoverActivity
import com.welvavo.welvavo4android.activity.DownloadActivity
import com.welvavo.welvavo4android.activity.NewsDynamicAllActivity
import com.welvavo.welvavo4android.activity.SearchActivity
import com.welvavo.welvavo4android.adapter.CategoriesAdapter
import com.welvavo.welvavo4android.adapter.GameBannerAdapter
import com.welvavo.welvavo4android.adapter.RecentNewAdapter
import com.welvavo.welvavo4android.base.LoadingDialog
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Categories
import com.welvavo.welvavo4android.model.Circular
import com.welvavo.welvavo4android.model.GameLibraryModel
import com.welvavo.welvavo4android.model.News
import com.welvavo.welvavo4android.service.retrofit.GameLibraryService
import com.umeng.analytics.MobclickAgent
import com.youth.banner.Banner
import com.youth.banner.config.IndicatorConfig
import com.youth.banner.indicator.CircleIndicator

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GameLibraryFragment : Fragment() {
    companion object {
        fun newInstance(from: String): GameLibraryFragment {
            return GameLibraryFragment()
        }
    }

    // number of requests still in flight
    var pendingRequests = 0
    /**
     * These three lists are filled in place with clear() and addAll(), so the list objects handed
     * to the adapters in initView stay the same.
     */
    private lateinit var bannerData: MutableList<Circular>
    private lateinit var gameListData: MutableList<Categories>
    private lateinit var recentNewData: MutableList<News>
    /**
     * This is created in initView and is null before that, which is why every use goes through the
     * safe-call operator.
     */
    private var loadingDialog: LoadingDialog? = null

    /**
     * The lists are created when the fragment is constructed, not with its view, so loaded data
     * outlives a destroyed view and is shown again when initView binds a new one.
     */
    init {
        bannerData = mutableListOf()
        gameListData = mutableListOf()
        recentNewData = mutableListOf()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_game_library, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView uses requireView(), so it can run only after onCreateView has returned a view,
        // which is true by the time onViewCreated is called.
        initView()
        // This analytics event is sent on every view creation, so it fires again whenever the view
        // is recreated.
        MobclickAgent.onEvent(context, "home_game")
    }

    /**
     * Binds the views to the data lists and handlers, then starts the first load. It must run
     * again on each new view because the old view's adapters and listeners are not carried over.
     */
    fun initView() {
        loadingDialog = LoadingDialog(requireContext())
        requireView().findViewById<Banner<Circular, GameBannerAdapter>>(R.id.banner).run {
            setAdapter(GameBannerAdapter(bannerData))
            // The loop time is in milliseconds, so each banner slide shows for 5 seconds.
            setLoopTime(5000)
            setBannerRound(30f)
            setIndicator(CircleIndicator(context))
            setIndicatorGravity(IndicatorConfig.Direction.RIGHT)
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_categories).run {
            layoutManager = LinearLayoutManager(context)
            adapter = CategoriesAdapter(gameListData)
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_recent_news).run {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = RecentNewAdapter(recentNewData)
        }
        requireView().findViewById<RelativeLayout>(R.id.rl_download).setOnClickListener {
            val intent = Intent(context, DownloadActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<RelativeLayout>(R.id.relative_search).setOnClickListener {
            startActivity(Intent(context, SearchActivity::class.java))
        }
        // A pull-to-refresh calls requestData() with the default showDialog = false, so the
        // layout's own spinner is the only progress indicator.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener { requestData() }
        requireView().findViewById<TextView>(R.id.tv_game_library).setOnClickListener {
            val intent = Intent(context, DiscoverActivity::class.java)
            intent.putExtra("title", "-1")
            startActivity(intent)
        }

        requireView().findViewById<TextView>(R.id.tv_boutique_examine).setOnClickListener {
            startActivity(Intent(context, NewsDynamicAllActivity::class.java))
        }
        // The dialog appears only if any list is still empty. On first creation all three are
        // empty, so the dialog shows. After a full load, a recreated view reloads silently. If the
        // news call returned an empty list, recentNewData stays empty, so the dialog shows again
        // next time.
        requestData(showDialog = bannerData.isEmpty() || gameListData.isEmpty() || recentNewData.isEmpty())
    }

    private fun requestData(showDialog: Boolean = false) {
        // Without the dialog, the swipe layout is made visible so that the pull-to-refresh spinner
        // can be seen.
        if (showDialog) loadingDialog?.show() else requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).visibility = View.VISIBLE
        getGameLibraryPost()
    }

    private fun getGameLibraryPost() {
        // The counter goes up before the request is queued, so the callback's decrement always has
        // a matching increment.
        pendingRequests++
        Retrofit.Builder()
            .baseUrl("https://static.app.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GameLibraryService::class.java)
            .getGameLibrary().enqueue(object : Callback<GameLibraryModel> {
                override fun onResponse(
                    call: Call<GameLibraryModel>,
                    response: Response<GameLibraryModel>
                ) {
                    // Decremented before getNewslist() increments it, so the count never exceeds
                    // 1 in this chain. The count is kept even after the fragment has detached
                    // (the next main screen shows the same fragment), but a callback that finds
                    // context null skips everything else. With only the view gone, the lists are
                    // still updated, and a recreated view shows them.
                    pendingRequests--
                    context?.let {
                        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.visibility = View.VISIBLE
                        // body() is null when the HTTP status is not a success. In that case
                        // neither list changes, but the news request below still runs.
                        val responseBody = response.body()
                        responseBody?.let { gameLibraryModel ->
                            gameLibraryModel.let { model ->
                                model.circular?.let { banners ->
                                    bannerData.run {
                                        // The old banners are replaced only when the response has
                                        // a non-null circular field. If it is null, the previous
                                        // banners stay.
                                        clear()
                                        addAll(banners)
                                    }
                                    // The banner's adapter keeps its own copy of the list it is given.
                                    view?.findViewById<Banner<Circular, GameBannerAdapter>>(R.id.banner)?.setDatas(bannerData)
                                }
                            }
                            gameLibraryModel.let { model ->
                                model.categories?.let { categoriesList ->
                                    gameListData.run {
                                        clear()
                                        addAll(categoriesList)
                                    }
                                    // The categories adapter was built on gameListData in
                                    // initView. notifyDataSetChanged makes the RecyclerView rebind
                                    // every row from that list.
                                    view?.findViewById<RecyclerView>(R.id.recycler_categories)?.adapter?.notifyDataSetChanged()
                                }
                            }
                        }
                        // The loading dialog and spinner stay up here, because only the news
                        // callbacks close them once the counter is zero.
                        getNewslist()
                    }
                }

                // A failure ends the chain, so news is never requested. The spinner and dialog are
                // therefore stopped here without checking the counter.
                override fun onFailure(call: Call<GameLibraryModel>, t: Throwable) {
                    pendingRequests--
                    context?.let {
                        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.visibility = View.VISIBLE
                        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
                        loadingDialog?.dismiss()
                        Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    /**
     * Loads the recent news list. It is called only from the banner and category response, so it
     * always runs second in a chain.
     */
    private fun getNewslist() {
        pendingRequests++
        Retrofit.Builder()
            .baseUrl("https://nodeapi2.app.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GameLibraryService::class.java)
            .getNewslist().enqueue(object : Callback<BaseModel<List<News>>> {
                override fun onResponse(
                    call: Call<BaseModel<List<News>>>,
                    response: Response<BaseModel<List<News>>>,
                ) {
                    pendingRequests--
                    context?.let {
                        val baseModel = response.body()
                        // All three conditions must hold: an HTTP success, a parsed body and a
                        // code of 0. Otherwise the body's msg and code are shown, so code 3 with
                        // msg "x" shows "x(3)".
                        if (response.isSuccessful && baseModel != null && baseModel.code == 0) {
                            // If data is null, the news list and the section's visibility stay as
                            // they were.
                            baseModel.data?.let {
                                baseModel.data.let { newsList ->
                                    if (newsList?.isEmpty() == true) {
                                        view?.findViewById<RelativeLayout>(R.id.relative_news)?.visibility = View.GONE
                                    } else {
                                        view?.findViewById<RelativeLayout>(R.id.relative_news)?.visibility = View.VISIBLE
                                    }
                                    recentNewData.run {
                                        clear()
                                        addAll(newsList as MutableList<News>)
                                    }
                                    view?.findViewById<RecyclerView>(R.id.recycler_recent_news)?.adapter?.notifyDataSetChanged()
                                }
                            }
                        } else {
                            Toast.makeText(context, "${baseModel?.msg}(${baseModel?.code})", Toast.LENGTH_LONG).show()
                        }
                        // Zero means no chain is still running. If a pull-to-refresh started a
                        // second chain while this one was in flight, the count is still 1 here, so
                        // the spinner keeps going until the later chain finishes.
                        if (pendingRequests == 0) {
                            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.visibility = View.VISIBLE
                            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
                            loadingDialog?.dismiss()
                        }
                    }
                }

                // The toast is always shown, but the spinner and dialog are stopped only if no
                // other request is still pending.
                override fun onFailure(call: Call<BaseModel<List<News>>>, t: Throwable) {
                    pendingRequests--
                    context?.let {
                        if (pendingRequests == 0) {
                            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.visibility = View.VISIBLE
                            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)?.isRefreshing = false
                            loadingDialog?.dismiss()
                        }
                        Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // This page name is paired with onPageEnd in onPause, so the analytics tool times each
        // visible period of the screen.
        MobclickAgent.onPageStart("游戏库")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("游戏库")
    }

    override fun onStop() {
        super.onStop()
        // The dialog is closed when the fragment stops, even if requests are still pending. The
        // callbacks only dismiss it again later.
        loadingDialog?.dismiss()
    }

}
