/*
 * Exercises the recharge and payment screens under Robolectric against the test server in the
 * `server` package, checking both what the screens show and what the server's store records. Each
 * test starts from an emptied store and cleared shared preferences. It signs in through the app's
 * own login call, then opens screens through `open` or `payment`, which register their controllers
 * so `close` can tear every one down afterwards. Server answers arrive off the main thread, so
 * every check that depends on them goes through `waitFor`, which drains the main looper between
 * polls. Side effects such as orders, payment state and expiry are read straight from
 * `server.Store`.
 */
package com.welvavo.welvavo4android.purchase

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.AccelerateTheMaturityActivity
import com.welvavo.welvavo4android.activity.CardActivity
import com.welvavo.welvavo4android.activity.CouponAdapter
import com.welvavo.welvavo4android.activity.CouponLeafGoodsActivity
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.activity.PayChargeActivity
import com.welvavo.welvavo4android.activity.PaymentActivity
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.adapter.MemberAdapter
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.fragment.GameChargeFragment
import com.welvavo.welvavo4android.fragment.PayMemberFragment
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.model.Coupon
import com.welvavo.welvavo4android.model.Goods
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.threeparty.AliUtil
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(HostTestRunner::class)
class PurchaseTest {
    /**
     * A getter rather than a stored value, so each use asks Robolectric for the application of the
     * test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Controllers of the screens built through `open`, `payment` and the recreate test; `close`
     * destroys only these, so a screen built any other way is not torn down.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Empties the server's store and whatever the app kept in `Constants.sp`, so no token or user
     * from an earlier test carries over; `commit` writes synchronously, so the clear is done
     * before the test body runs.
     */
    @Before
    fun reset() {
        server.Server.reset()
        Constants.sp.edit().clear().commit()
    }

    /** Screens left open would stay on EventBus for the next test. */
    @After
    fun close() = opened.forEach { runCatching { it.pause().stop().destroy() } }

    /**
     * `setup()` takes the new screen through create, start and resume and makes it visible, then
     * records the controller for teardown; a null intent lets Robolectric build a default one for
     * the class.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

    /**
     * Polls at most 600 times with a 25 ms sleep between passes, so it gives up after about 600 ×
     * 25 ms = 15 s of sleeping and fails with the given label.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(600) {
            // Answers posted from background threads land on the main looper, so it is drained
            // before each check; otherwise `done()` could not see their effects.
            shadowOf(Looper.getMainLooper()).idle()
            // Returns as soon as the condition holds, with no further sleep.
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out: $what")
    }

    /** Signs in through the app and lets MainActivity load the user, as after a login. */
    private fun signIn(mobile: String = "13800000001", password: String = "abc12345"): MainActivity {
        // The token is stored asynchronously, so the main screen is opened only after it appears;
        // opening it earlier would leave it with no user to load.
        LoginActivity.mobileLogin(app, mobile, password)
        waitFor("token") { User.getLoginToken() != null }
        val main = open(MainActivity::class.java)
        waitFor("user") { User.getLoginUser() != null }
        return main
    }

    /**
     * A RecyclerView in Robolectric has no child rows until it is measured and laid out, so it is
     * forced to 1080 × 4000 px. Only the rows that fit in that height are returned, in layout
     * order.
     */
    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return (0 until childCount).map { getChildAt(it) }
    }

    /** The screen this one started last of the given type (the payment SDK may start its own). */
    private fun Activity.started(type: Class<*>): Intent =
        generateSequence { shadowOf(this).nextStartedActivity }.toList().last { it.component?.className == type.name }

    /**
     * Reads a TextView inside this view by id; a missing id fails with a null-pointer error rather
     * than an empty string.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun rechargeCentreOpensFromProfileWithItsTwoTabs() {
        // Tab 2 is the profile tab, where the profile menu list lives.
        val main = signIn()
        main.switchToTab(2)
        shadowOf(Looper.getMainLooper()).idle()
        val menu = main.findViewById<RecyclerView>(R.id.rv_profile_menu)
        // `first` throws if no row carries the recharge-centre title, which fails the test.
        menu.rows().first { it.text(R.id.tv_title) == "充值中心" }.performClick()
        // `nextStartedActivity` removes the intent from the shadow's queue, so it can be read only
        // once.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PayChargeActivity::class.java.name, intent.component!!.className)

        // The screen is opened with the captured intent, so any extras the menu put on it reach
        // the activity.
        val charge = open(PayChargeActivity::class.java, intent)
        val tabs = charge.findViewById<TabLayout>(R.id.tab_layout)
        // The two tabs are built only after the recharge config answer arrives, which is why the
        // count is polled.
        waitFor("tabs") { tabs.tabCount == 2 }
        assertEquals(listOf("会员充值", "游戏充值"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        assertFalse(charge.loadingDialog.isShowing)
        val member = charge.supportFragmentManager.fragments.filterIsInstance<PayMemberFragment>().single()
        assertEquals("会员充值说明", member.requireView().text(R.id.displayName))
        // The fragment transaction for the second tab runs on the main looper, so it is drained
        // before the game fragment is looked up.
        tabs.getTabAt(1)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        val game = charge.supportFragmentManager.fragments.filterIsInstance<GameChargeFragment>().single()
        assertEquals(listOf("极速赛车 点券", "星海远征 晶石"),
            game.requireView().findViewById<RecyclerView>(R.id.recycler_view).rows().map { it.text(R.id.tv_title) })
    }

    /**
     * Writes the server's goods entry to JSON and reads it back as the app's `Goods`, so fields
     * are matched by name across the two classes; `first` throws for an unknown id. The controller
     * is returned rather than the activity, so a test can drive the screen's lifecycle.
     */
    private fun payment(goods: Int): ActivityController<PaymentActivity> {
        val row = Gson().fromJson(Gson().toJson(server.Store.goods.first { it.id == goods }), Goods::class.java)
        return Robolectric.buildActivity(PaymentActivity::class.java,
            Intent(app, PaymentActivity::class.java).putExtra(PaymentActivity.INTENT_EXTRA_GOODS, row)).setup().also { opened += it }
    }

    /**
     * Looks up the server's user record by its username; throws if the mobile number was never
     * registered.
     */
    private fun serverUser(mobile: String = "13800000001") = server.Store.users.first { it.username == mobile }

    @Test
    fun memberGoodsShowTheBestCouponAndOpenPayment() {
        signIn()
        val charge = open(PayChargeActivity::class.java)
        waitFor("member tab") { charge.supportFragmentManager.fragments.any { it is PayMemberFragment } }
        val member = charge.supportFragmentManager.fragments.filterIsInstance<PayMemberFragment>().single().requireView()
        val list = member.findViewById<RecyclerView>(R.id.recycler_view)
        // Goods and coupons are set on the adapter separately, so the test waits for three goods
        // and for a non-null coupon list.
        waitFor("goods") { list.adapter!!.itemCount == 3 && (list.adapter as MemberAdapter).couponList != null }
        assertFalse(charge.loadingDialog.isShowing)
        val rows = list.rows()
        // The first goods item has no usable coupon, so its badge is gone; the other two show one.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.iv_discount_coupon).visibility })
        // Selects the third goods item, which is the one whose id, 3, is asserted below.
        rows[2].findViewById<View>(R.id.cl_root).performClick()
        // A second layout pass binds whatever the click changed in the list before the total is
        // read.
        list.rows()
        assertEquals("78.0元", member.text(R.id.tv_money_sum))
        member.findViewById<View>(R.id.btn_confirm).performClick()
        val intent = shadowOf(charge).nextStartedActivity
        assertEquals(3, (intent.getSerializableExtra(PaymentActivity.INTENT_EXTRA_GOODS) as Goods).id)
        // The best coupon for goods 3 is passed on by its receive id, not by its coupon id.
        assertEquals(5002, (intent.getSerializableExtra(PaymentActivity.INTENT_EXTRA_COUPON) as Coupon).receiveId)
    }

    @Test
    fun alipayOrderWithTheBestCouponStaysUnpaid() {
        signIn()
        // Captured before anything is paid, so the end of the test can prove the expiry did not
        // move.
        val expiry = serverUser().expiration_time_4_mobile
        val pay = payment(3).get()
        waitFor("prices") { pay.findViewById<TextView>(R.id.tv_goods_final_price).text.isNotEmpty() }
        // The final price is the origin price minus the coupon: 78 − 20 = 58.
        assertEquals(listOf("78元", "20元", "58元", "¥58元"),
            listOf(R.id.tv_goods_origin_price, R.id.tv_discount_price, R.id.tv_goods_final_price, R.id.tv_money_amount)
                .map { pay.findViewById<TextView>(it).text.toString() })

        pay.findViewById<View>(R.id.btn_confirm).performClick()
        // With no method chosen yet, confirm takes the WeChat path, which stops at a not-installed
        // toast and creates no order.
        assertEquals("您还未安装微信客户端！", ShadowToast.getTextOfLatestToast())
        assertTrue(server.Store.orders.isEmpty())

        pay.findViewById<RadioButton>(R.id.rb_pay_alipay).isChecked = true
        pay.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor("order") { server.Store.orders.isNotEmpty() }
        val order = server.Store.orders.single()
        // After choosing Alipay, the order is stored with goods 3, pay type 1 and the coupon's
        // receive id 5002.
        assertEquals(listOf(3, 1, 5002), listOf(order.goodsId, order.payType, order.couponReceiveId))
        assertEquals(58f, order.amount)
        // Waits until the store holds a report containing this code, which these tests take as the
        // SDK's answer arriving.
        waitFor("alipay answer") { server.Store.reports.any { "code=2013" in it } }
        // The SDK's answer leaves the order unpaid, so the user's expiry must be unchanged.
        assertFalse(order.paid)
        assertEquals(expiry, serverUser().expiration_time_4_mobile)
    }

    @Test
    fun paymentWithoutCouponsPaysTheFullPrice() {
        signIn()
        // Goods 1 has no coupon, so the discount is 0 and the final price is the full 6.
        val pay = payment(1).get()
        waitFor("prices") { pay.findViewById<TextView>(R.id.tv_goods_final_price).text.isNotEmpty() }
        assertEquals(listOf("0元", "6元"), listOf(R.id.tv_discount_price, R.id.tv_goods_final_price)
            .map { pay.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun paymentShowsThePriceWhenTheCouponListFails() {
        signIn()
        for (failure in listOf(0, 500)) { // a network error, an HTTP error status
            // Each pass makes the coupon endpoint fail in a different way, and the map entry is
            // overwritten on the next pass; a fresh payment screen is opened each time.
            server.Server.failing["api/coupon/listByGoods"] = failure
            val pay = payment(1).get()
            waitFor("prices") { pay.findViewById<TextView>(R.id.tv_goods_final_price).text.isNotEmpty() }
            // The price still shows when the coupon list fails, with no discount taken.
            assertEquals("6元", pay.findViewById<TextView>(R.id.tv_goods_final_price).text.toString())
        }
    }

    @Test
    fun refusedOrderClearsTheUserAndOpensLogin() {
        signIn()
        // Dropping the server's tokens makes the token the app still holds be refused.
        server.Store.tokens.clear()
        val pay = payment(2).get()
        waitFor("prices") { pay.findViewById<TextView>(R.id.tv_goods_final_price).text.isNotEmpty() }
        pay.findViewById<RadioButton>(R.id.rb_pay_alipay).isChecked = true
        pay.findViewById<View>(R.id.btn_confirm).performClick()
        // The refusal clears the signed-in user, then the login screen opens; no order is stored.
        waitFor("login") { User.getLoginUser() == null }
        assertEquals(LoginActivity::class.java.name, shadowOf(pay).nextStartedActivity.component!!.className)
        assertTrue(server.Store.orders.isEmpty())
    }

    @Test
    fun paidAnswerShowsTheLuckyDrawAndRefreshesTheUser() {
        signIn()
        val controller = payment(2)
        val pay = controller.get()
        waitFor("prices") { pay.findViewById<TextView>(R.id.tv_goods_final_price).text.isNotEmpty() }
        pay.findViewById<RadioButton>(R.id.rb_pay_alipay).isChecked = true
        pay.findViewById<View>(R.id.btn_confirm).performClick()
        waitFor("alipay answer") { server.Store.reports.any { "code=2013" in it } }
        // Expiry in epoch ms before the simulated payment; the refresh is detected by this value
        // growing.
        val before = User.getLoginUser()!!.expirationTime4Mobile!!.time
        // the SDK answered unpaid; with the payment app in front, the test plays a paid answer
        controller.pause().stop()
        // Marks the stored order paid on the server, so any later check of this order finds it
        // paid.
        server.Store.orders.single().paid = true
        // Posted while the screen is stopped, between `stop` and `start`, as a payment result
        // arrives while the payment app is in front.
        EventBus.getDefault().post(AliUtil.Companion.MessagePayEvent())
        controller.start().resume()
        waitFor("refresh") { User.getLoginUser()!!.expirationTime4Mobile!!.time > before }
        // Goods 2 adds 720 hours: 720 × 3 600 000 = 2 592 000 000 ms.
        assertEquals(720 * 3600_000L, User.getLoginUser()!!.expirationTime4Mobile!!.time - before)
        assertEquals("支付宝支付成功!", ShadowToast.getTextOfLatestToast())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The success dialog shows the `confirm` text of the goods that was bought.
        assertEquals(server.Store.goods.first { it.id == 2 }.confirm, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // `started` skips any screens the payment SDK started and takes the last WebViewActivity
        // intent.
        assertEquals("2", pay.started(WebViewActivity::class.java).getStringExtra("type"))
    }

    @Test
    fun memberTabWithAnExpiredLoginClosesItsLoadingDialog() {
        signIn()
        // With the tokens gone, the member tab's goods request is answered with the login-expired
        // code.
        server.Store.tokens.clear()
        open(PayChargeActivity::class.java)
        // `showedToast` matches any toast shown so far, not only the latest one.
        waitFor("goods answer") { ShadowToast.showedToast("登录已失效,请重新登录(${server.Accounts.LOGIN_EXPIRED})") }
        // The latest dialog is the loading dialog; it must be closed after the error answer.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun rechargeCentreWithoutItsConfigClosesItsLoadingDialog() {
        // No sign-in is needed: the recharge config request fails with status 500 before any user
        // data is loaded.
        server.Server.failing["config/recharge_android.json"] = 500
        val charge = open(PayChargeActivity::class.java)
        waitFor("error shown") { ShadowToast.showedToast("连接服务器异常...") }
        assertFalse(charge.loadingDialog.isShowing)
    }

    @Test
    fun cardAddsItsTimeOnce() {
        signIn()
        val charge = open(PayChargeActivity::class.java)
        waitFor("tabs") { charge.findViewById<TabLayout>(R.id.tab_layout).tabCount == 2 }
        // The title bar's right button starts the card screen; its intent is reused for every
        // redemption.
        charge.findViewById<View>(R.id.tv_title_right).performClick()
        val intent = shadowOf(charge).nextStartedActivity
        // Each call opens a new card screen with the same intent, enters the number and waits
        // until its loading dialog closes, meaning the answer has been handled.
        fun redeem(cardNo: String): CardActivity {
            val card = open(CardActivity::class.java, intent)
            card.findViewById<EditText>(R.id.et_card_no).setText(cardNo)
            card.findViewById<View>(R.id.btn_confirm).performClick()
            waitFor("answer") { !card.loadingDialog.isShowing }
            return card
        }
        val before = serverUser().expiration_time_4_mobile
        // A redeemed card finishes its screen.
        assertTrue(redeem("VV-24H-0001").isFinishing)
        assertEquals("兑换成功，获得24小时加速时长", ShadowToast.getTextOfLatestToast())
        val after = serverUser().expiration_time_4_mobile
        // `server.Store.time` turns the stored expiry into a date-time; `toHours` truncates, so
        // exactly 24 hours must have been added.
        assertEquals(24L, java.time.Duration.between(server.Store.time(before), server.Store.time(after)).toHours())
        // The store's date-time is read in the system zone and compared with the app's expiry in
        // epoch ms, so the app holds the refreshed user.
        waitFor("user refresh") { User.getLoginUser()!!.expirationTime4Mobile!!.time == server.Store.time(after).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() }
        // Reusing the same card fails and keeps the screen open.
        assertFalse(redeem("VV-24H-0001").isFinishing)
        assertEquals("兑换失败:该卡已被使用", ShadowToast.getTextOfLatestToast())
        redeem("VV-0000")
        assertEquals("兑换失败:卡号不存在", ShadowToast.getTextOfLatestToast())
        // Neither failed redemption changed the server's expiry.
        assertEquals(after, serverUser().expiration_time_4_mobile)
    }

    @Test
    fun couponRowLeadsToItsGoodsAndPayment() {
        val main = signIn()
        // The first stored coupon's string form is parsed as JSON into the app's `Coupon`.
        val coupon = Gson().fromJson((server.Store.coupons as List<Any>)[0].toString(), Coupon::class.java)
        val adapter = CouponAdapter(listOf(coupon), main)
        // The adapter is driven directly, without a RecyclerView; a bare FrameLayout serves as the
        // parent for inflating the row.
        val holder = adapter.onCreateViewHolder(FrameLayout(main), 0)
        adapter.onBindViewHolder(holder, 0)
        holder.itemView.findViewById<View>(R.id.tv_use).performClick()
        val leaf = open(CouponLeafGoodsActivity::class.java, shadowOf(main).nextStartedActivity)
        val list = leaf.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor("goods") { list.adapter!!.itemCount == 1 }
        val row = list.rows().single()
        // The leaf screen lists one goods item, already selected.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.iv_selected).visibility)
        assertEquals("¥25元", row.text(R.id.tv_money_amount))
        leaf.findViewById<View>(R.id.btn_confirm).performClick()
        val intent = shadowOf(leaf).nextStartedActivity
        assertEquals(2, (intent.getSerializableExtra(PaymentActivity.INTENT_EXTRA_GOODS) as Goods).id)
        // Here the coupon travels with its coupon id 1, and the goods is id 2.
        assertEquals(1, (intent.getSerializableExtra(PaymentActivity.INTENT_EXTRA_COUPON) as Coupon).couponId)
    }

    @Test
    fun expiryPromptOffersRechargeAndShare() {
        // Signs in as the second test account, whose data leads to the expiry prompt.
        val main = signIn("13800000002", "qwe12345")
        EventBus.getDefault().post(MainActivity.Companion.UserInfoUpdatedEvent(2))
        var intent: Intent? = null
        // Each poll pops one started intent and keeps it, so screens started before the prompt are
        // skipped, and the prompt's own intent is what remains in `intent`.
        waitFor("prompt") { shadowOf(main).nextStartedActivity?.also { intent = it }?.component?.className == AccelerateTheMaturityActivity::class.java.name }
        val prompt = open(AccelerateTheMaturityActivity::class.java, intent)
        // The share button's visibility depends on an answer loaded behind the loading dialog, so
        // the test waits for the dialog to close.
        waitFor("ab test") { !prompt.loadingDialog.isShowing }
        assertEquals(View.VISIBLE, prompt.findViewById<View>(R.id.tv_share).visibility)
        prompt.findViewById<View>(R.id.tv_share).performClick()
        assertTrue(shadowOf(prompt).nextStartedActivity.getBooleanExtra("share", false))
        prompt.findViewById<View>(R.id.tv_go_to_pay).performClick()
        assertEquals(PayChargeActivity::class.java.name, shadowOf(prompt).nextStartedActivity.component!!.className)
        // Going to the recharge centre also finishes the prompt.
        assertTrue(prompt.isFinishing)
        // A second prompt is opened without an intent only to check that the close area finishes
        // it.
        open(AccelerateTheMaturityActivity::class.java).apply {
            findViewById<View>(R.id.rl_clear).performClick()
            assertTrue(isFinishing)
        }
    }

    @Test
    fun memberGoodsAnsweredWithoutTheirViewShowWhenItIsBack() {
        signIn()
        val fm = open(PayChargeActivity::class.java).supportFragmentManager
        // `singleOrNull` gives null while the fragment is missing, and `shown` is then false
        // instead of throwing.
        fun member() = fm.fragments.filterIsInstance<PayMemberFragment>().singleOrNull()
        fun shown() = member()?.view?.findViewById<View>(R.id.cdl_content)?.visibility == View.VISIBLE
        waitFor("goods") { shown() }
        val member = member()!!
        // the view is made again, then dropped before the goods arrive
        fm.beginTransaction().detach(member).commitNow()
        fm.beginTransaction().attach(member).commitNow()
        fm.beginTransaction().detach(member).commitNow()
        // Waits until the loading dialog closes, meaning the goods answer was handled while the
        // fragment had no view.
        waitFor("answer") { !ShadowDialog.getLatestDialog().isShowing }
        fm.beginTransaction().attach(member).commitNow()
        // After reattaching, the fragment must show the goods it received while detached, with no
        // loading dialog left open.
        waitFor("goods again") { shown() && !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun rechargeTabsKeepTheirContentWhenTheScreenIsMadeAgain() {
        signIn()
        val controller = Robolectric.buildActivity(PayChargeActivity::class.java).setup().also { opened += it }
        waitFor("tabs") { controller.get().findViewById<TabLayout>(R.id.tab_layout).tabCount == 2 }
        // Destroys and rebuilds the screen as on a configuration change, while the FragmentManager
        // restores its fragments.
        controller.recreate()
        val charge = controller.get()
        waitFor("tabs again") { charge.findViewById<TabLayout>(R.id.tab_layout).tabCount == 2 }
        // `single()` fails if the rebuilt screen adds a second member fragment next to the
        // restored one.
        val member = charge.supportFragmentManager.fragments.filterIsInstance<PayMemberFragment>().single()
        assertEquals("会员充值说明", member.requireView().text(R.id.displayName))
        val game = charge.supportFragmentManager.fragments.filterIsInstance<GameChargeFragment>().single()
        assertEquals(2, game.requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }
}
