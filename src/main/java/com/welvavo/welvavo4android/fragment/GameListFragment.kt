/*
 * Shows the online games of one category in a swipe-to-refresh list, with an optional banner image
 * above it. Creating the fragment registers it with EventBus and with receivers for package
 * installs and VPN start and stop. Each new view shows the loading overlay the first time,
 * attaches the one kept adapter and requests the list if none is held. A successful list response
 * goes to the adapter, whose game ids are then used for two more requests, types 7 and 8. The
 * three ArrayLists are passed to the adapter by reference, so filling one and calling
 * notifyDataSetChanged updates the rows.
 */
package com.welvavo.welvavo4android.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.gson.GsonBuilder
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.adapter.GameListAdapter2
import com.welvavo.welvavo4android.model.BannerModel
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Notice
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.SimpleVpnService
import com.welvavo.welvavo4android.service.retrofit.GameListService
import com.welvavo.welvavo4android.service.retrofit.HaokuaiCallBack
import com.welvavo.welvavo4android.service.retrofit.NoticeService
import com.welvavo.welvavo4android.util.DateUtils
import com.tbruyelle.rxpermissions2.RxPermissions

import java.util.ArrayList
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GameListFragment : Fragment() {
    private var mFrom: String? = null
    private val TAG = javaClass.simpleName
    /**
     * These lists are the ones handed to GameListAdapter2, so the adapter reads their current
     * contents; the fragment never replaces them, only clears and refills them.
     */
    private val data = ArrayList<OnlineGame>()
    private val noticeList = ArrayList<Notice>()
    private val newsList = ArrayList<Notice>()
    /**
     * Built on first use, from initView or a broadcast, and then kept for the fragment's life, so
     * a recreated view attaches the same adapter and its data. It starts with the traffic stats
     * available when it is built.
     */
    private val listAdapter by lazy {
        val adapter = GameListAdapter2(requireContext(), data, noticeList, newsList, RxPermissions(this))
        adapter.setTrafficStatsGo(SimpleVpnService.getTrafficStatsFromLocalService())
        adapter
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        if (arguments != null) {
            mFrom = requireArguments().getString("from")
        }
        // ACTION_PACKAGE_ADDED intents carry a package: URI as their data, so the filter needs the
        // "package" scheme to match them.
        context?.registerReceiver(broadcastReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addDataScheme("package")
        })
        // These two actions are prefixed with the app's package name and registered as not
        // exported.
        context?.let { ContextCompat.registerReceiver(it, broadcastReceiver, IntentFilter().apply {
            addAction("${activity?.packageName}.vpn_started")
            addAction("${activity?.packageName}.vpn_stopped")
        }, ContextCompat.RECEIVER_NOT_EXPORTED) }
    }

    private var requestIsRunning = false
    /**
     * Stays false once the first view has been created, so a view recreated for the same instance
     * does not show the loading overlay again.
     */
    private var isRestData = true

    override fun onDestroy() {
        // One unregister call removes every filter registered for this receiver, covering both
        // registrations made in onCreate.
        context?.unregisterReceiver(broadcastReceiver)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreateView")
        return inflater.inflate(R.layout.fragment_game_list_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (isRestData == true) {
            isRestData = false
            requireView().findViewById<RelativeLayout>(R.id.layout_loading_diaog)?.visibility = View.VISIBLE
        }
        initView()
        // A request is made only while the list handed to the adapter holds no items.
        if (data.isEmpty()) {
            loadData(false)
        }
        setBannerImageView()
        requireView().findViewById<ImageView>(R.id.image).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {

                // The banner opens its page only for a logged-in user; otherwise a toast is shown
                // and the login screen is started.
                if (User.isNotLogin()) {
                    Toast.makeText(context, "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT).show()
                    context?.startActivity(Intent(getContext(), LoginActivity::class.java))
                    return
                }

                val model = BannerModel.getBannerModel()

                // With no model or an empty url the tap does nothing; the extras are read by
                // WebViewActivity.
                if (model != null && !model.url.isNullOrEmpty()) {
                    startActivity(Intent(getContext(), WebViewActivity::class.java).apply {
                        putExtra("title", "游戏抽奖")
                        putExtra("url", model.url)
                        putExtra("type", "1")
                    })
                }
            }
        })
    }

    /** 横幅信息更新后刷新横幅图片 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBannerInfoUpdated(event: MainActivity.Companion.BannerInfoUpdatedEvent) {
        setBannerImageView()
    }

    private fun setBannerImageView() {
        val model = BannerModel.getBannerModel()

        // Shown only when the banner is enabled and DateUtils judges today's date string to fall
        // between startDate and endDate; in any other case the image is GONE. Glide rounds its
        // corners with a 20 px radius.
        if (model != null && model.enable && DateUtils.isEffectiveDate(DateUtils.dateToStr(Date(System.currentTimeMillis())), model.startDate, model.endDate)) {
            Glide.with(this).load(model.img).apply(RequestOptions.bitmapTransform(RoundedCorners(20))).into(requireView().findViewById<ImageView>(R.id.image))
            requireView().findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.image).visibility = View.GONE
        }
    }

    /**
     * Registered from onCreate to onDestroy, so it also runs while a pager has destroyed the page's
     * view. It updates the kept adapter (listAdapter), which a recreated view attaches again.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_PACKAGE_ADDED -> {
                    // For data "package:com.example.game" the scheme-specific part is
                    // "com.example.game", which is passed to the adapter.
                    intent.data?.schemeSpecificPart?.let {
                        listAdapter.onPackageAdded(it)
                    }
                }
                "${activity?.packageName}.vpn_started" -> {
                    // Each VPN change swaps the adapter's traffic-stats source (null when stopped)
                    // and redraws every row.
                    listAdapter.setTrafficStatsGo(SimpleVpnService.getTrafficStatsFromLocalService())
                    listAdapter.notifyDataSetChanged()
                }
                "${activity?.packageName}.vpn_stopped" -> {
                    listAdapter.setTrafficStatsGo(null)
                    listAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Every visible row is redrawn on each resume.
        requireView().findViewById<RecyclerView>(R.id.listview)?.adapter?.notifyDataSetChanged()
    }

    private fun initView() {
        // Runs once per created view; each view has its own RecyclerView, so the divider is added
        // only once to each one.
        requireView().findViewById<RecyclerView>(R.id.listview).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.listview).addItemDecoration(DividerItemDecoration (context, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.custom_divider)!!)
        })
        requireView().findViewById<RecyclerView>(R.id.listview).adapter = listAdapter
        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_listview).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                loadData(true)
            }
        })
    }

    /**
     * A refresh empties data before requesting. Without a categoryKey argument no request is made.
     */
    private fun loadData(refresh: Boolean) { //onViewCreated onRefresh时 请求列表
        if (refresh) {
            data.clear()
        }
        arguments?.getString("categoryKey")?.let {
            // The Gson date format is set so that date fields written as yyyy-MM-dd HH:mm:ss can
            // be parsed.
            Retrofit.Builder()
                    .baseUrl("https://api.gamebooster.example/")
                    .addConverterFactory(
                            GsonConverterFactory.create(
                                    GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
                            )
                    )
                    .build()
                    .create(GameListService::class.java)
                    .gameList(category = it)
                    .enqueue(gameListRequestCallBack)

            requestIsRunning = true
        }
    }

    private val gameListRequestCallBack = object : Callback<BaseModel<List<OnlineGame>>> {
        override fun onFailure(call: Call<BaseModel<List<OnlineGame>>>, t: Throwable) {
            // The response can arrive after the fragment has left its activity, or after a pager
            // has destroyed its view. With no context or no view, all UI work is skipped.
            if (context != null && view != null) {
                requireView().findViewById<RelativeLayout>(R.id.layout_loading_diaog)?.visibility = View.GONE
                requestIsRunning = false
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.srl_listview) != null && requireView().findViewById<RecyclerView>(R.id.listview) != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_listview).isRefreshing = false

                    Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                    Log.e(TAG, "GameListService onFailure", t)
                }
            }
        }

        override fun onResponse(
                call: Call<BaseModel<List<OnlineGame>>>,
                response: Response<BaseModel<List<OnlineGame>>>?
        ) {
            if (context != null && view != null) {
                requireView().findViewById<RelativeLayout>(R.id.layout_loading_diaog)?.visibility = View.GONE
                requestIsRunning = false
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.srl_listview) != null && requireView().findViewById<RecyclerView>(R.id.listview) != null) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.srl_listview).isRefreshing = false
                    val result = response?.body()
                    // A result counts only if the HTTP call succeeded, the body parsed and its
                    // code is 0. An empty or null game list returns here, so no notice or news
                    // request follows.
                    if (response?.isSuccessful!! && result != null && result.code == 0) {
                        if (result.data.isNullOrEmpty()) {
                            return
                        }

                        result.data?.let {
                            (requireView().findViewById<RecyclerView>(R.id.listview)?.adapter as GameListAdapter2).notifySetListDataChanged(it)
                        }
                        // Both follow-up requests read their game ids from the adapter's listData,
                        // so they are made only after the new list has been handed to it.
                        getGameNotice()

                        getGameNews()
                    } else {
                        // Shows the server message with its code, so msg "busy" and code 3 give
                        // "busy(3)"; with no body both parts print as null.
                        Toast.makeText(context, "${result?.msg}(${result?.code})", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    private fun getGameNotice() { //列表请求成功回调 请求公告 type = 7
        val gameList = (requireView().findViewById<RecyclerView>(R.id.listview)?.adapter as GameListAdapter2).listData
        // Ids are sent as strings, so games with ids 12 and 34 give ["12", "34"].
        val gameids = gameList.map { it.id.toString() }.toList()
        // A type 7 response replaces the contents of newsList.
        Retrofit.Builder().baseUrl("https://api.gamebooster.example/").addConverterFactory(GsonConverterFactory.create()).build().create(NoticeService::class.java).list(gameids, type = 7).enqueue(object : HaokuaiCallBack<List<Notice>, BaseModel<List<Notice>>>() {
            override fun onFinalSuccess(data: List<Notice>?) {
                // The stored list is replaced only when a non-null result arrives while the
                // fragment is attached and has its view.
                if (context != null && view != null && data != null) {
                    newsList.clear()
                    newsList.addAll(data)
                    requireView().findViewById<RecyclerView>(R.id.listview)?.adapter?.notifyDataSetChanged()
                }
            }

            // The message is shown whenever the fragment still has a context, even if its view is
            // gone.
            override fun onFinalFail(code: Int, message: String?) {
                if (context != null) {
                    Toast.makeText(context, "${message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    private fun getGameNews() { //列表请求成功回调 请求新闻 type = 8
        val gameList = (requireView().findViewById<RecyclerView>(R.id.listview)?.adapter as GameListAdapter2).listData
        val gameids = gameList.map { it.id.toString() }.toList()

        // A type 8 response replaces the contents of noticeList, under the same
        // attached-and-has-view check as above.
        Retrofit.Builder().baseUrl("https://api.gamebooster.example/").addConverterFactory(GsonConverterFactory.create()).build().create(NoticeService::class.java).list(gameids, type = 8).enqueue(object : HaokuaiCallBack<List<Notice>, BaseModel<List<Notice>>>() {
            override fun onFinalSuccess(data: List<Notice>?) {
                if (context != null && view != null && data != null) {
                    noticeList.clear()
                    noticeList.addAll(data)
                    requireView().findViewById<RecyclerView>(R.id.listview)?.adapter?.notifyDataSetChanged()
                }
            }

            override fun onFinalFail(code: Int, message: String?) {
                if (context != null) {
                    Toast.makeText(context, "${message}", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    companion object {
        /**
         * categoryKey selects the list that loadData requests; both values are kept in the
         * arguments, so they survive the fragment being recreated.
         */
        fun newInstance(categoryKey: String, categoryTitle: String) =
            GameListFragment().apply {
                arguments = Bundle().apply {
                    this.putString("categoryKey", categoryKey)
                    this.putString("categoryTitle", categoryTitle)
                }
            }
    }
}
