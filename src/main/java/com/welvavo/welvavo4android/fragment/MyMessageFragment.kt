/*
 * Loads the signed-in user's messages and the ids of messages already read, using two parallel
 * Retrofit calls, and shows the messages through MyMessageAdapter. The callbacks can finish in
 * either order, so each stores its result on the fragment and hands it to whatever the other has
 * already set up. The list callback builds the adapter, and the read-ids callback patches an
 * adapter that already exists. pendingRequests counts the calls still outstanding, and only the
 * callback that brings it to zero closes the loading dialog and settles the empty-state view. When
 * any loaded message id is missing from the read set, the host MessageActivity is told that unread
 * messages exist.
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
import com.welvavo.welvavo4android.activity.MessageActivity
import com.welvavo.welvavo4android.base.LoadingDialog
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Message
import com.welvavo.welvavo4android.model.MessageUserRead
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.retrofit.MessageService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MyMessageFragment : Fragment() {
    companion object {
        val TAG: String = MyMessageFragment::class.java.simpleName
    }

    private var loadingDialog: LoadingDialog? = null
    private var messageList: List<Message>? = null
    private var messageUserRead: MutableSet<String>? = null
    /**
     * Reset to 2 before each load, one for each enqueued call. A callback that returns early
     * because the fragment is detached does not decrement it.
     */
    var pendingRequests: Int = 2

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_my_message_layout, container, false)
    }

    /**
     * initView must run first because it creates loadingDialog and the layout manager that
     * initData's callbacks rely on.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    private fun initView() {
        requireView().findViewById<RecyclerView>(R.id.listview).layoutManager =
            LinearLayoutManager(context)
        loadingDialog = LoadingDialog(requireContext())
    }

    private fun initData() {
        val loginToken: String? = User.getLoginToken()
        // Without a login token nothing is requested, the dialog never shows and the list stays
        // empty.
        if (loginToken != null) {
            pendingRequests = 2
            loadingDialog?.show()
            val retrofit = Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            val messageService = retrofit.create(MessageService::class.java)
            messageService.getRead(loginToken).enqueue(object : Callback<BaseModel<MessageUserRead>> {
                override fun onFailure(call: Call<BaseModel<MessageUserRead>>, t: Throwable) {
                    // Callbacks can arrive after the fragment is detached. Returning here keeps
                    // requireContext from throwing and leaves the view untouched.
                    if (context == null) {
                        return
                    }
                    // If this failure is the last call to report, dismissDialog hides the
                    // empty-state view and closes the dialog instead of choosing the view by item
                    // count.
                    pendingRequests--
                    dismissDialog()
                    Toast.makeText(
                        requireContext(), "连接服务器异常...", Toast.LENGTH_LONG
                    ).show()
                }

                override

                fun onResponse(
                    call: Call<BaseModel<MessageUserRead>>,
                    response: Response<BaseModel<MessageUserRead>>,
                ) {
                    if (context == null) {
                        return
                    }
                    pendingRequests--
                    // 保存数据
                    val body = response.body()
                    if (response.isSuccessful && body != null && body.code == 0) {
                        val data = body.data
                        if (data != null) {
                            // Read ids come as one comma-separated string. For "3,7" the set is
                            // {"3","7"}, and a message counts as read when its id, as a string, is
                            // in the set.
                            messageUserRead = data.messageIds.split(",").toMutableSet()
                            // 设置adapter前此请求可能已经执行完成
                            val listview = view?.findViewById<RecyclerView>(R.id.listview)
                            // If the list call already built the adapter, it gets the read set and
                            // is refreshed. Otherwise the cast yields null, and the list callback
                            // picks up messageUserRead when it builds the adapter.
                            val listadapter = listview?.adapter as? MyMessageAdapter
                            listadapter?.run {
                                this.messageUserRead = this@MyMessageFragment.messageUserRead
                                listadapter.notifyDataSetChanged()
                                checkUnreadMessage()
                            }
                        }
                    } else {
                        // A non-2xx status, a missing body or a non-zero code all land here. The
                        // toast shows the body's msg and code, both printed as null when there is
                        // no body.
                        Log.e(TAG, "${response.raw()}")
                        Toast.makeText(
                            context, "${body?.msg}(${body?.code})",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    // Called on the success and error paths alike, so the last callback to finish
                    // closes the dialog.
                    setViewType()
                }
            })
            messageService.list(loginToken).enqueue(object : Callback<BaseModel<List<Message>>> {
                override fun onFailure(call: Call<BaseModel<List<Message>>>, t: Throwable) {
                    if (context == null) {
                        return
                    }
                    pendingRequests--
                    dismissDialog()
                    Toast.makeText(
                        requireContext(), "连接服务器异常...", Toast.LENGTH_LONG
                    ).show()
                }

                override fun onResponse(
                    call: Call<BaseModel<List<Message>>>,
                    response: Response<BaseModel<List<Message>>>,
                ) {
                    if (context == null) {
                        return
                    }
                    pendingRequests--
                    // 保存数据
                    val body = response.body()
                    if (response.isSuccessful && body != null && body.code == 0) {
                        val data = body.data
                        if (data != null) {
                            // Stored before checkUnreadMessage runs, because that method reads
                            // messageList rather than the local data.
                            messageList = data
                            val listview = view?.findViewById<RecyclerView>(R.id.listview)
                            listview?.run {
                                val messageAdapter = MyMessageAdapter(messageList = data)
                                // Read ids are attached only if the read call has already
                                // returned. If it returns later, its own callback updates this
                                // adapter.
                                if (messageUserRead != null) {
                                    messageAdapter.messageUserRead = messageUserRead
                                    checkUnreadMessage()
                                }
                                listview.adapter = messageAdapter
                            }
                        }
                    } else {
                        Log.e(TAG, "${response.raw()}")
                        Toast.makeText(
                            context, "${body?.msg}(${body?.code})",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    setViewType()
                }
            })
        }
    }

    /**
     * Acts only after both calls have reported. The empty-state view shows when no adapter was set
     * or the adapter has no rows, for example a successful list call that returns an empty array.
     */
    fun setViewType() {
        if (pendingRequests == 0) {
            val listAdapter =
                view?.findViewById<RecyclerView>(R.id.listview)?.adapter as? MyMessageAdapter
            val noDataView = view?.findViewById<LinearLayout>(R.id.line_no_data)
            if (listAdapter == null || listAdapter.itemCount < 1) {
                noDataView?.visibility = View.VISIBLE
            } else {
                noDataView?.visibility = View.GONE
            }
            loadingDialog?.dismiss()
        }
    }

    /**
     * Used by the failure callbacks. On the last pending call it hides the empty-state view and
     * closes the dialog without looking at the list.
     */
    fun dismissDialog() {
        if (pendingRequests == 0) {
            //隐藏没有数据提示
            val noDataView = view?.findViewById<LinearLayout>(R.id.line_no_data)
            noDataView?.visibility = View.GONE
            loadingDialog?.dismiss()
        }
    }

    /**
     * 存在未读消息时通知 MessageActivity
     */
    private fun checkUnreadMessage() {
        // Does nothing until both the read set and the message list are loaded, so whichever
        // callback completes the pair triggers the check. The cast below requires the fragment to
        // be hosted by MessageActivity.
        messageUserRead?.run {
            val messageUserReadSet = this
            val dataList: List<Message>? = this@MyMessageFragment.messageList
            dataList?.run {
                // With read ids {"3","7"} and messages with ids 3 and 5, "5" is not in the set, so
                // hasMessageUnread is called once.
                if (this.any { !messageUserReadSet.contains(it.id.toString()) }) {
                    (activity as MessageActivity).hasMessageUnread()
                }
            }
        }
    }

}
