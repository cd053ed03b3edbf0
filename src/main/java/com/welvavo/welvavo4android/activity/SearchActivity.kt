/*
 * Searches a game catalog that is fetched once per screen and then filtered on the device by name,
 * while keeping a list of past search terms. initView registers the broadcast receiver, wires the
 * history tags, the result list and the input controls, and then calls getGameList, which stores
 * the fetched catalog in gameList. Each later query only scans that cached list, so a search made
 * before the fetch completes finds nothing and shows the no-result panel. The tag tap, the Enter
 * key and the search button all go through queryGameList, which refills data (shared with
 * listAdapter) and picks which of the history, result and no-data panels is visible. History terms
 * are read from shared preferences under "Search_history" at startup and written back in onStop.
 */
package com.welvavo.welvavo4android.activity

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.adapter.GameListAdapter2
import com.welvavo.welvavo4android.adapter.NaviTagAdapter
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.GamedetailBean
import com.welvavo.welvavo4android.model.Notice
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.SimpleVpnService
import com.welvavo.welvavo4android.service.retrofit.GameLibraryService
import com.tbruyelle.rxpermissions2.RxPermissions
import com.umeng.analytics.MobclickAgent

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SearchActivity : BaseActivity() {

    /**
     * Wrapping row layout for the history tags; its flex settings are applied in initView before
     * it is attached to the history RecyclerView.
     */
    private val manager = FlexboxLayoutManager(this)
    private val gson = Gson()
    /**
     * Full catalog from the last successful fetch; it stays null until then and after a failed or
     * non-zero-code response, in which case every query yields no matches.
     */
    private var gameList: List<OnlineGame>? = null
    /**
     * Current matches, shared by reference with listAdapter, so every change here must be followed
     * by notifyDataSetChanged for the list to redraw.
     */
    private val data = ArrayList<OnlineGame>()
    /**
     * Handed to listAdapter as they are; nothing in this activity adds to them.
     */
    private val noticeList = ArrayList<Notice>()
    private val newsList = ArrayList<Notice>()

    /**
     * Built on first use, which happens in initView when it is attached to the result list; it
     * starts with the traffic stats from SimpleVpnService, and the broadcast receiver swaps these
     * when the VPN starts or stops.
     */
    private val listAdapter: GameListAdapter2 by lazy {
        val adapter =
            GameListAdapter2(
                this@SearchActivity,
                data,
                noticeList,
                newsList,
                RxPermissions(this@SearchActivity)
            )
        adapter.setTrafficStatsGo(SimpleVpnService.getTrafficStatsFromLocalService())
        return@lazy adapter
    }
    /**
     * Null until initView builds it, hence the safe calls; its datas are what onStop saves as the
     * search history.
     */
    var historyAdapter: NaviTagAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initView, which looks up every view by id.
        setContentView(R.layout.activity_search)
        initView()
        MobclickAgent.onEvent(this, "game_search")
    }

    fun initView() {
        //注册广播
        var filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addDataScheme("package")
        // Package-added broadcasts carry a package: URI, so the filter needs this data scheme for
        // them to match; they go to the same receiver as the VPN actions below.
        registerReceiver(broadcastReceiver, filter)
        filter = IntentFilter()
        filter.addAction("$packageName.vpn_started")
        filter.addAction("$packageName.vpn_stopped")
        // VPN start and stop actions are prefixed with this app's package name and registered as
        // not exported, so other apps cannot deliver them.
        ContextCompat.registerReceiver(this, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        //标签
        // Flex父容器（RecyclerView）的主轴显示方向
        manager.flexDirection = FlexDirection.ROW
        // Flex父容器（RecyclerView）的主轴是否有折行
        manager.flexWrap = FlexWrap.WRAP
        // Flex父容器（RecyclerView）的主轴的子轴对齐方向
        manager.alignItems = AlignItems.CENTER
        //  Flex父容器（RecyclerView）的Item在主轴方向上的对齐方向
        manager.justifyContent = JustifyContent.FLEX_START

        //标签的数据   从缓存中拿到集合里面一点一点添加去
        val historySearchData = getHistorySearchData()
        // A tag tap puts the tag into the input, records it in history again and runs the same
        // query as a typed search, reading the text back from the EditText.
        val onTagClick = fun(tag: String) {
            findViewById<EditText>(R.id.et_search).setText(tag)
            historyAdapter?.addDatas(findViewById<EditText>(R.id.et_search).text.toString())
            //查询后关闭键盘
            queryGameList(findViewById<EditText>(R.id.et_search).text.toString())
            hideKeyboard()
        }
        // Starts from the saved history list; later additions and removals on it are what onStop
        // persists.
        historyAdapter = NaviTagAdapter(historySearchData, onTagClick)
        val historyRecyclerView = findViewById<RecyclerView>(R.id.recycler_navi_tag)
        historyRecyclerView.layoutManager = manager
        historyRecyclerView.adapter = historyAdapter

        val resultRecyclerView = findViewById<RecyclerView>(R.id.recycler_relevant_search)
        val layoutManager = LinearLayoutManager(this@SearchActivity)

        resultRecyclerView.layoutManager = layoutManager
        //当前搜索搜索出来的数据
        val dividerItemDecoration =
            DividerItemDecoration(resultRecyclerView.context, DividerItemDecoration.VERTICAL)
        // Custom divider drawn between result rows in place of the default list divider.
        val drawable = ContextCompat.getDrawable(this@SearchActivity, R.drawable.custom_divider)
        dividerItemDecoration.setDrawable(drawable!!)
        resultRecyclerView.addItemDecoration(dividerItemDecoration)
        resultRecyclerView.adapter = listAdapter

        //监听edittext输入框
        findViewById<EditText>(R.id.et_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Emptying the input by any means resets the screen to the history view and drops
            // previous matches; non-empty text only shows the clear button and does not search,
            // since a search runs only on Enter, the search button or a tag tap.
            override fun afterTextChanged(p0: Editable?) {
                if (p0?.length == 0) {
                    //当输入框内容为空时，清空按钮不可见
                    findViewById<RelativeLayout>(R.id.relative_delete).visibility = View.GONE
                    //当输入框内容为空时，清除相关搜索的数据
                    data.clear()
                    listAdapter.notifyDataSetChanged()
                    //历史搜索可见
                    findViewById<LinearLayout>(R.id.linear_search_history).visibility = View.VISIBLE
                    //相关搜索不可见
                    findViewById<LinearLayout>(R.id.linear_search_result).visibility = View.GONE
                    //无结果不可见
                    findViewById<LinearLayout>(R.id.line_no_data).visibility = View.GONE
                } else {
                    findViewById<RelativeLayout>(R.id.relative_delete).visibility = View.VISIBLE
                }
            }
        })

        //监听回车键
        findViewById<EditText>(R.id.et_search).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Acted on at key down only. Blank input only hides the keyboard and is never added
                // to history.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                    if (findViewById<EditText>(R.id.et_search).text.toString().isNotEmpty()) {
                        historyAdapter?.addDatas(findViewById<EditText>(R.id.et_search).text.toString())
                        queryGameList(findViewById<EditText>(R.id.et_search).text.toString())

                    }
                    hideKeyboard()
                }
                // Returning false leaves the key event unconsumed, so the EditText still gets its
                // default handling.
                return false
            }
        })
        //清空输入框的点击事件
        findViewById<RelativeLayout>(R.id.relative_delete).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // Clearing the text also fires afterTextChanged with empty text, which resets the
                // same panels; the reset below repeats it and then hides the keyboard.
                findViewById<EditText>(R.id.et_search).text.clear()
                //清空输入框的数据后   显示历史框  不显示相关搜索
                data.clear()
                listAdapter.notifyDataSetChanged()
                //历史搜索可见
                findViewById<LinearLayout>(R.id.linear_search_history).visibility = View.VISIBLE
                //相关搜索不可见
                findViewById<LinearLayout>(R.id.linear_search_result).visibility = View.GONE
                //无结果不可见
                findViewById<LinearLayout>(R.id.line_no_data).visibility = View.GONE
                hideKeyboard()
            }
        })
        //历史搜索的删除按钮点击事件
        findViewById<ImageView>(R.id.iv_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Enters history edit mode: the trash icon gives way to the delete-all and done
                // controls, and historyAdapter.notify gets true.
                findViewById<ImageView>(R.id.iv_delete).visibility = View.GONE
                findViewById<LinearLayout>(R.id.linear_operation_delete).visibility =
                    View.VISIBLE
                historyAdapter?.notify(true)
            }
        })
        //历史搜索的完成按钮点击事件
        findViewById<TextView>(R.id.tv_accomplish).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Leaves edit mode, undoing the view changes made by the trash icon handler.
                findViewById<ImageView>(R.id.iv_delete).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.linear_operation_delete).visibility =
                    View.GONE
                historyAdapter?.notify(false)
            }
        })
        //历史搜索的全部删除
        findViewById<TextView>(R.id.tv_all_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Asks for confirmation before clearing every history tag; the cleared list is
                // stored only at the next onStop.
                AlertDialog.Builder(this@SearchActivity)
                    .setMessage("确认删除全部搜索历史?")
                    .setPositiveButton("确定") { dialog, which ->

                        historyAdapter?.removeAll()
                    }
                    .setNegativeButton("取消", null)
                    .show()

            }
        })
        //点击搜索后根据内容查找数据
        findViewById<TextView>(R.id.tv_search).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Same rule as the Enter key: empty text only hides the keyboard, with no query
                // and no history entry.
                if (findViewById<EditText>(R.id.et_search).text.toString().isNotEmpty()) {
                    historyAdapter?.addDatas(findViewById<EditText>(R.id.et_search).text.toString())
                    queryGameList(findViewById<EditText>(R.id.et_search).text.toString())

                }
                hideKeyboard()
            }
        })

        // The catalog fetch starts last, after all listeners are set; its result arrives
        // asynchronously in gameList.
        getGameList()
    }


    /**
     * Shows the loading dialog and requests the catalog, using the white-list endpoint when
     * User.whiteList() returns true; both calls return BaseModel<GamedetailBean>, and only
     * body.data.data is kept.
     */
    private fun getGameList() {
        loadingDialog.show()
        // A new Retrofit client is built on each call, and its Gson converter has its own date
        // pattern, separate from the gson field.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://nodeapi2.gameapi.example/")
            .addConverterFactory(
                GsonConverterFactory.create(
                    GsonBuilder()
                        .setDateFormat("yyyy-MM-dd HH:mm:ss")
                        .create()
                )
            )
            .build()
        val gameLibraryService = retrofit.create(GameLibraryService::class.java)
        (if (User.whiteList())
            gameLibraryService.getWhiteList()
        else
            gameLibraryService.getList())
            .enqueue(object : Callback<BaseModel<GamedetailBean>> {
                override fun onResponse(
                    call: Call<BaseModel<GamedetailBean>>,
                    response: Response<BaseModel<GamedetailBean>>
                ) {
                    // Callbacks can arrive after the screen is destroyed; returning early while
                    // isDestroy is set avoids touching the dialog or showing a toast then.
                    if (isDestroy) {
                        return
                    }
                    val body = response.body()
                    // Success needs an HTTP 2xx status, a parsed body and code 0; anything else
                    // falls through to the toast. For example, a body with msg "x" and code 3
                    // shows "x(3)", while a missing body shows "null(null)".
                    if (response.isSuccessful && body != null && body.code == 0) {
                        // body.data may be null, which leaves gameList null, so later searches
                        // find nothing.
                        gameList = body.data?.data
                        loadingDialog.dismiss()
                        return
                    }
                    Toast.makeText(
                        this@SearchActivity,
                        "${body?.msg}(${body?.code ?: body})",
                        Toast.LENGTH_LONG
                    ).show()
                    loadingDialog.dismiss()
                }

                override fun onFailure(call: Call<BaseModel<GamedetailBean>>, t: Throwable) {
                    if (isDestroy) {
                        return
                    }
                    Toast.makeText(this@SearchActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
                    loadingDialog.dismiss()
                }
            })
    }

    //拿缓存
    private fun getHistorySearchData(): MutableList<String> {
        // Reads the stored JSON array of terms; with nothing stored, json is null, Gson returns
        // null and a new empty list is used.
        val json = Constants.sp.getString("Search_history", null)
        val type = object : TypeToken<List<String>>() {}.type
        return gson.fromJson(json, type) ?: ArrayList()
    }

    //查询游戏列表
    private fun queryGameList(content: String) {
        // Case-insensitive substring match on name over the cached catalog, lowercased with
        // Locale.ROOT: content "war" matches both "Star Wars" and "WARFRAME". A null or empty
        // gameList leaves data empty.
        data.clear()
        if (!gameList.isNullOrEmpty()) {
            gameList?.forEach {
                if (it.name!!.lowercase().contains(content.lowercase())) {
                    data.add(it)
                }
            }
        }
        listAdapter.notifyDataSetChanged()
        // The history panel is always hidden after a query; either the results or the no-data
        // panel is shown, depending on whether anything matched.
        if (data.isEmpty()) {
            findViewById<LinearLayout>(R.id.linear_search_history).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linear_search_result).visibility = View.GONE
            findViewById<LinearLayout>(R.id.line_no_data).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.linear_search_history).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linear_search_result).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.line_no_data).visibility = View.GONE
        }

    }

    /**
     * Routes three actions: a newly installed package goes to listAdapter.onPackageAdded, and VPN
     * start or stop sets or clears the adapter's traffic stats and redraws the list.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            if (action == Intent.ACTION_PACKAGE_ADDED) {
                // The scheme-specific part of a package: URI is the bare package name, so
                // package:com.example.app yields com.example.app; this local name is scoped to
                // this branch only.
                val packageName = intent.data?.schemeSpecificPart ?: return
                listAdapter?.onPackageAdded(packageName)
            } else if (action == "$packageName.vpn_started") {
                listAdapter?.setTrafficStatsGo(SimpleVpnService.getTrafficStatsFromLocalService())
                listAdapter.notifyDataSetChanged()
            } else if (action == "$packageName.vpn_stopped") {
                listAdapter?.setTrafficStatsGo(null)
                listAdapter.notifyDataSetChanged()
            }
        }
    }


    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("游戏搜索")
        // Rebinds all result rows each time the screen comes back to the foreground.
        listAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("游戏搜索")
    }

    override fun onStop() {
        super.onStop()
        // Saves the whole history list as JSON whenever the screen stops, and apply writes it
        // asynchronously. A null historyAdapter stores the text "null", which getHistorySearchData
        // reads back as an empty list.
        val json = gson.toJson(historyAdapter?.datas)
        //将搜索的数据放入缓存
        val editor = Constants.sp.edit()
        editor.putString("Search_history", json)
        editor.apply()
    }


    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver that initView registered, so it does not outlive the activity.
        unregisterReceiver(broadcastReceiver)
    }
}
