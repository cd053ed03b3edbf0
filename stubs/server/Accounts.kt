/*
 * The stand-in server's (Server.kt) settings, accounts, codes and report endpoints.
 */
package server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.LocalDateTime
import javax.imageio.ImageIO

object Accounts {
    val routes: Map<String, (Req) -> Reply> = mapOf(
        "api/common/getSettings4Mobile" to ::settings,
        "api/user/getUserInfo" to ::userInfo,
        "api/user/mobileLogin" to ::login,
        "api/user/mobileLoginBySms" to ::loginBySms,
        "api/user/oneClickLogin" to { _ -> Server.fail(1, "本机号码认证服务不可用") },
        "api/common/wxLoginCallback" to ::wxLogin,
        "api/register/mobile" to ::register,
        "api/register/updatePwd" to ::updatePassword,
        "api/register/getCaptcha" to ::captcha,
        "api/verifyCode/getVerifyCode" to ::verifyCode,
        "api/user/bindUserAffFrom4Mobile" to ::bindAffFrom,
        "api/report/user" to ::report,
        "api/report/game" to ::report,
        "api/report/play" to ::report
    )

    const val LOGIN_EXPIRED = 401

    fun expired() = Server.fail(LOGIN_EXPIRED, "登录已失效,请重新登录")

    /** Settings for calls that carry no channel: those of the first channel in settings.json. */
    fun defaults() = Store.settings.values.first()

    private fun settings(req: Req): Reply {
        val channelId = req.q("channelId")
        val settings = Store.settings[channelId] ?: return Server.fail(1002, "未知渠道:$channelId")
        return Server.ok(settings)
    }

    private fun userInfo(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return expired()
        Store.credit(user)
        val end = maxOf(Store.time(user.expiration_time), Store.time(user.expiration_time_4_mobile))
        val remain = Duration.between(LocalDateTime.now(), end).seconds.coerceIn(0, Int.MAX_VALUE.toLong())
        return Server.ok(
            linkedMapOf(
                "id" to user.id,
                "username" to user.username,
                "expiration_time" to user.expiration_time,
                "expiration_time_4_mobile" to user.expiration_time_4_mobile,
                "remainSeconds" to remain,
                "aff_code_mobile" to user.aff_code_mobile
            )
        )
    }

    private fun login(req: Req): Reply {
        val user = Store.userByMobile(req.q("username"))
        if (user == null || user.password != Store.sha256(req.q("password") ?: "")) {
            return Server.fail(1003, "手机号或密码错误")
        }
        return Server.ok(mapOf("token" to Store.newToken(user)), "登录成功")
    }

    /** Signs in with an SMS code; an unknown number gets an account with the channel's gift hours. */
    private fun loginBySms(req: Req): Reply {
        val mobile = req.q("username") ?: ""
        if (!checkCode(mobile, req.q("verifyCode"))) return Server.fail(1004, "验证码错误或已失效")
        val user = Store.userByMobile(mobile) ?: newUser(mobile, null).also {
            val hours = Store.settings[req.q("channelId")]?.get("mobile_gift_hours")?.asInt ?: 0
            Store.addTime(it, 1, hours)
        }
        return Server.ok(mapOf("token" to Store.newToken(user)), "登录成功")
    }

    /**
     * WeChat's sign-in service is not here: the code of a WeChat answer is taken as naming the WeChat
     * account (its openid); an account bound to a user signs that user in.
     */
    private fun wxLogin(req: Req): Reply {
        val openid = req.q("code")
        val user = Store.users.firstOrNull { it.wx_openid != null && it.wx_openid == openid }
            ?: return Server.fail(1012, "微信账号未绑定")
        return Server.ok(mapOf("token" to Store.newToken(user)), "登录成功")
    }

    private fun register(req: Req): Reply {
        val mobile = req.q("username") ?: ""
        val password = req.q("password") ?: ""
        val affCode = req.q("affCodeMobile") ?: ""
        if (!isMobile(mobile)) return Server.fail(1001, "请输入正确的手机号")
        if (password.length < 6) return Server.fail(1001, "密码至少6位")
        if (Store.userByMobile(mobile) != null) return Server.fail(1005, "该手机号已注册")
        val inviter = Store.users.firstOrNull { it.aff_code_mobile.equals(affCode, true) }
        if (affCode.isNotEmpty() && inviter == null) return Server.fail(1006, "邀请码不存在")
        if (!checkCode(mobile, req.q("verifyCode"))) return Server.fail(1004, "验证码错误或已失效")
        val user = newUser(mobile, password)
        Store.addTime(user, 1, defaults()["mobile_gift_hours2"].asInt)
        inviter?.let { bind(user, it) }
        return Server.ok(null, "注册成功")
    }

    private fun updatePassword(req: Req): Reply {
        val mobile = req.q("username") ?: ""
        val password = req.q("newPwd") ?: ""
        val user = Store.userByMobile(mobile) ?: return Server.fail(1007, "该手机号未注册")
        if (password.length < 6) return Server.fail(1001, "密码至少6位")
        if (!checkCode(mobile, req.q("verifyCode"))) return Server.fail(1004, "验证码错误或已失效")
        user.password = Store.sha256(password)
        Store.tokens.values.removeIf { it == user.id }
        return Server.ok(null, "密码修改成功")
    }

    /**
     * Checks the image code for the key (unless the settings hide the captcha), then sends a new six-digit
     * code to the mobile by SMS.
     */
    private fun verifyCode(req: Req): Reply {
        val mobile = req.q("mobile") ?: ""
        val key = req.q("key") ?: ""
        if (!isMobile(mobile)) return Server.fail(1001, "请输入正确的手机号")
        val expected = Store.captchas[key]
        val hidden = defaults()["is_hide_captcha"]?.asInt == 1
        if (!hidden && (expected == null || !expected.equals(req.q("captcha")?.trim(), true))) {
            return Server.fail(1008, "图形验证码错误")
        }
        Store.captchas.remove(key)
        val code = Store.digits(6)
        Store.verifyCodes[mobile] = code
        val text = "【威瓦加速器】您的验证码是$code，5分钟内有效。"
        Store.sms[mobile] = text
        Server.log("SMS to $mobile: $text")
        return Server.ok(null, "验证码已发送")
    }

    /** A code is good once. */
    private fun checkCode(mobile: String, code: String?): Boolean {
        if (code.isNullOrEmpty() || Store.verifyCodes[mobile] != code) return false
        Store.verifyCodes.remove(mobile)
        return true
    }

    private fun isMobile(mobile: String) = Regex("1\\d{10}").matches(mobile)

    private fun newUser(mobile: String, password: String?): User {
        val id = (Store.users.maxOfOrNull { it.id } ?: 1000) + 1
        val now = Store.now()
        val user = User(
            id, mobile, Store.sha256(password ?: Store.digits(12)), now, now,
            "A$id", 0, false, now
        )
        Store.users.add(user)
        return user
    }

    private fun bindAffFrom(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return expired()
        val code = req.q("affCodeMobile") ?: ""
        val inviter = Store.users.firstOrNull { it.aff_code_mobile.equals(code, true) }
            ?: return Server.fail(1006, "邀请码不存在")
        val settings = Store.settings[req.q("channelId")] ?: defaults()
        val days = settings["aff_bind_in_days"].asLong
        return when {
            user.aff_from != 0 -> Server.fail(1009, "已绑定过邀请码")
            inviter.id == user.id -> Server.fail(1010, "不能绑定自己的邀请码")
            Store.time(user.created).plusDays(days).isBefore(LocalDateTime.now()) ->
                Server.fail(1011, "注册超过${days}天，不能再绑定邀请码")
            else -> {
                bind(user, inviter)
                Server.ok(null, "绑定成功，获得${settings["aff_gift_days"].asInt}天加速时长")
            }
        }
    }

    /** The new user gets the invitation gift now; the inviter gets it through receivedshared. */
    private fun bind(user: User, inviter: User) {
        user.aff_from = inviter.id
        Store.addTime(user, 1, defaults()["aff_gift_days"].asInt * 24)
    }

    private fun report(req: Req): Reply {
        val line = "${req.path} code=${req.q("code")} game_id=${req.q("game_id") ?: ""} " +
            "user_id=${req.q("user_id")} error_msg=${req.q("error_msg") ?: ""}"
        Store.reports.add(line)
        Server.log(line)
        return Server.json(mapOf("code" to 0, "data" to "", "msg" to "ok"))
    }

    /** A PNG of a new four-digit code for the key, drawn as seven-segment digits over noise lines. */
    private fun captcha(req: Req): Reply {
        val key = req.q("key") ?: return Server.fail(1001, "缺少key")
        val code = Store.digits(4)
        Store.captchas[key] = code
        Server.log("captcha $key: $code")
        val image = BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color(0xF2F4F8)
        g.fillRect(0, 0, 100, 40)
        g.color = Color(0xB8C0D0)
        repeat(6) { g.drawLine(it * 17, 0, 100 - it * 11, 40) }
        g.color = Color(0x2A3550)
        code.forEachIndexed { i, c ->
            val x = 10 + i * 22
            val h = 28
            val t = 3
            val w = 14
            for (s in SEGMENTS[c - '0']) {
                when (s) {
                    'a' -> g.fillRect(x, 6, w, t)
                    'g' -> g.fillRect(x, 6 + h / 2 - 1, w, t)
                    'd' -> g.fillRect(x, 6 + h - t, w, t)
                    'f' -> g.fillRect(x, 6, t, h / 2)
                    'b' -> g.fillRect(x + w - t, 6, t, h / 2)
                    'e' -> g.fillRect(x, 6 + h / 2, t, h / 2)
                    'c' -> g.fillRect(x + w - t, 6 + h / 2, t, h / 2)
                }
            }
        }
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return Reply(200, "image/png", out.toByteArray())
    }

    private val SEGMENTS = listOf("abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abcdfg")
}
