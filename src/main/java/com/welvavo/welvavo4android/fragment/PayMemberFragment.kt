/*
 * Runs a membership purchase screen: it loads goods and coupons for the logged-in user, shows the
 * goods in a two-column grid, and starts PaymentActivity with the chosen goods and its coupon.
 * onViewCreated runs initView first, which builds the adapter over the shared data list, fills the
 * header and sets the click handlers, and then runs loadData. The goods callback refills data in
 * place and reveals the content area that initView hid, while the coupon callback hands coupons to
 * the adapter. The adapter's selection callback sets goods and the price total, which the confirm
 * button reads. Without a login token nothing is requested and the content area stays hidden.
 */
package com.welvavo.welvavo4android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.PaymentActivity
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.adapter.MemberAdapter
import com.welvavo.welvavo4android.base.LoadingDialog
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Coupon
import com.welvavo.welvavo4android.model.Goods
import com.welvavo.welvavo4android.model.NoticeBean
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.retrofit.CouponService
import com.welvavo.welvavo4android.service.retrofit.GoodsService
import com.welvavo.welvavo4android.service.retrofit.HaokuaiCallBack

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PayMemberFragment : Fragment() {

    /**
     * Set through newInstance, kept in the fragment arguments, so a fragment recreated by the
     * system has it too.
     */
    private val noticeBean : NoticeBean? by lazy {
        // Parsed on first access from the JSON stored under "notice"; it is null when there are no
        // arguments or no such string, and newInstance(null) stores Gson's "null", which parses
        // back to null.
        arguments?.getString("notice")?.let { Gson().fromJson(it, NoticeBean::class.java) }
    }

    /**
     * The adapter holds this same list instance, so the goods callback clears and refills it
     * rather than assigning a new list; a new list here would leave the adapter showing the old
     * items.
     */
    private var data: MutableList<Goods> = arrayListOf()
    private var adapter: MemberAdapter? = null
    private var loadingDialog: LoadingDialog? = null
    /**
     * The item last selected in the grid; it stays null until the adapter reports a selection, and
     * the confirm button does nothing while it is null.
     */
    var goods: Goods? = null

    companion object {
        /**
         * The notice is stored as JSON in the arguments rather than in a field, so noticeBean can
         * read it back lazily.
         */
        fun newInstance(noticeBean: NoticeBean?): PayMemberFragment {
            val fragment = PayMemberFragment()
            val bundle = Bundle()
            bundle.putString("notice", Gson().toJson(noticeBean))
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pay_member, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
        loadData()
    }

    private fun initView() {
        loadingDialog = LoadingDialog(requireContext())

        // On each selection the total shows the price with the 元 suffix, for example a price of 30
        // gives "30元", and the chosen item becomes goods.
        adapter =
            MemberAdapter(data, onSelected = {
                var tvPriceSum: TextView =
                    requireView().findViewById<TextView>(R.id.tv_money_sum)
                tvPriceSum.text = "${it.price}元"
                goods = it
            })
        var clContent =
            requireView().findViewById<ConstraintLayout>(R.id.cdl_content)
        // Hidden until the goods request returns a non-empty list.
        clContent.visibility = View.GONE
        var displayName = requireView().findViewById<TextView>(R.id.displayName)
        // Calling toString on a null noticeBean or a null displayName puts the text "null" in the
        // label.
        displayName.text = noticeBean?.displayName.toString()
        val user = User.getLoginUser()
        if (user != null) {
            // A logged-in user sees either the expired label or the formatted expiry time; without
            // a user both labels show the not-logged-in text.
            requireView().findViewById<TextView>(R.id.tv_member_title).text =
                if(user.isExpired()) "会员 已过期" else user.expireTime4Display()
            requireView().findViewById<TextView>(R.id.tv_user_name).text = user.userName
        } else {
            requireView().findViewById<TextView>(R.id.tv_user_name).text = "未登录账号"
            requireView().findViewById<TextView>(R.id.tv_member_title).text = "未登录账号"
        }
        var recyclerView =
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // A grid with two columns.
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 2)
        recyclerView.adapter = adapter

        // Opens the notice url with an empty title, but only when there is a notice with a
        // non-empty url and the fragment is still attached.
        requireView().findViewById<TextView>(R.id.displayName).setOnClickListener {
            if (noticeBean!=null
                && !noticeBean?.url.isNullOrEmpty()
                && context != null
            ) {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("title", "")
                intent.putExtra("url", noticeBean?.url)
                requireContext().startActivity(intent)
            }
        }
        requireView().findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            if (goods != null && context != null) {
                val intent = Intent(context, PaymentActivity::class.java)
                intent.putExtra(PaymentActivity.INTENT_EXTRA_GOODS, goods)
                // When the adapter has a coupon for the selected goods it is added as a second
                // extra; otherwise PaymentActivity receives only the goods.
                val coupon = adapter?.getCoupon(goods!!)
                if (coupon != null) {
                    intent.putExtra(PaymentActivity.INTENT_EXTRA_COUPON, coupon)
                }
                requireContext().startActivity(intent)
            }
        }
    }

    private fun loadData() {
        // With no token no request is made, the loading dialog is not shown and the content area
        // stays hidden.
        val token = User.getLoginToken()
        if (token != null) {
            // The dialog is dismissed only by the goods callback; the coupon request does not
            // affect it.
            loadingDialog?.show()
            var retrofit = Retrofit.Builder()
                .baseUrl("https://api.app-backend.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            // Goods are requested with the channel_id string resource and the token.
            retrofit.create(GoodsService::class.java).list(
                getString(R.string.channel_id),
                token
            ).enqueue(goodsRequestCallBack)

            // A second Retrofit instance, built the same way, serves the coupon request; the two
            // requests run independently and can finish in either order.
            retrofit = Retrofit.Builder()
                .baseUrl("https://api.app-backend.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            retrofit.create(CouponService::class.java).list(
                token
            ).enqueue(object : HaokuaiCallBack<List<Coupon>, BaseModel<List<Coupon>>>() {
                override fun onFinalSuccess(data: List<Coupon>?) {
                    if (context != null) {
                        // A null or empty coupon list keeps the adapter's previous couponList, and
                        // the notify call redraws the rows with the coupons.
                        if (data != null && data.isNotEmpty()) {
                            adapter?.couponList = data
                            adapter?.notifyDataSetChanged()
                        }
                    }
                }

                override fun onFinalFail(code: Int, msg: String?) {
                    if (context != null) {
                        // A null message shows as the text "null".
                        Toast.makeText(requireContext(), msg.toString(), Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    //商品列表回调
    private val goodsRequestCallBack = object : Callback<BaseModel<List<Goods>>> {
        // Declared as a property, this callback exists before loadData runs from onViewCreated and
        // enqueues it.
        override fun onResponse(
            call: Call<BaseModel<List<Goods>>>,
            response: Response<BaseModel<List<Goods>>>
        ) {
            if (context != null) {
                // Dismissed before the result is checked, so the dialog closes on every outcome
                // while the fragment is attached.
                loadingDialog?.dismiss()
                val model = response.body()
                if (response.isSuccessful &&  model != null) {
                    when {
                        // A non-zero code is a server-side error, shown as msg(code), for example
                        // "x(3)".
                        model.code != 0 -> {
                            Toast.makeText(requireContext(), "${model!!.msg}(${model!!.code})", Toast.LENGTH_LONG).show()
                        }
                        // A null or empty list returns early, leaving data unchanged, the content
                        // hidden and no message shown.
                        model.data == null || model.data!!.isEmpty() -> {
                            return
                        }
                        else -> {
                            val list = model.data
                            if (list != null) {
                                data.clear()
                                data.addAll(list)
                            }
                            val constraintLayout: ConstraintLayout? =
                                view?.findViewById<ConstraintLayout>(R.id.cdl_content)
                            constraintLayout?.visibility = View.VISIBLE
                            // Needed because data was changed in place, and the adapter is not
                            // told about that change any other way.
                            adapter?.notifyDataSetChanged()
                        }
                    }
                } else {
                    // Reached for an HTTP error or a missing body; without a model the toast text
                    // is "null(null)".
                    Toast.makeText(requireContext(), "${model?.msg}(${model?.code})", Toast.LENGTH_LONG).show()
                }
            }
        }

        override fun onFailure(call: Call<BaseModel<List<Goods>>>, t: Throwable) {
            // On a connection or parse failure the dialog is closed and a fixed connection-error
            // toast is shown.
            if(context != null) {
                loadingDialog?.dismiss()
                Toast.makeText(requireContext(), "连接服务器异常...", Toast.LENGTH_LONG).show()
            }
        }
    }
}
