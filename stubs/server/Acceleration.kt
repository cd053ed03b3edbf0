/*
 * The stand-in server's (Server.kt) acceleration service: bypass settings per region, line nodes per
 * game region, the tunnel's init info, the latency probe list and uploads.
 */
package server

import com.google.gson.JsonObject
import java.time.LocalDateTime

object Acceleration {
    val routes: Map<String, (Req) -> Reply> = mapOf(
        "api/node/getBypassSS" to ::bypass,
        "api/node/findLineNodeByGameRegion" to ::nodesOfRegion,
        "api/node/findLineNode" to ::nodesOfLine,
        "api/tun2socks/get_init_info" to ::initInfo,
        "api/tun2socks/get_laten_list" to ::latenList,
        "api/report/latency" to ::latency
    )

    private fun nodes() = Store.list(Store.nodes, "nodes")

    private val NODE_FIELDS = listOf("id", "name", "serverAddress", "server_port", "load", "ping", "maxClient", "turn")

    private fun view(node: JsonObject) = NODE_FIELDS.associateWith { node[it].asString }

    private fun bypass(req: Req): Reply {
        Store.user(req.q("token")) ?: return Accounts.expired()
        val region = Store.nodes["regions"].asJsonObject[req.q("region")] ?: return Server.fail(1401, "不支持的区服")
        return Server.ok(region)
    }

    /** The region's nodes for the game, least loaded first, for a member or while the game is free. */
    private fun nodesOfRegion(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        val game = Catalogue.game(req.q("gameId")) ?: return Server.fail(1101, "游戏不存在")
        val region = req.q("region") ?: ""
        if (region !in game["server_regions"].asString.split(",")) return Server.fail(1401, "不支持的区服")
        Store.credit(user)
        val now = LocalDateTime.now()
        val member = maxOf(Store.time(user.expiration_time), Store.time(user.expiration_time_4_mobile)).isAfter(now)
        val free = game["free_until"]?.takeIf { !it.isJsonNull }?.let { Store.time(it.asString).isAfter(now) } ?: false
        if (!member && !free) return Server.fail(1402, "加速时长已到期，请充值后继续使用")
        var found = nodes().filter {
            it["region"].asString == region &&
                (it["games"].asString.isEmpty() || game["id"].asString in it["games"].asString.split(","))
        }
        if (req.q("auto") == "true") found = found.sortedBy { it["load"].asInt }
        return Server.ok(found.map(::view))
    }

    private fun nodesOfLine(req: Req): Reply {
        Store.user(req.q("token")) ?: return Accounts.expired()
        return Server.ok(nodes().filter { it["line"].asString == req.q("lineId") }.map(::view))
    }

    /** The tunnel's settings for the chosen node, checked against the user and the node list. */
    private fun initInfo(req: Req): Reply {
        val user = Store.user(req.headers["jwt-token"]) ?: return Accounts.expired()
        if (req.q("user_id") != user.id.toString()) return Server.fail(1403, "用户不匹配")
        val game = Catalogue.game(req.q("game_id")) ?: return Server.fail(1101, "游戏不存在")
        val node = nodes().firstOrNull { it["id"].asString == req.q("shadowsocksws_id") }
        if (node == null || "${node["serverAddress"].asString}:${node["server_port"].asString}" != req.q("shadowsocksws")) {
            return Server.fail(1404, "节点不存在")
        }
        return Server.ok(
            linkedMapOf(
                "session" to Store.newToken(user),
                "user_id" to user.id,
                "game_id" to game["id"].asInt,
                "app_id" to game["app_id"].asString,
                "server_region" to req.q("server_region"),
                "rule_url" to (req.q("rule_url") ?: game["rule_url"].asString),
                "roit_sgp" to req.q("roit_sgp"),
                "shadowsocks" to req.q("shadowsocks"),
                "proxy" to req.q("shadowsocksws"),
                "node_id" to node["id"].asString,
                "node_name" to node["name"].asString
            )
        )
    }

    /** Every node host with the ports to probe. */
    private fun latenList(req: Req) = Server.ok(
        nodes().groupBy { it["serverAddress"].asString }.map { (server, list) ->
            mapOf("server" to server, "c" to 3, "p" to list.map { it["server_port"].asInt }.distinct())
        }
    )

    private fun latency(req: Req): Reply {
        val results = Store.parse(req.body)
        if (!results.isJsonArray) return Server.json(mapOf("code" to 1, "data" to "", "msg" to "需要JSON数组"))
        Store.latencies.addAll(results.asJsonArray)
        Server.log("latency: ${req.body}")
        return Server.json(mapOf("code" to 0, "data" to "", "msg" to "ok"))
    }
}
