/*
 * Lists the goods a coupon applies to and hands the chosen one, together with the coupon, to the
 * payment screen. The coupon comes from the intent. Its couponId and the login token drive
 * listByCoupon, and the reply refills goodsList, the same list the adapter reads. The adapter
 * keeps the selection, and this screen reads it when confirm is tapped.
 */
package com.welvavo.welvavo4android.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Coupon
import com.welvavo.welvavo4android.model.Goods
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.retrofit.GoodsService

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The goods a coupon can be used on; the chosen one goes to PaymentActivity with the coupon.
 */
class CouponLeafGoodsActivity : BaseActivity() {

    private lateinit var coupon: Coupon
    /**
     * The list is cleared and refilled in place on each reply and never replaced, because the
     * adapter holds this same list.
     */
    private val goodsList = mutableListOf<Goods>()
    /**
     * The adapter is lazy so it is built after coupon is assigned. Its first use, when the
     * recycler view takes it, comes after the coupon check in onCreate.
     */
    private val adapter by lazy { GoodsByCouponAdapter(this, goodsList, coupon) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_leaf_goods)
        // A missing extra, or one of another type, yields null, and the screen finishes before any
        // view is wired or any request is sent.
        coupon = intent.getSerializableExtra(INTENT_EXTRA_COUPON) as? Coupon ?: return finish()

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        findViewById<TextView>(R.id.btn_confirm).setOnClickListener {
            // With nothing selected, the click does nothing.
            val goods = adapter.selectedGoods ?: return@setOnClickListener
            startActivity(Intent(this, PaymentActivity::class.java)
                .putExtra(PaymentActivity.INTENT_EXTRA_GOODS, goods)
                .putExtra(PaymentActivity.INTENT_EXTRA_COUPON, coupon))
        }
        loadData()
    }

    private fun loadData() {
        val token = User.getLoginToken()
        // Without a token the login screen opens over this one and no request is made.
        if (token.isNullOrEmpty()) {
            Toast.makeText(this, "未登录或登录已失效请重新登录", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }
        loadingDialog.show()
        Retrofit.Builder()
            .baseUrl("https://api.app-backend.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build().create(GoodsService::class.java)
            .listByCoupon(coupon.couponId, token)
            .enqueue(object : Callback<BaseModel<List<Goods>>> {
                override fun onResponse(call: Call<BaseModel<List<Goods>>>, response: Response<BaseModel<List<Goods>>>) {
                    if (isDestroy) return
                    loadingDialog.dismiss()
                    val model = response.body()
                    if (response.isSuccessful && model != null && model.code == 0) {
                        goodsList.clear()
                        // A null data field is treated as an empty list, so it leads to the "no
                        // goods" toast rather than an error.
                        goodsList.addAll(model.data ?: emptyList())
                        adapter.notifyDataSetChanged()
                        if (goodsList.isEmpty()) {
                            Toast.makeText(this@CouponLeafGoodsActivity, "暂无可用此券的商品", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // Shows "msg(code)". When the HTTP call fails with no parsed body, both
                        // parts are null and the toast reads "null(null)".
                        Toast.makeText(this@CouponLeafGoodsActivity, "${model?.msg}(${model?.code})", Toast.LENGTH_LONG).show()
                    }
                }

                override fun onFailure(call: Call<BaseModel<List<Goods>>>, t: Throwable) {
                    if (isDestroy) return
                    loadingDialog.dismiss()
                    Toast.makeText(this@CouponLeafGoodsActivity, "连接服务器异常...", Toast.LENGTH_LONG).show()
                    Log.e(TAG, "listByCoupon onFailure", t)
                }
            })
    }

    companion object {
        private val TAG = CouponLeafGoodsActivity::class.java.simpleName
        const val INTENT_EXTRA_COUPON = "intent_extra_coupon"
    }
}
