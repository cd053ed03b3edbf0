/*
 * Shows the apps on the device that the server recognises as games, plus news and notice rows, a
 * banner and VPN traffic stats, and keeps them current. initView attaches one lazily built adapter
 * and calls initData, which posts local package names from getLocalPackages. A successful list
 * reply sets adapter.listData and then starts getGameNews and getGameNotice, which refill menuList
 * and noticeList, the same lists handed to the adapter. A broadcast receiver reloads on package
 * changes and swaps traffic stats on VPN start or stop. EventBus events refresh the banner or
 * trigger the shared-reward lookup; both registrations live from onCreate to onDestroy, so they
 * outlast the view.
 */
package com.welvavo.welvavo4android.fragment

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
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
import com.welvavo.welvavo4android.activity.MainActivity.Companion.BannerInfoUpdatedEvent
import com.welvavo.welvavo4android.activity.MainActivity.Companion.UserInfoUpdatedEvent
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.adapter.HomeAdapter
import com.welvavo.welvavo4android.base.LoadingDialog
import com.welvavo.welvavo4android.dialog.DialogReceivedShared
import com.welvavo.welvavo4android.model.BannerModel
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Notice
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.model.ReceivedsharedBean
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.SimpleVpnService
import com.welvavo.welvavo4android.service.retrofit.GameListService
import com.welvavo.welvavo4android.service.retrofit.NoticeService
import com.welvavo.welvavo4android.service.retrofit.ShareService
import com.welvavo.welvavo4android.storage.MyDownloadManager
import com.welvavo.welvavo4android.util.DateUtils
import com.umeng.analytics.MobclickAgent

import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class HomeFragment : Fragment() {
    /**
     * Assigned only in onUserInfoUpdated, just before getReceivedshared, which is the only caller
     * of showDialog, so it is set before any use.
     */
    private lateinit var dialog: DialogReceivedShared
    /**
     * Written by both initData callbacks and read in onPause to decide whether to retry the list
     * request.
     */
    var lastRequestFailed: Boolean = false
    private var loadingDialog: LoadingDialog? = null
    val TAG = javaClass.simpleName
    /**
     * Filled by getGameNews with type 4 notices; cleared and refilled in place so the adapter
     * keeps the same list object.
     */
    private val menuList = mutableListOf<Notice>()
    /**
     * Filled by getGameNotice with type 5 notices; it is never reassigned, only cleared and
     * refilled.
     */
    private var noticeList = mutableListOf<Notice>()
    /**
     * Built once per fragment instance on first access, so a recreated view reattaches the same
     * adapter and its data; the starting trafficStats is read from the service at that moment.
     */
    private val adapter by lazy { HomeAdapter(MyDownloadManager.installed, menuList, noticeList).apply {
        trafficStats = SimpleVpnService.trafficStatsFromLocalService
    } }

    /**
     * Lazy because requireContext only works once the fragment is attached; first used by
     * getLocalPackages.
     */
    private val packageManager by lazy { requireContext().packageManager }
    /**
     * One receiver object serves both registrations in onCreate, so one unregister in onDestroy
     * removes both.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            when (intent?.action) {
                // Install and removal both reload with the default showDialog = false, so the
                // swipe spinner is used instead of the loading dialog.
                Intent.ACTION_PACKAGE_ADDED -> initData()
                Intent.ACTION_PACKAGE_REMOVED -> initData()
                // These action strings must match the ones registered in onCreate, which are built
                // with the same packageName prefix.
                // The kept adapter is updated even while the view is gone; a recreated view
                // attaches it again.
                activity?.packageName + ".vpn_started" -> {
                    adapter.trafficStats =
                        SimpleVpnService.trafficStatsFromLocalService
                    adapter.notifyDataSetChanged()
                }
                activity?.packageName + ".vpn_stopped" -> {
                    adapter.trafficStats =
                        null
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unregister in onDestroy; the MAIN-thread subscribers below can then touch
        // views directly.
        EventBus.getDefault().register(this)
        // Listen for apps being installed or removed
        context?.apply {
            val intentFilter = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                // Package broadcasts carry a package: URI, and an intent with data only matches a
                // filter that lists its scheme.
                addDataScheme("package")
                addAction(Intent.ACTION_PACKAGE_REMOVED)
            }
            registerReceiver(broadcastReceiver, intentFilter)
        }

        // Listen for the VPN starting or stopping
        context?.apply {
            // A separate filter is used because an intent without data would not match a filter
            // that lists a data scheme, as the first one does.
            val intentFilter = IntentFilter().apply {
                addAction(activity?.packageName + ".vpn_started")
                addAction(activity?.packageName + ".vpn_stopped")
            }
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering these custom actions to this
            // receiver.
            ContextCompat.registerReceiver(this, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    override fun onDestroy() {
        // Unregistering the receiver object removes every filter registered for it, covering both
        // registrations from onCreate.
        context?.unregisterReceiver(broadcastReceiver)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_layout, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // Logged each time a view is created, including after the view is recreated.
        MobclickAgent.onEvent(context, "home_speed")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBannerInfoUpdated(event: BannerInfoUpdatedEvent) {
        // setBannerImageView calls requireView, so this handler needs the fragment's view to exist
        // when the event arrives.
        setBannerImageView()
    }

    private fun setBannerImageView() {
        val bannerModel = BannerModel.getBannerModel()
        // The banner shows only when a model exists, is enabled and today's date, formatted by
        // DateUtils.dateToStr, passes isEffectiveDate against startDate and endDate; any other
        // case hides it with GONE.
        if (bannerModel != null && bannerModel.enable && DateUtils.isEffectiveDate(DateUtils.dateToStr(Date(System.currentTimeMillis())), bannerModel.startDate, bannerModel.endDate)) {
            // RoundedCorners(20) rounds the loaded image with a 20-pixel radius before it goes
            // into the image view.
            Glide.with(this).load(bannerModel.img).apply(RequestOptions.bitmapTransform(RoundedCorners(20))).into(requireView().findViewById<ImageView>(R.id.image))
            requireView().findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.image).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Page tracking starts here and ends in onPause under the same page name.
        MobclickAgent.onPageStart("加速频道")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoUpdated(event: UserInfoUpdatedEvent) {
        // The shared-reward lookup runs only for logged-in users on type 1 events, and only until
        // one request succeeds and sets User.receivedShared.
        if (!User.receivedShared) {
            // With no login token there is nothing to query, so the event is ignored.
            if (User.loginToken.isNullOrEmpty()) {
                return
            } else {
                if (event.type == 1) {
                    // A fresh dialog is built on every qualifying event, replacing any earlier
                    // one.
                    dialog = DialogReceivedShared(requireContext())
                    getReceivedshared()
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("加速频道")
        // lastRequestFailed is true only after the last list request failed, so leaving the page
        // retries it.
        if (lastRequestFailed) {
            // The retry runs with showDialog = false, so only the swipe spinner shows.
            initData()
        }
    }

    private fun initView() {

        // Recreated with each view so it belongs to the current context.
        loadingDialog = LoadingDialog(requireContext())
        requireView().findViewById<RecyclerView>(R.id.listview).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.listview).addItemDecoration(
            DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL).apply {
                // The !! throws at view creation if the divider drawable cannot be loaded.
                setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.custom_divider)!!)
            })
        // Reattaches the kept adapter, so data loaded before a view rebuild appears immediately.
        requireView().findViewById<RecyclerView>(R.id.listview).adapter = adapter
        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_listview)
            .setOnRefreshListener {
                initData()
            }
        requireView().findViewById<ImageView>(R.id.image).setOnClickListener {
            // Users who are not logged in get a toast and the login screen instead of the banner
            // target.
            if (User.isNotLogin()) {
                Toast.makeText(context, "未登录或登录已失效请重新登录", Toast.LENGTH_SHORT).show()
                context?.startActivity(Intent(context, LoginActivity::class.java))
            } else {
                //判断游戏抽奖banner是否存在
                var bannerModel = BannerModel.getBannerModel()
                // Only a non-null, non-empty banner URL opens the web view; otherwise a logged-in
                // click does nothing.
                if (bannerModel != null && bannerModel.url != null && bannerModel.url!!.length > 0) {
                    var intent =
                        Intent(context, WebViewActivity::class.java).apply {
                            putExtra("title", "游戏抽奖")
                            putExtra("url", bannerModel.url)
                            putExtra("type", "1")
                        }
                    startActivity(intent)
                }
            }
        }
        requireView().findViewById<TextView>(R.id.tv_immediately).setOnClickListener {
            (activity as MainActivity).switchToTab(0)
        }
        // First view: listData is empty, so showDialog = true and the loading dialog shows; on a
        // rebuilt view with data, false selects the swipe spinner.
        initData(adapter.listData.isNullOrEmpty())
        setBannerImageView()
    }

    fun initData(showDialog: Boolean = false) {
        // The no-game hint is hidden before each request and shown again only by the result
        // handlers.
        view?.findViewById<LinearLayout>(R.id.line_no_game)?.visibility = View.GONE
        if (showDialog) loadingDialog?.show()
        else view?.findViewById<SwipeRefreshLayout>(R.id.srl_listview)?.isRefreshing = true
        // The date format tells Gson how to parse date strings in the list reply.
        val retrofit = Retrofit.Builder().baseUrl("https://api.speedbooster.example/").addConverterFactory(
            GsonConverterFactory.create(
                GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
            )
        )
            .build()
        val requestInterface = retrofit.create(GameListService::class.java)
        // Sends the platform name and local package names so the reply can list the games among
        // them.
        val call = requestInterface.gameListByPackages(
            "android",
            getLocalPackages()
        )
        call.enqueue(object : Callback<BaseModel<List<OnlineGame>>> {
            override fun onFailure(call: Call<BaseModel<List<OnlineGame>>>?, t: Throwable?) {
                // Set before the context check, so a failure still arms the retry in onPause.
                lastRequestFailed = true
                context?.let {
                    loadingDialog?.dismiss()
                    view?.findViewById<SwipeRefreshLayout>(R.id.srl_listview)?.isRefreshing =
                        false
                    // The empty-state hint and error toast appear only when no installed games are
                    // known, so an earlier list stays visible.
                    if (MyDownloadManager.installed.isNullOrEmpty()) {
                        Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                        view?.findViewById<LinearLayout>(R.id.line_no_game)?.visibility =
                            View.VISIBLE
                    }
                }
            }

            override fun onResponse(
                call: Call<BaseModel<List<OnlineGame>>>?,
                response: Response<BaseModel<List<OnlineGame>>>?
            ) {
                // Any HTTP reply clears the flag, including error codes, so onPause retries only
                // transport failures.
                lastRequestFailed = false
                context?.let {
                    // Results are applied only while the fragment is attached and its view exists.
                    view?.findViewById<SwipeRefreshLayout>(R.id.srl_listview)?.let {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.srl_listview)?.isRefreshing =
                            false
                        val data = response?.body()
                        // Success needs an HTTP 2xx status, a parsed body and code 0.
                        if (response!!.isSuccessful && data != null && data.code == 0) {
                            // An empty or null game list keeps the previous listData and skips the
                            // news and notice requests.
                            if (!data.data.isNullOrEmpty()) {
                                // listData comes from MyDownloadManager.refreshInstalled, and the
                                // hint check below reads MyDownloadManager.installed.
                                adapter.listData =
                                    MyDownloadManager.refreshInstalled(data.data!!)
                                requireView().findViewById<RecyclerView>(R.id.listview)?.adapter?.notifyDataSetChanged()
                                // Both follow-up requests send ids from
                                // MyDownloadManager.installed, so they run only after it has been
                                // refreshed.
                                getGameNews()
                                getGameNotice()
                            }
                            if (MyDownloadManager.installed.isNullOrEmpty()) {
                                requireView().findViewById<LinearLayout>(R.id.line_no_game).visibility = View.VISIBLE
                            }
                            loadingDialog?.dismiss()
                        } else {
                            loadingDialog?.dismiss()
                            // Shows the server message with its code in brackets, e.g. msg "busy"
                            // and code 3 give "busy(3)".
                            Toast.makeText(context, "${data?.msg}(${data?.code})", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }

        })
    }

    private fun getGameNews() {

        // Game ids become strings for the query; an empty installed list sends an empty list.
        val list = MyDownloadManager.installed.map { it.id.toString() }.toList()
        val retrofit =
            Retrofit.Builder().baseUrl("https://api.speedbooster.example/").addConverterFactory(GsonConverterFactory.create())
                .build()
        val requestInterface = retrofit.create(NoticeService::class.java)
        // Type 4 selects the rows loaded into menuList; getGameNotice sends the same ids with type
        // 5.
        val call = requestInterface.list(list, type = 4)
        call.enqueue(object : Callback<BaseModel<List<Notice>>> {
            override fun onFailure(call: Call<BaseModel<List<Notice>>>, t: Throwable) {
                context?.let {
                    Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(
                call: Call<BaseModel<List<Notice>>>,
                response: Response<BaseModel<List<Notice>>>
            ) {
                context?.let {
                    // Dismisses the loading dialog again, since the list reply can arrive before
                    // this one.
                    loadingDialog?.dismiss()
                    // A missing body or data leaves menuList as it was; otherwise its contents are
                    // replaced in place.
                    response.body()?.data?.let {
                        menuList.clear()
                        menuList.addAll(it)
                        // Safe-call chain: with no view the lists are still updated and appear
                        // when a new view reattaches the adapter.
                        view?.findViewById<RecyclerView>(R.id.listview)?.adapter?.notifyDataSetChanged()
                    }
                }
            }

        })

    }

    private fun getGameNotice() {
        val list = MyDownloadManager.installed.map {
            it.id.toString()
        }.toList()
        val retrofit =
            Retrofit.Builder().baseUrl("https://api.speedbooster.example/").addConverterFactory(GsonConverterFactory.create())
                .build()
        val requestInterface = retrofit.create(NoticeService::class.java)
        // Same request as getGameNews but type 5, with results stored in noticeList.
        val call = requestInterface.list(list, type = 5)
        call.enqueue(object : Callback<BaseModel<List<Notice>>> {
            override fun onFailure(call: Call<BaseModel<List<Notice>>>?, t: Throwable?) {
                context?.let {
                    Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(
                call: Call<BaseModel<List<Notice>>>?,
                response: Response<BaseModel<List<Notice>>>?
            ) {
                context?.let {
                    response?.let {
                        it.body()?.data?.let {
                            noticeList.clear()
                            noticeList.addAll(it)
                            view?.findViewById<RecyclerView>(R.id.listview)?.adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }

        })

    }

    private fun getReceivedshared() {

        // This request goes to a different base URL from the game and notice requests.
        val retrofit = Retrofit.Builder().baseUrl("https://nodeapi2.speedbooster.example/").addConverterFactory(
            GsonConverterFactory.create()
        ).build()

        val requestInterface = retrofit.create(ShareService::class.java)
        // onUserInfoUpdated returns early on a null or empty token, so this call always has one.
        val call = requestInterface.receivedshared(
            User.loginToken
        )
        call.enqueue(object : Callback<BaseModel<ReceivedsharedBean>> {
            override fun onFailure(call: Call<BaseModel<ReceivedsharedBean>>, t: Throwable) {
                context?.let {
                    Toast.makeText(context, "连接服务器异常...", Toast.LENGTH_LONG).show()
                }
            }

            override fun onResponse(
                call: Call<BaseModel<ReceivedsharedBean>>,
                response: Response<BaseModel<ReceivedsharedBean>>
            ) {
                context?.let {
                    val model = response.body()
                    if (response.isSuccessful && model != null && model.code == 0) {
                        // Set on any code-0 reply before time is checked, so later type 1 events
                        // skip the lookup even if no dialog was shown.
                        User.receivedShared = true
                        model.data?.let { it ->
                            it.time?.let {
                                // A time of "0" shows nothing; any other value is passed as text
                                // to the dialog.
                                if (it != "0") {
                                    dialog.showDialog(it.toString())
                                }

                            }
                        }

                    } else {
                        Toast.makeText(
                            context,
                            "${model?.msg}(${model?.code})",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

        })

    }

    // Non-system apps that request network access and can be launched
    private fun getLocalPackages(): List<String> {
        // GET_PERMISSIONS is needed so requestedPermissions is filled for the INTERNET check.
        return packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            .filter {
                // The bit test checks FLAG_SYSTEM: a preinstalled app is dropped, while a user app
                // is kept only if it requests INTERNET and has a launcher intent.
                if (it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != ApplicationInfo.FLAG_SYSTEM) {
                    // requestedPermissions is null for an app that requests none; comparing with
                    // == true treats that as no INTERNET.
                    return@filter true && it.requestedPermissions?.contains(Manifest.permission.INTERNET) == true && packageManager.getLaunchIntentForPackage(
                        it.packageName
                    ) != null
                } else {
                    return@filter false
                }
            }.map {
                it.packageName
            }
    }

    companion object {
        fun newInstance(from: String): HomeFragment {
            val fragment = HomeFragment()
            val bundle = Bundle()
            // The value is stored under the "from" key in the fragment's arguments.
            bundle.putString("from", from)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
