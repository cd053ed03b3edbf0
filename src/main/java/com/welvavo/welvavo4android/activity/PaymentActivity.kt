/*
 * Runs a checkout screen for one goods item: it applies the largest available coupon, creates an
 * order on the server, hands the order to the Alipay or WeChat SDK and reacts to the
 * payment-success events they post. onCreate reads the goods and an optional coupon from the
 * intent and registers on EventBus, then initData fetches the coupons for that goods. Either
 * callback then calls fillPaymentInfo, which shows the prices and wires the confirm button to buy.
 * buy stores the server's confirm text in the companion, and the success handlers later read it to
 * choose between a lucky-draw dialog, a confirm dialog or closing the screen.
 */
package com.welvavo.welvavo4android.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.gson.internal.LinkedTreeMap
import com.welvavo.welvavo4android.MyApplication
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.model.BannerModel
import com.welvavo.welvavo4android.model.BaseModel
import com.welvavo.welvavo4android.model.Coupon
import com.welvavo.welvavo4android.model.Goods
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.service.retrofit.CouponService
import com.welvavo.welvavo4android.service.retrofit.HaokuaiCallBack
import com.welvavo.welvavo4android.service.retrofit.OrderService
import com.welvavo.welvavo4android.threeparty.AliUtil
import com.welvavo.welvavo4android.threeparty.WXUtil
import com.welvavo.welvavo4android.util.DateUtils
import com.welvavo.welvavo4android.util.LogUploadHttp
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

class PaymentActivity : BaseActivity() {

    companion object {
        val TAG = PaymentActivity::class.java.simpleName
        /**
         * Intent key for the Serializable Goods; onCreate returns right after setContentView when
         * it is missing or of another type.
         */
        var INTENT_EXTRA_GOODS = "intent_extra_goods"
            private set
        var INTENT_EXTRA_COUPON = "intent_extra_coupon"
            private set

        // pay type 2: WeChat, 1: Alipay
        val payTypes = linkedMapOf(2 to "微信支付", 1 to "支付宝支付")

        /**
         * Lives in the companion, so it is shared by every instance. Each order response that
         * reaches it overwrites it, and it stays null until the first one does.
         */
        var confirm: String? = null

        /**
         * Requires a login token and otherwise only shows a toast. disableView stays disabled
         * until either callback runs, so repeated taps cannot start a second order meanwhile. A
         * payType other than 1 or 2 still creates the order, but no payment SDK is launched.
         */
        fun buy(
            activity: Activity,
            goodsId: String,
            payType: Int,
            couponReceiveId: String? = null,
            disableView: View
        ) {
            val token = User.getLoginToken() ?: run {
                Toast.makeText(activity, "请先登录再购买", Toast.LENGTH_LONG).show()
                return
            }
            disableView.isEnabled = false
            // Other pay types upload no log entry.
            when (payType) {
                2 -> LogUploadHttp.getInstance().user(2008)
                1 -> LogUploadHttp.getInstance().user(2011)
            }
            Retrofit.Builder()
                .baseUrl("https://api.payapp.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(OrderService::class.java)
                .createOrder(
                    goodsId,
                    token,
                    payType,
                    activity.getString(R.string.channel_id),
                    couponReceiveId
                ).enqueue(object : Callback<BaseModel<LinkedTreeMap<String, String>>> {
                    override fun onFailure(call: Call<BaseModel<LinkedTreeMap<String, String>>>, t: Throwable) {
                        disableView?.post {
                            disableView?.isEnabled = true
                        }
                        Toast.makeText(activity, "连接服务器异常...", Toast.LENGTH_LONG).show()
                        Log.e(TAG, "buy err", t)
                    }

                    override fun onResponse(
                        call: Call<BaseModel<LinkedTreeMap<String, String>>>,
                        response: Response<BaseModel<LinkedTreeMap<String, String>>>
                    ) {
                        disableView?.post {
                            disableView?.isEnabled = true
                        }
                        // Any HTTP error or nonzero code clears the login and opens LoginActivity.
                        // A null body also lands here because null != 0, and the toast then reads
                        // e.g. "null(2-null)".
                        if (!response.isSuccessful || response.body()?.code != 0) {
                            Toast.makeText(activity, "${response.body()?.msg}(${payType}-${response.body()?.code})", Toast.LENGTH_LONG).show()
                            User.clearLoginUser()
                            activity.startActivity(Intent(activity, LoginActivity::class.java))
                            return
                        }
                        // Stored before the data check, so the confirm text is kept even when data
                        // is null and the method returns silently.
                        confirm = response.body()?.confirm
                        val body = response.body()?.data ?: return
                        when (payType) {
                            1 -> {
                                // Alipay needs only the orderInfo string; a missing or empty value
                                // logs 2013 and stops.
                                val orderInfo = body["orderInfo"]
                                if (orderInfo.isNullOrEmpty()) {
                                    LogUploadHttp.getInstance().user(2013, "支付宝订单创建失败")
                                    Toast.makeText(activity, "支付宝订单创建失败,请稍后重试", Toast.LENGTH_LONG).show()
                                    return
                                }
                                AliUtil.pay(
                                    activity,
                                    orderInfo
                                )
                                // Logged when the SDK is handed the order, not when payment
                                // succeeds.
                                MobclickAgent.onEventObject(activity, "my_create_order", mapOf<String, Any>(
                                    "goods_id" to goodsId,
                                    "pay_type" to payType
                                ))
                            }
                            2 -> {
                                val nonceStr = body["nonceStr"]
                                val prepayId = body["prepayId"]
                                val timeStamp = body["timeStamp"]
                                // The value comes from the "signType" key. All five fields must be
                                // non-empty before WXUtil.pay is called.
                                val sign = body["signType"]
                                val paySign = body["paySign"]
                                if (nonceStr.isNullOrEmpty() || prepayId.isNullOrEmpty() || timeStamp.isNullOrEmpty()
                                    || sign.isNullOrEmpty() || paySign.isNullOrEmpty()
                                ) {
                                    LogUploadHttp.getInstance().user(2010, "微信订单创建失败")
                                    Toast.makeText(activity, "微信订单创建失败,请稍后重试", Toast.LENGTH_LONG).show()
                                    return
                                }
                                WXUtil.pay(
                                    prepayId,
                                    nonceStr,
                                    timeStamp,
                                    sign,
                                    paySign
                                )
                                MobclickAgent.onEventObject(activity, "my_create_order", mapOf<String, Any>(
                                    "goods_id" to goodsId,
                                    "pay_type" to payType
                                ))
                            }
                            else -> return
                        }
                    }
                })
        }
    }

    /**
     * Whole-number amounts obtained through toInt. Example: price 30 with a 5 coupon gives
     * finalPrice 25. No lower bound is applied to the difference.
     */
    private var discountMoney: Int = 0
    private var finalPrice: Int = 0
    private lateinit var goods: Goods
    private var coupon: Coupon? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        // On early return, neither EventBus registration nor the coupon query happens, and the
        // layout stays unfilled.
        goods = intent.getSerializableExtra(INTENT_EXTRA_GOODS) as? Goods ?: return
        // Only a starting value; a successful coupon query replaces it.
        coupon = intent.getSerializableExtra(INTENT_EXTRA_COUPON) as? Coupon
        // Registered until onDestroy: the payment result is posted while the payment app is in front
        EventBus.getDefault().register(this)
        initView()
        initData()
    }

    private fun initData() {
        // Without a token or user, no query runs and fillPaymentInfo is never called, so the
        // confirm button gets no listener.
        val token = User.getLoginToken() ?: return
        val user = User.getLoginUser() ?: return
        MobclickAgent.onEventObject(this, "my_pay_goods_selected", mapOf<String, String>("goods_name" to goods.name))
        Retrofit.Builder()
            .baseUrl("https://api.payapp.example/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CouponService::class.java)
            .listByGoods(
                user.id.toString(),
                goods.id.toString(),
                token
            ).enqueue(object : HaokuaiCallBack<List<Coupon>, BaseModel<List<Coupon>>>() {
                override fun onFinalSuccess(data: List<Coupon>?) {
                    // Skips the work when isDestroy() is true, so a finished screen's views are
                    // not touched.
                    if (isDestroy()) {
                        return
                    }
                    // Coupons worth 5 and 10 give the 10 one. A null or empty list sets coupon to
                    // null and drops the one from the intent.
                    coupon = data?.maxByOrNull { it.couponMoney }
                    fillPaymentInfo()
                }

                override fun onFinalFail(code: Int, msg: String?) {
                    if (isDestroy()) {
                        return
                    }
                    Toast.makeText(this@PaymentActivity, msg.toString(), Toast.LENGTH_SHORT).show()
                    // On failure the intent coupon, if any, is still applied.
                    fillPaymentInfo()
                }
            })
    }

    private fun fillPaymentInfo() {
        val tvUserName = findViewById<TextView>(R.id.tv_user_name)
        // Everything below, including the click listener, depends on the logged-in user having a
        // non-null userName.
        User.getLoginUser()?.userName?.let {
            tvUserName.text = it
            discountMoney = coupon?.couponMoney?.toInt() ?: 0
            finalPrice = goods.price.toInt() - discountMoney
            findViewById<TextView>(R.id.tv_goods_name).text = goods.name
            findViewById<TextView>(R.id.tv_goods_origin_price).text = "${goods.price.toInt()}元"
            findViewById<TextView>(R.id.tv_goods_final_price).text = "${finalPrice}元"
            // Built from the final-price text, so 25 shows as "¥25元".
            findViewById<TextView>(R.id.tv_money_amount).text = "¥${findViewById<TextView>(R.id.tv_goods_final_price).text}"
            findViewById<TextView>(R.id.tv_discount_price).text = "${discountMoney}元"
            findViewById<TextView>(R.id.btn_confirm).setOnClickListener(View.OnClickListener {
                // The checked RadioButton's tag must hold a number; a tag of "2" selects WeChat.
                // This requires some button in the group to be checked.
                val payType =
                    findViewById<RadioButton>(findViewById<RadioGroup>(R.id.rg_pay_type).checkedRadioButtonId).tag.toString()
                        .toInt()
                val couponReceiveId = coupon?.receiveId

                // Only WeChat is checked for an installed client before ordering.
                if(!WXUtil.isWXAppInstalled() && payType == 2){
                    Toast.makeText(MyApplication.app, "您还未安装微信客户端！", Toast.LENGTH_SHORT).show()
                    return@OnClickListener
                }

                buy(
                    this@PaymentActivity,
                    goods.id.toString(),
                    payType,
                    couponReceiveId?.toString(),
                    findViewById<TextView>(R.id.btn_confirm)
                )
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread. It posts UserInfoUpdatedEvent before choosing how to leave the
     * screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWXMessageEvent(msg: WXUtil.Companion.MessagePayEvent) {
        Toast.makeText(this, "微信支付成功!", Toast.LENGTH_SHORT).show()
        LogUploadHttp.getInstance().user(2009)
        MobclickAgent.onEventObject(this, "my_pay_order", mapOf<String, Any>(
            "pay_type" to 2,
            "goods_name" to goods.name,
            "money" to goods.price
        ))
        EventBus.getDefault().post(MainActivity.Companion.UserInfoUpdatedEvent())
        val bannerModel = BannerModel.bannerModel
        // A lucky draw is offered only when timeLength is at least 720, so 720 qualifies and 719
        // does not. The banner must also exist, be enabled and include today's date. It takes
        // precedence over the confirm dialog and carries the confirm text in its message.
        if (goods.timeLength >= 720
            && bannerModel != null
            && bannerModel.enable
            && DateUtils.isEffectiveDate(
                DateUtils.dateToStr(Date(System.currentTimeMillis())),
                bannerModel.startDate,
                bannerModel.endDate
            )
        ) {
            showLuckyDraw()
            return
        }
        // With no confirm text there is nothing to show, so the screen closes right away.
        if(confirm.isNullOrBlank()){
            finish()
            return
        }
        showOrderConfirm(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAlipayMessageEvent(msg: AliUtil.Companion.MessagePayEvent) {
        Toast.makeText(this, "支付宝支付成功!", Toast.LENGTH_SHORT).show()
        LogUploadHttp.getInstance().user(2012)
        MobclickAgent.onEventObject(this, "my_pay_order", mapOf<String, Any>(
            "pay_type" to 1,
            "goods_name" to goods.name,
            "money" to goods.price
        ))
        EventBus.getDefault().post(MainActivity.Companion.UserInfoUpdatedEvent())
        val bannerModel = BannerModel.bannerModel
        if (goods.timeLength >= 720
            && bannerModel != null
            && bannerModel.enable
            && DateUtils.isEffectiveDate(
                DateUtils.dateToStr(Date(System.currentTimeMillis())),
                bannerModel.startDate,
                bannerModel.endDate
            )
        ) {
            showLuckyDraw()
            return
        }
        if(confirm.isNullOrBlank()){
            finish()
            return
        }
        showOrderConfirm(this)
    }

    /**
     * Closes the screen only through the OK button. Dismissing the dialog any other way leaves the
     * activity open.
     */
    private fun showOrderConfirm(context: Context) {
        if(confirm.isNullOrBlank()){
            return
        }
        AlertDialog.Builder(context).setMessage(confirm).setPositiveButton(
            "确认"
        ) { _, _ ->
            finish()
        }.show()
    }

    private fun showLuckyDraw() {
        // The message is the confirm text or empty.
        val msg = StringBuffer()
        if(!confirm.isNullOrBlank()){
            msg.append("$confirm")
        }
        AlertDialog.Builder(this)
            .setMessage(msg.toString())
            .setPositiveButton("参与抽奖") { _, _ ->
                val bannerModel = BannerModel.bannerModel ?: return@setPositiveButton
                bannerModel.url?.isNotEmpty()?.let {
                    if(it){
                        startActivity(
                            Intent(this, WebViewActivity::class.java)
                                .putExtra("title", "游戏抽奖")
                                .putExtra("url", bannerModel.url)
                                .putExtra("type", "2")
                        )
                        finish()
                        return@setPositiveButton
                    }
                }
            }
            .setNegativeButton("取消") { _, _ ->
                finish()
            }.show()
    }

    /**
     * Empty; all views are looked up in fillPaymentInfo instead.
     */
    private fun initView() {
    }
}
