/*
 * The stand-in server's (Server.kt) match-history service (tft/...): platforms, summoners, leagues and
 * matches from data/tft.json. Paths carry the arguments: tft/<what>/<platform>/<id>.
 */
package server

import com.google.gson.JsonObject

object Tft {
    private fun all(name: String) = Store.list(Store.tft, name)

    private fun summoner(platform: String, match: (JsonObject) -> Boolean): Reply {
        val found = all("summoners").firstOrNull { it["platForm"].asString == platform && match(it) }
        return if (found != null) Server.ok(found) else Server.fail(1501, "召唤师不存在")
    }

    fun handle(req: Req): Reply {
        val args = req.path.removePrefix("tft/").split("/")
        val platform = args.getOrNull(args.size - 2) ?: ""
        val id = args.last()
        return when (args.dropLast(2).joinToString("/")) {
            "" -> if (id == "allSupportPlatForm") Server.ok(Store.tft["platforms"]) else notFound(req)
            "summoner/findByName" -> summoner(platform) { it["name"].asString.equals(id, true) }
            "summoner/findByPuuid" -> summoner(platform) { it["puuid"].asString == id }
            "league" -> {
                val puuids = id.split(",")
                Server.ok(all("leagues").filter { it["id"].asString in puuids })
            }
            "match/matches" -> {
                val size = req.q("size")?.toIntOrNull()?.takeIf { it > 0 } ?: 10
                val page = (req.q("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
                Server.ok(matches(platform).filter { m ->
                    m["metadata"].asJsonObject["participants"].asJsonArray.any { it.asString == id }
                }.drop((page - 1) * size).take(size))
            }
            "match/matchDetail" -> matches(platform).firstOrNull { it["id"].asString == id }
                ?.let { Server.ok(it) } ?: Server.fail(1502, "对局不存在")
            else -> notFound(req)
        }
    }

    /** The platform's matches (ids are <PLATFORM>_<n>), newest first. */
    private fun matches(platform: String) = all("matches")
        .filter { it["id"].asString.startsWith(platform + "_") }
        .sortedByDescending { it["info"].asJsonObject["game_datetime"].asLong }

    private fun notFound(req: Req) = Reply(404, "text/plain", "not found: ${req.path}".toByteArray())
}
