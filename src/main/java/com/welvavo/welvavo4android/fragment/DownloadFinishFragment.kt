/*
 * Lists installed games that need an update and keeps that list current. Entries come from
 * MyDownloadManager's installed records and stay only when the package on the device reports a
 * version code that needs updating. The list backs the recycler adapter and an empty-state view. A
 * package-added broadcast, registered in onCreate and unregistered in onDestroy, reloads the list
 * while a view exists. For the entry matching appId, notifyData resumes a paused download or
 * queues a new one without starting it.
 */
package com.welvavo.welvavo4android.fragment

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.storage.MyDownloadManager
import com.welvavo.welvavo4android.util.Utils
import kotlinx.android.synthetic.main.fragment_downloadfinish.*

/**
 * 已安装且需要更新的游戏列表Fragment
 */
class DownloadFinishFragment : Fragment() {

    // Set by newInstance and not stored in arguments; notifyData uses it to pick the single entry
    // whose download is resumed or queued.
    var appId = ""

    // This same list instance is handed to the adapter in initView, so initData clears and refills
    // it in place and then notifies the adapter instead of replacing it.
    private val taskList: MutableList<OnlineGame> by lazy { mutableListOf<OnlineGame>() }
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(contxt: Context?, intent: Intent?) {
            when (intent?.action) {
                // Any package install reloads the whole list while it has a view (onViewCreated
                // reloads it again); the package name itself is not used.
                Intent.ACTION_PACKAGE_ADDED -> intent?.data?.schemeSpecificPart?.let { //get packageName
                    if (view != null) initData()
                }
                else -> {
                }
            }
        }
    }

    companion object {
        fun newInstance(appId: String): DownloadFinishFragment {
            val fragment = DownloadFinishFragment()
            fragment.appId = appId
            return fragment
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the fragment's whole lifetime rather than only while its view exists,
        // which is why onReceive checks view before reloading.
        context?.registerReceiver(broadcastReceiver, IntentFilter().apply {
            this.addAction(Intent.ACTION_PACKAGE_ADDED)
            this.addDataScheme("package")
        })

    }

    override fun onDestroy() {
        super.onDestroy()
        context?.unregisterReceiver(broadcastReceiver)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_downloadfinish, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }


    private fun initData() {
        taskList.clear()
        MyDownloadManager.getInstalled().forEach {
            val packageInfo = Utils.getPackageInfo(MyApplication.context, it.appId)
            // Records whose package is not found on the device return null package info and are
            // dropped from the list.
            if (packageInfo != null && it.isNeedUpdate(packageInfo.versionCode)) {
                taskList.add((it))
            }
        }

        notifyData()

        // Toggles the empty-state view after each reload, so the list and the empty message are
        // never shown together.
        if (taskList.size == 0) {
            line_no_data.visibility = View.VISIBLE
        } else {
            line_no_data.visibility = View.GONE
        }
    }

    private fun notifyData() {

        taskList.forEach {
            if (it.appId == appId) {
                val downloadInfo = MyDownloadManager.queryByTag(it.appId)
                val status = downloadInfo?.status
                // A paused system download is resumed by its id, and a missing task is created;
                // any other status, such as running or finished, is left unchanged.
                if (status != null && status == DownloadManager.STATUS_PAUSED) {
                    MyDownloadManager.resume(downloadInfo.id)

                } else if (status == null) {
                    //没有下载任务的话，创建下载任务下载安装包，不立即开启
                    MyDownloadManager.add(it.appId, it, false)
                }
            }
        }
        // The adapter is null only before initView runs; onViewCreated calls initView first, so
        // this refresh normally reaches the adapter.
        rv_download_finish.adapter?.notifyDataSetChanged()

    }

    private fun initView() {
        rv_download_finish.adapter = DownLoadFinishAdapter(taskList)
        rv_download_finish.layoutManager = LinearLayoutManager(activity)
        rv_download_finish.addItemDecoration(
            DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                setDrawable(
                    ContextCompat.getDrawable(requireContext(),
                        R.drawable.custom_divider)!!)
            })
    }

}
