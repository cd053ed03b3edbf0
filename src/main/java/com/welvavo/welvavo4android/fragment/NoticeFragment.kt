/*
 * Loads the notice list once each time the view is created and shows it in a vertical
 * RecyclerView, or shows a no-data layout instead. onViewCreated runs initView before initData, so
 * the layout manager is in place before the asynchronous response sets the adapter. The response
 * callback touches the UI only while the fragment still has a context and a view. Server errors
 * and unsuccessful responses are logged and shown as a toast of the form msg(code). Network
 * failures are only logged.
 */
package com.welvavo.welvavo4android.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Notice
import com.welvavo.welvavo4android.service.retrofit.NoticeService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NoticeFragment : Fragment() {

    companion object {
        /**
         * The class's simple name, used as the Log tag.
         */
        val TAG = NoticeFragment::class.java.simpleName
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notice_layout, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters: initData's callback only sets the adapter, and a RecyclerView without
        // a layout manager lays out no rows.
        initView()
        initData()
    }

    private fun initView() {
        val recyclerView : RecyclerView = requireView().findViewById(R.id.listview)
        //设置线性布局
        recyclerView.layoutManager = LinearLayoutManager(context)//一个参数代表垂直布局
    }


    private fun initData() {
        // A new Retrofit instance is built on every call, and the Gson converter parses the JSON
        // body into BaseModel<List<Notice>>.
        val retrofit =
            Retrofit.Builder()
                .baseUrl("https://api.app-backend.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val noticeService = retrofit.create(NoticeService::class.java)
        // The first argument is passed as null and type as 1; enqueue runs the request in the
        // background, and on Android Retrofit delivers the callback on the main thread.
        noticeService.list(null, type = 1).enqueue(object : Callback<BaseModel<List<Notice>>> {
            override fun onResponse(call: Call<BaseModel<List<Notice>>>, response: Response<BaseModel<List<Notice>>>) {
                // A null context means the fragment is detached, a null view that its view is gone,
                // so all UI work is skipped rather than calling requireView or requireContext.
                if(context != null && view != null) {
                    val model = response.body()
                    // Retrofit gives a null body for non-2xx responses, so both checks are needed
                    // before reading the model.
                    if (response.isSuccessful &&  model != null) {
                        // Only code 0 counts as success; any other value goes to the toast branch
                        // below.
                        if (model!!.code == 0) {
                            val list = model.data
                            if (list != null) {
                                // An empty list shows the no-data layout but still sets an
                                // adapter, so rows from an earlier load are replaced by an empty
                                // list.
                                if (list.isEmpty()) {
                                    val layout: LinearLayout = requireView().findViewById(R.id.line_no_data)
                                    layout.visibility = View.VISIBLE
                                } else {
                                    val layout: LinearLayout = requireView().findViewById(R.id.line_no_data)
                                    layout.visibility = View.GONE
                                }
                                val recyclerView : RecyclerView? = requireView().findViewById(R.id.listview)
                                recyclerView?.adapter = NoticeAdapter(list)
                            } else {
                                val layout: LinearLayout = requireView().findViewById(R.id.line_no_data)
                                layout.visibility = View.VISIBLE
                            }
                        } else {
                            // The server answered but reported an error: for msg "x" and code 3
                            // the toast reads "x(3)".
                            Log.e(TAG, response.raw().toString())
                            Toast.makeText(requireContext(), "${model!!.msg}(${model!!.code})", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Log.e(TAG, response.raw().toString())
                        // Reached for an HTTP error or a missing body; with no model the toast
                        // text is "null(null)".
                        Toast.makeText(requireContext(), "${model?.msg}(${model?.code})", Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onFailure(call: Call<BaseModel<List<Notice>>>, t: Throwable) {
                // A connection or parse failure is only logged; nothing is shown to the user and
                // the no-data layout keeps its state.
                if(context != null) {
                    Log.e(TAG, "NoticeService list onFailure", t);
                }
            }
        })
    }
}
