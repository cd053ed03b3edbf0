/*
 * The stand-in server's (Server.kt) goods, coupons, orders and recharge cards. Orders are made here;
 * payment belongs to Alipay and WeChat Pay, which are not here, so no order is ever paid by this server.
 */
package server

import com.google.gson.JsonObject
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.LocalDateTime

object Purchase {
    val routes: Map<String, (Req) -> Reply> = mapOf(
        "api/goods/list" to ::goods,
        "api/goods/listByCoupon" to ::goodsOfCoupon,
        "api/coupon/list" to ::coupons,
        "api/coupon/listByGoods" to ::couponsOfGoods,
        "api/orders/createOrder" to ::createOrder,
        "api/card/useCard" to ::useCard
    )

    private const val MERCHANT_KEY = "stand-in-merchant-key"

    private fun goods(req: Req): Reply {
        Store.user(req.q("token")) ?: return Accounts.expired()
        return Server.ok(Store.goods.filter {
            it.os == req.q("os") && (it.channelId.isEmpty() || it.channelId == req.q("channelId"))
        })
    }

    private fun goodsIds(coupon: JsonObject) = coupon["leaf_class_id"].asString.split(",")

    private fun goodsOfCoupon(req: Req): Reply {
        val coupon = Store.coupons.firstOrNull { it["coupon_id"].asString == req.q("couponId") }
            ?: return Server.fail(1201, "优惠券不存在")
        return Server.ok(Store.goods.filter { it.os == req.q("os") && it.id.toString() in goodsIds(coupon) })
    }

    /** The user's unused, unexpired coupons, each with its receive_id. */
    private fun couponsOf(user: User): List<JsonObject> = Store.received
        .filter { it.user_id == user.id && !it.used }
        .mapNotNull { r ->
            Store.coupons.firstOrNull { it["coupon_id"].asInt == r.coupon_id }
                ?.takeIf { Store.time(it["coupon_end_period"].asString).isAfter(LocalDateTime.now()) }
                ?.deepCopy()?.apply { addProperty("receive_id", r.receive_id) }
        }

    private fun coupons(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        return Server.ok(couponsOf(user))
    }

    private fun couponsOfGoods(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        if (req.q("userId") != user.id.toString()) return Server.fail(1202, "用户不匹配")
        return Server.ok(couponsOf(user).filter { req.q("goodsId") in goodsIds(it) })
    }

    /** Makes an unpaid order and the data the payment app needs (Alipay orderInfo, WeChat Pay request). */
    private fun createOrder(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        val goods = Store.goods.firstOrNull { it.id.toString() == req.q("goodsId") }
            ?: return Server.fail(1203, "商品不存在")
        val payType = req.q("payType")?.toIntOrNull()
        if (payType != 1 && payType != 2) return Server.fail(1204, "不支持的支付方式")
        var amount = goods.price
        val receiveId = req.q("couponReceiveId")
        var received: Received? = null
        if (receiveId != null) {
            val coupon = couponsOf(user).firstOrNull { it["receive_id"].asString == receiveId }
            if (coupon == null || goods.id.toString() !in goodsIds(coupon)) return Server.fail(1205, "优惠券不可用")
            received = Store.received.first { it.receive_id.toString() == receiveId }
            amount = maxOf(0.01f, amount - coupon["coupon_money"].asFloat)
        }
        val id = (Store.orders.maxOfOrNull { it.id } ?: 0) + 1
        val now = LocalDateTime.now()
        val orderSn = "%tY%<tm%<td%<tH%<tM%<tS%04d".format(now, id)
        val order = Order(
            id, orderSn, user.id, goods.id, payType, amount, received?.receive_id ?: 0,
            req.q("channelId") ?: "", Store.text(now.withNano(0))
        )
        Store.orders.add(order)
        Server.log("order $orderSn: user ${user.id} goods ${goods.id} ${"%.2f".format(amount)} payType $payType")
        val total = "%.2f".format(amount)
        val data = if (payType == 1) {
            val biz = Server.gson.toJson(
                linkedMapOf(
                    "out_trade_no" to orderSn, "total_amount" to total, "subject" to goods.name,
                    "product_code" to "QUICK_MSECURITY_PAY"
                )
            )
            val params = linkedMapOf(
                "app_id" to "2021000000000000", "biz_content" to biz, "charset" to "utf-8",
                "method" to "alipay.trade.app.pay", "sign_type" to "RSA2", "timestamp" to order.createTime,
                "version" to "1.0"
            )
            val signed = params.entries.joinToString("&") { "${it.key}=${it.value}" }
            // Alipay reads sign_type RSA2 as an RSA signature over SHA-256 made with the
            // merchant's private key. This stub signs differently: the sign is the uppercase hex
            // MD5 of the joined string plus a fixed key.
            params["sign"] = sign(signed)
            mapOf("orderInfo" to params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" })
        } else {
            // WeChat Pay hands out the prepay id from its own order call. This stub makes it up
            // from "wx" and the order number, and uses a fixed partner id.
            val request = sortedMapOf(
                "appId" to (req.q("appId") ?: ""), "nonceStr" to Store.digits(16),
                "package" to "Sign=WXPay", "partnerId" to "1900000000", "prepayId" to "wx$orderSn",
                "timeStamp" to (System.currentTimeMillis() / 1000).toString()
            )
            val signed = request.entries.joinToString("&") { "${it.key}=${it.value}" }
            request + mapOf("signType" to "MD5", "paySign" to sign(signed))
        }
        return Server.ok(data, "下单成功", goods.confirm)
    }

    private fun sign(text: String) = Store.hex(
        MessageDigest.getInstance("MD5").digest("$text&key=$MERCHANT_KEY".toByteArray())
    ).uppercase()

    /** A card is good once and adds its time to the user's expiry. */
    private fun useCard(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        val card = Store.cards.firstOrNull { it.cardNo.equals(req.q("cardNo")?.trim(), true) }
            ?: return Server.fail(1206, "卡号不存在")
        if (card.used_by != 0) return Server.fail(1207, "该卡已被使用")
        card.used_by = user.id
        Store.addTime(user, card.timeType, card.timeLength)
        val what = if (card.timeType == 2) "${card.timeLength}个月" else "${card.timeLength}小时"
        return Server.ok(null, "兑换成功，获得${what}加速时长")
    }
}
