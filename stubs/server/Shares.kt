/*
 * The stand-in server's (Server.kt) share links and the inviter's share reward.
 */
package server

object Shares {
    val routes: Map<String, (Req) -> Reply> = mapOf(
        "admin/share/getshareurl" to ::shareUrl,
        "admin/share/receivedshared" to ::receivedShared
    )

    /** The share page with the user's invitation code. */
    private fun shareUrl(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        return Server.ok(mapOf("url" to "${Accounts.defaults()["aff_url"].asString}?aff=${user.aff_code_mobile}"))
    }

    /** Adds the gift hours of each invited user not rewarded yet, once each; time is the hours added ("0": none). */
    private fun receivedShared(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        val invited = Store.users.filter { it.aff_from == user.id && !it.aff_rewarded }
        val hours = invited.size * Accounts.defaults()["aff_gift_days"].asInt * 24
        invited.forEach { it.aff_rewarded = true }
        if (hours > 0) Store.addTime(user, 1, hours)
        return Server.ok(mapOf("time" to hours.toString()))
    }
}
