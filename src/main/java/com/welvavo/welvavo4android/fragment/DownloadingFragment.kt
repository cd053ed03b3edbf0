/*
 * Lists the download records whose game is not yet installed, and shows an empty-state panel when
 * none are left. onCreate registers a receiver for package installs and onDestroy removes it.
 * onViewCreated builds the RecyclerView through initView and then fills it through initData.
 * initData refills the shared taskList in place and tells the adapter through
 * notifyDataSetChanged. Both initData and the adapter's callback end in updateNoDataView, so the
 * empty panel follows the list size.
 */
package com.welvavo.welvavo4android.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.OnlineGame
import com.welvavo.welvavo4android.storage.MyDownloadManager
import com.welvavo.welvavo4android.util.Utils
import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * 下载中的Fragment
 */
class DownloadingFragment : Fragment() {
    /**
     * Cleared and refilled in place, never reassigned, because this same instance is handed to the
     * adapter in initView.
     */
    private val taskList: MutableList<OnlineGame> by lazy { mutableListOf<OnlineGame>() }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_PACKAGE_ADDED -> {
                        // Any installed package triggers a full refresh while the list has a view
                        // (onViewCreated refreshes it again). The package name is only checked for
                        // null, not matched against the records.
                        intent?.data?.run {
                            // The view check matters because initData calls requireView, which
                            // throws when the fragment has no view, such as before onViewCreated
                            // or after onDestroyView.
                            if (schemeSpecificPart != null && view != null) {
                                initData();
                            }
                        }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.run {
            val filter = IntentFilter()
            // 监听应用安装
            filter.addAction(Intent.ACTION_PACKAGE_ADDED)
            // Install broadcasts carry a package: URI as their data, so without this scheme the
            // filter would not match them.
            filter.addDataScheme("package");
            // Registered on the host context for the fragment's whole lifetime, from onCreate to
            // onDestroy, not only while its view exists.
            registerReceiver(broadcastReceiver, filter)
        }
    }


    override fun onDestroy() {
        context?.run {
            unregisterReceiver(broadcastReceiver)
        }
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_downloading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }



    /**
     * Keeps only records whose appId is not installed. For example, three records with one game
     * already installed give two rows, and the empty panel is hidden.
     */
    private fun initData() {
        taskList.clear()

        // 获得可下载任务
        MyDownloadManager.downloadRecords.forEach {
            if (!Utils.appInstalled(requireContext(), it.value.onlineGame!!.appId)) {
                taskList.add(it.value.onlineGame!!)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.downloading_rv_downloading).run {
            // adapter is set by initView, which onViewCreated runs first, so this call reaches the
            // DownLoadingAdapter.
            adapter?.notifyDataSetChanged();
        }

        updateNoDataView();
    }

    /**
     * 是否有下载中数据
     */
    private fun updateNoDataView(){
        // Runs after every refresh and from the adapter's callback, so the panel also follows
        // changes the adapter reports.
        if (taskList.size == 0) {
            requireView().findViewById<LinearLayout>(R.id.line_no_data).run {
                visibility = View.VISIBLE;
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.line_no_data).run {
                visibility = View.GONE;
            }
        }
    }

    /**
     * Must run before initData because it attaches the adapter that initData notifies. Each of the
     * three lookups fetches the same RecyclerView.
     */
    private fun initView() {
        requireView().findViewById<RecyclerView>(R.id.downloading_rv_downloading).run {
            adapter = DownLoadingAdapter(taskList,RxPermissions(this@DownloadingFragment)){
                updateNoDataView();
            }
        }
        requireView().findViewById<RecyclerView>(R.id.downloading_rv_downloading).run {
            layoutManager = LinearLayoutManager(activity)
        }

        requireView().findViewById<RecyclerView>(R.id.downloading_rv_downloading).run {
            val dividerItemDecoration = DividerItemDecoration(this@DownloadingFragment.context, DividerItemDecoration.VERTICAL)
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.custom_divider)!!)
            addItemDecoration(dividerItemDecoration)
        }


    }
}
