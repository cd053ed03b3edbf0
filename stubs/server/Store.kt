/*
 * The stand-in server's state (see Server.kt): read from the data files at start, kept in memory.
 */
package server

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class User(
    var id: Int,
    var username: String,
    /** SHA-256 (hex) of the password */
    var password: String,
    var expiration_time: String,
    var expiration_time_4_mobile: String,
    var aff_code_mobile: String,
    /** id of the user whose invitation code this user bound, 0 for none */
    var aff_from: Int,
    /** true once the inviter has received the share reward for this user */
    var aff_rewarded: Boolean,
    var created: String,
    /** openid of the WeChat account bound to the user, if any */
    var wx_openid: String? = null
)

class Goods(
    val id: Int, val name: String, val os: String, val timeType: Int, val timeLength: Int,
    val price: Float, val price4display: Float, val detail: String?, val url: String?, val tag: String?,
    val goodsSn: String, val channelId: String, val confirm: String?
)

class Received(val receive_id: Int, val coupon_id: Int, val user_id: Int, var used: Boolean)

class Card(val cardNo: String, val timeType: Int, val timeLength: Int, var used_by: Int)

class Order(
    val id: Int, val orderSn: String, val userId: Int, val goodsId: Int, val payType: Int,
    val amount: Float, val couponReceiveId: Int, val channelId: String, val createTime: String,
    /** paid by Alipay or WeChat Pay: they are not here, so only a test may set it */
    var paid: Boolean = false,
    /** the goods' time has been added to the user */
    var credited: Boolean = false
)

class Subscription(val id: Int, val game_id: Int, val user_id: Int, val createtime: String)

object Store {
    lateinit var settings: Map<String, JsonObject>
    lateinit var users: MutableList<User>
    lateinit var catalogue: JsonObject
    lateinit var goods: List<Goods>
    lateinit var coupons: List<JsonObject>
    lateinit var received: MutableList<Received>
    lateinit var cards: List<Card>
    lateinit var messages: List<JsonObject>
    lateinit var nodes: JsonObject
    lateinit var tft: JsonObject
    /** message ids read, per user id */
    val read = mutableMapOf<Int, MutableSet<Int>>()
    val tokens = mutableMapOf<String, Int>()
    /** captcha key -> code */
    val captchas = mutableMapOf<String, String>()
    /** mobile -> verify code sent by SMS */
    val verifyCodes = mutableMapOf<String, String>()
    /** mobile -> text of the last SMS sent to it */
    val sms = mutableMapOf<String, String>()
    val orders = mutableListOf<Order>()
    val subscriptions = mutableListOf<Subscription>()
    val reports = mutableListOf<String>()
    val latencies = mutableListOf<JsonElement>()
    /** the paths asked, in order (the access log) */
    val requests = mutableListOf<String>()

    private val random = SecureRandom()
    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun load() {
        settings = read("settings.json", object : TypeToken<Map<String, JsonObject>>() {})
        users = read("users.json", object : TypeToken<MutableList<User>>() {})
        catalogue = read("catalogue.json", object : TypeToken<JsonObject>() {})
        // a game's size is that of the file its download_url names
        for (game in list(catalogue, "games")) {
            game.addProperty("size", Server.fileSize(URI(game["download_url"].asString).path.trimStart('/')))
        }
        val shop = read("shop.json", object : TypeToken<JsonObject>() {})
        goods = Server.gson.fromJson(shop["goods"], object : TypeToken<List<Goods>>() {}.type)
        coupons = shop["coupons"].asJsonArray.map { it.asJsonObject }
        received = Server.gson.fromJson(shop["received"], object : TypeToken<MutableList<Received>>() {}.type)
        cards = Server.gson.fromJson(shop["cards"], object : TypeToken<List<Card>>() {}.type)
        val inbox = read("messages.json", object : TypeToken<JsonObject>() {})
        messages = inbox["messages"].asJsonArray.map { it.asJsonObject }
        read.clear()
        inbox["read"].asJsonObject.entrySet().forEach { (user, ids) ->
            read[user.toInt()] = ids.asJsonArray.map { it.asInt }.toMutableSet()
        }
        nodes = read("nodes.json", object : TypeToken<JsonObject>() {})
        tft = read("tft.json", object : TypeToken<JsonObject>() {})
        listOf(tokens, captchas, verifyCodes, sms).forEach { it.clear() }
        listOf(orders, subscriptions, reports, latencies, requests).forEach { it.clear() }
    }

    private fun <T> read(name: String, type: TypeToken<T>): T =
        Server.gson.fromJson(File(Server.dir, "data/$name").readText(), type.type)

    fun list(obj: JsonObject, name: String): List<JsonObject> = obj[name].asJsonArray.map { it.asJsonObject }

    fun user(token: String?): User? = tokens[token]?.let { id -> users.firstOrNull { it.id == id } }

    fun userByMobile(mobile: String?) = users.firstOrNull { it.username == mobile }

    fun newToken(user: User): String {
        val token = hex(ByteArray(16).also { random.nextBytes(it) })
        tokens[token] = user.id
        return token
    }

    fun digits(n: Int) = (1..n).map { random.nextInt(10) }.joinToString("")

    fun sha256(text: String) = hex(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    fun now(): String = LocalDateTime.now().format(format)

    fun time(text: String): LocalDateTime = LocalDateTime.parse(text, format)

    fun text(time: LocalDateTime): String = time.format(format)

    /** Adds membership time to the mobile expiry (from now when it has passed): timeType 1 hours, 2 months. */
    fun addTime(user: User, timeType: Int, timeLength: Int) {
        val start = maxOf(time(user.expiration_time_4_mobile), LocalDateTime.now().withNano(0))
        user.expiration_time_4_mobile = text(
            if (timeType == 2) start.plusMonths(timeLength.toLong()) else start.plusHours(timeLength.toLong())
        )
    }

    /** Adds the time of the orders the payment service has reported paid. */
    fun credit(user: User) {
        for (order in orders.filter { it.userId == user.id && it.paid && !it.credited }) {
            goods.firstOrNull { it.id == order.goodsId }?.let { addTime(user, it.timeType, it.timeLength) }
            received.firstOrNull { it.receive_id == order.couponReceiveId }?.used = true
            order.credited = true
        }
    }

    fun parse(text: String): JsonElement = JsonParser().parse(text)
}
