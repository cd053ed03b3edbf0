/*
 * The stand-in server's (Server.kt) messages to users, with each user's read marks.
 */
package server

import com.google.gson.JsonObject

object Messages {
    val routes: Map<String, (Req) -> Reply> = mapOf(
        "api/message/list" to ::list,
        "api/message/getRead" to ::getRead,
        "api/message/getUnReadCount" to ::unreadCount,
        "api/message/readAllMessage" to ::readAll,
        "api/message/readMessage" to ::read
    )

    /** Messages to everyone (to_user 0) and to the user, newest first. */
    private fun of(user: User): List<JsonObject> = Store.messages
        .filter { it["to_user"].asInt == 0 || it["to_user"].asInt == user.id }
        .sortedByDescending { it["create_time"].asString }

    private fun readBy(user: User) = Store.read.getOrPut(user.id) { mutableSetOf() }

    private fun list(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        return Server.ok(of(user))
    }

    private fun getRead(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        return Server.ok(mapOf("messageIds" to readBy(user).sorted().joinToString(",")))
    }

    private fun unreadCount(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        return Server.ok(of(user).count { it["id"].asInt !in readBy(user) })
    }

    private fun readAll(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        readBy(user).addAll(of(user).map { it["id"].asInt })
        return Server.ok(null)
    }

    private fun read(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        val message = of(user).firstOrNull { it["id"].asString == req.q("messageId") }
            ?: return Server.fail(1301, "消息不存在")
        readBy(user).add(message["id"].asInt)
        return Server.ok(null)
    }
}
