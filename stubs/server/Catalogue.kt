/*
 * The stand-in server's (Server.kt) game catalogue: categories, games, news, notices, follows, A/B tests.
 */
package server

import com.google.gson.JsonObject

object Catalogue {
    val routes: Map<String, (Req) -> Reply> = mapOf(
        "api/gameCategory/list" to ::categories,
        "admin/game/list" to ::search,
        "api/game/list" to ::gamesOfCategory,
        "api/game/listByPackages" to ::gamesOfPackages,
        "admin/game/getgamedetail" to ::detail,
        "admin/gamenews/getnewslist" to ::news,
        "admin/gamenews/getallnewslist" to ::allNews,
        "api/notice/list" to ::notices,
        "admin/subscribegame/getlist" to ::follows,
        "admin/subscribegame/subscribe" to ::follow,
        "admin/subscribegame/unsubscribe" to ::unfollow,
        "admin/abtestlog/findabtest" to ::abTest
    )

    private fun games() = Store.list(Store.catalogue, "games")

    fun game(id: String?) = games().firstOrNull { it["id"].asString == id }

    private fun JsonObject.text(name: String): String = get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""

    private fun onAndroid(game: JsonObject) = game.text("android_disable") == "0" && game.text("disable") == "0"

    private fun categories(req: Req) = Server.ok(
        Store.list(Store.catalogue, "categories").filter { req.q("os") in it.text("os").split(",") }
            .map { mapOf("id" to it["id"].asInt, "name" to it.text("name")) }
    )

    /** Games whose fields named in _search equal the query's values, one page of _limit. */
    private fun search(req: Req): Reply {
        val fields = req.q("_search")?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
        val found = games().filter { game -> fields.all { game.text(it) == req.q(it) } }
        return Server.ok(mapOf("data" to page(found, req.q("_page"), req.q("_limit")), "total" to found.size))
    }

    private fun <T> page(items: List<T>, page: String?, limit: String?): List<T> {
        val size = limit?.toIntOrNull()?.takeIf { it > 0 } ?: 10
        val from = ((page?.toIntOrNull() ?: 1).coerceAtLeast(1) - 1) * size
        return items.drop(from).take(size)
    }

    private fun gamesOfCategory(req: Req) = Server.ok(
        games().filter { onAndroid(it) && req.q("category") in it.text("category").split(",") }
    )

    private fun gamesOfPackages(req: Req): Reply {
        val packages = req.list("packages").toSet()
        return Server.ok(games().filter { onAndroid(it) && it.text("app_id") in packages })
    }

    private fun detail(req: Req): Reply {
        val game = game(req.q("game_id"))?.deepCopy() ?: return Server.fail(1101, "游戏不存在")
        val user = Store.user(req.q("token"))
        game.addProperty("issubscribe", user != null && Store.subscriptions.any {
            it.user_id == user.id && it.game_id == game["id"].asInt
        })
        return Server.ok(mapOf("data" to listOf(game)))
    }

    private fun newsOf(os: String?) = Store.list(Store.catalogue, "news")
        .filter { os in it.text("os").split(",") }
        .sortedByDescending { it.text("createtime") }

    /** News of one game, or of every game for game_id 0. */
    private fun news(req: Req): Reply {
        val gameId = req.q("game_id") ?: "0"
        return Server.ok(newsOf(req.q("os")).filter { gameId == "0" || it.text("game_id") == gameId })
    }

    private fun allNews(req: Req): Reply {
        val all = newsOf(req.q("os"))
        return Server.ok(mapOf("data" to page(all, req.q("_page"), req.q("_limit")), "total" to all.size))
    }

    private fun notices(req: Req): Reply {
        val gameIds = req.list("gameId")
        val channelId = req.q("channelId") ?: ""
        val found = Store.list(Store.catalogue, "notices").filter {
            (req.q("type") == null || it.text("type") == req.q("type")) &&
                (req.q("os") == null || it.text("os").split(",").contains(req.q("os"))) &&
                (it.text("channelId").isEmpty() || it.text("channelId") == channelId) &&
                (gameIds.isEmpty() || it.text("gameId") in gameIds)
        }.sortedByDescending { it.text("createTime") }
        return Server.ok(found.map { n ->
            JsonObject().apply {
                for (key in listOf("createTime", "gameId", "img", "title", "url")) n[key]?.let { add(key, it) }
            }
        })
    }

    private fun follows(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        val gameId = req.q("game_id")?.toIntOrNull()
        return Server.ok(mapOf("data" to Store.subscriptions.filter { it.user_id == user.id && it.game_id == gameId }))
    }

    private fun follow(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        val game = game(req.q("game_id")) ?: return Server.fail(1101, "游戏不存在")
        val gameId = game["id"].asInt
        if (Store.subscriptions.any { it.user_id == user.id && it.game_id == gameId }) {
            return Server.fail(1102, "已关注")
        }
        val id = (Store.subscriptions.maxOfOrNull { it.id } ?: 0) + 1
        Store.subscriptions.add(Subscription(id, gameId, user.id, Store.now()))
        return Server.ok(null, "关注成功")
    }

    private fun unfollow(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        val gameId = req.q("game_id")?.toIntOrNull()
        if (!Store.subscriptions.removeIf { it.user_id == user.id && it.game_id == gameId }) {
            return Server.fail(1103, "未关注")
        }
        return Server.ok(null, "已取消关注")
    }

    /** The test group of the user for the named test: groups[user id % number of groups]. */
    private fun abTest(req: Req): Reply {
        val user = Store.user(req.q("token")) ?: return Accounts.expired()
        val test = Store.catalogue["abtests"].asJsonObject[req.q("typename")]?.asJsonObject
        if (test == null || req.q("os") !in test.text("os").split(",")) return Server.ok(mapOf("data" to emptyList<Any>()))
        val groups = test["groups"].asJsonArray
        return Server.ok(mapOf("data" to listOf(mapOf("status" to groups[user.id % groups.size()].asInt))))
    }
}
