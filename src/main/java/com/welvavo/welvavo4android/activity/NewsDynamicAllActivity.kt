/*
 * Shows a paged news list in a RecyclerView, loaded from a remote service through Retrofit.
 * onCreate inflates the layout and calls initView, which sets up the list, makes the first request
 * and wires pull-to-refresh and load-more to requestData. requestData asks for page 1 on refresh
 * and for the stored _page on load-more. Its callback then either replaces or appends the items
 * and advances _page, which all requests share. Unless the activity is already destroyed, every
 * callback path closes the refresh header or footer and hides the loading dialog.
 */
package com.welvavo.welvavo4android.activity

import android.os.Bundle
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.adapter.NewsDynamicAllAdapter
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.News
import com.welvavo.welvavo4android.model.NewsBean
import com.welvavo.welvavo4android.service.retrofit.GameLibraryService
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_news_dynamic_all.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**************************************************************************************************
 * 功能描述：最新动态Activity
 *************************************************************************************************/
class NewsDynamicAllActivity : BaseActivity() {
    var refresh = 0

    // 列表
    val datas = arrayListOf<News>()

    //适配器
    val mNewsDynamicAllAdapter by lazy {
        // Lazy, so the adapter is created over datas when initView first assigns it to the
        // RecyclerView.
        NewsDynamicAllAdapter(datas)
    }

    //页数
    var _page = 1

    /**
     * Activity创建生命周期
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_dynamic_all)
        initView()

        //友盟游戏资讯统计
        MobclickAgent.onEvent(this, "game_recent_news")
    }

    /**
     * 初始化View
     */
    fun initView() {
        //公共初始化
        recycler_view.layoutManager = LinearLayoutManager(this)
        val itemDecoration = DividerItemDecoration(recycler_view.context, DividerItemDecoration.VERTICAL)
        // getDrawable returns a nullable value; the !! throws if custom_divider cannot be
        // resolved.
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.custom_divider)!!)
        recycler_view.addItemDecoration(itemDecoration)
        //设置适配器
        recycler_view.adapter = mNewsDynamicAllAdapter
        // First load uses the defaults (no refresh flag, type 1), so the loading dialog is shown
        // and page 1 replaces the list.
        requestData()
        //刷新下拉设置
        refreshLayout.setOnRefreshListener {
            // Type 1 reloads from page 1 and replaces the list; refresh = true skips the loading
            // dialog.
            requestData(true, 1)
        }
        //刷新加载设置
        refreshLayout.setOnLoadMoreListener {
            // Type 2 requests the stored _page and appends the result to the list.
            requestData(true, 2)
        }
    }

    //------------------------------------请求数据start----------------------------------------

    /**
     * 数据请求
     */
    private fun requestData(refresh: Boolean = false, refreshType: Int = 1) {
        if (!refresh) {
            //显示加载的dialog
            loadingDialog?.show()
        }
        // A new Retrofit instance and service proxy are built on every request.
        val retrofit = Retrofit.Builder()
                .baseUrl("https://nodeapi.app.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val gameLibraryService = retrofit.create(GameLibraryService::class.java)

        // Example: after the first load _page is 2, so load-more asks for page 2 and leaves _page
        // at 3; a later pull-to-refresh asks for page 1 again.
        val call = gameLibraryService.getallnewslist(page = if (refreshType == 1) 1 else _page)
        call.enqueue(object : Callback<BaseModel<NewsBean>?> {
            override fun onResponse(call: Call<BaseModel<NewsBean>?>,
                                    response: Response<BaseModel<NewsBean>?>) {
                // Stops here when isDestroy() reports true, so no view or dialog is touched.
                if (isDestroy()) {
                    return
                }
                val body = response.body()
                when {
                    // Success needs an HTTP success, a non-null body and code 0; anything else
                    // falls to the toast branch.
                    response.isSuccessful && body != null && body.code == 0 -> {
                        //请求成功
                        if (body.data?.data == null || body.data?.data!!.isEmpty()) {
                            // A missing or empty page marks the footer as having no more data and
                            // leaves _page unchanged, including on a refresh, where the old list
                            // stays.
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            val data = body.data?.data
                            when (refreshType) {
                                1 -> {
                                    mNewsDynamicAllAdapter.notifySetListDataChanged(data)
                                }
                                else -> {
                                    (mNewsDynamicAllAdapter.list as? MutableList<News>)?.addAll(data!!)
                                    // If the adapter's list is not a MutableList, the safe cast
                                    // gives null and nothing is appended before this redraw.
                                    mNewsDynamicAllAdapter.notifyDataSetChanged()
                                }
                            }
                            // A refresh resets the counter first, so the next line always leaves
                            // _page at 2 after page 1 loads.
                            if (refreshType == 1) {
                                _page = 1
                            }
                            _page++
                        }
                        //关闭刷新(头部或底部)
                        refreshLayout.closeHeaderOrFooter()
                        //隐藏加载的dialog
                        loadingDialog?.dismiss()
                    }
                    else -> {
                        refreshLayout.closeHeaderOrFooter()
                        loadingDialog?.dismiss()
                        // Shows the server's msg and code; with a null body both print as null.
                        Toast.makeText(this@NewsDynamicAllActivity, "${body?.msg}(${body?.code})", Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onFailure(call: Call<BaseModel<NewsBean>?>,
                                   t: Throwable) {
                //连接异常
                if (isDestroy()) {
                    return
                }
                refreshLayout.closeHeaderOrFooter()
                //隐藏加载的dialog
                loadingDialog?.dismiss()
                // Network or parsing failure: same cleanup as the error branch, with a fixed
                // message.
                Toast.makeText(this@NewsDynamicAllActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
            }
        })
    }

    //---------------------------------------请求数据end-------------------------------------------

    override fun onResume() {
        super.onResume()
        //友盟页面统计
        MobclickAgent.onPageStart("最新动态")
    }

    override fun onPause() {
        super.onPause()
        // Ends the page statistic begun in onResume, so each start has a matching end.
        MobclickAgent.onPageEnd("最新动态")
    }

}
