/*
 * Checks the TFT features against the test server: binding a game account from the profile menu,
 * the bound player's profile and matches, a match's eight players, one player's board, sharing a
 * board, downloading set assets under the app's obb dir, and the tier badges. The tall `h2000dp`
 * screen lets lists lay out all their rows without scrolling. Assets and a bound account are set
 * up through `assets` and `bind`, which write the same files and preferences the app would.
 * Screens are reached by clicking and rebuilding the intent the click started, captured by
 * `startedFrom`.
 */
package com.welvavo.welvavo4android.tft

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSpinner
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.activity.tft.AccountActivity
import com.welvavo.welvavo4android.activity.tft.MatchActivity
import com.welvavo.welvavo4android.activity.tft.MatchSummonerActivity
import com.welvavo.welvavo4android.activity.tft.SharePreviewActivity
import com.welvavo.welvavo4android.activity.tft.SummonerActivity
import com.welvavo.welvavo4android.common.Constants
import com.welvavo.welvavo4android.fragment.ProfileAdapter
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.model.User
import com.welvavo.welvavo4android.model.tft.LeagueEntry
import com.welvavo.welvavo4android.util.TftUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(HostTestRunner::class)
@Config(qualifiers = "h2000dp")
class TftTest {
    /**
     * Captured once per test instance; JUnit builds a new instance for every test.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        server.Server.reset()
        Constants.sp.edit().clear().commit()
        // a device has shared storage, so the app's obb dir exists
        ShadowEnvironment.addExternalDir("sdcard")
    }

    /**
     * Each of at most 750 passes advances the main looper's clock by 20 ms, so delayed posts also
     * run, then sleeps 20 ms for background threads. It returns the first non-null value and
     * throws after 750 × 20 ms = 15 s of sleeping.
     */
    private fun <T> waitFor(value: () -> T?): T {
        repeat(750) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * Clears the application's record of started screens first, so the intent returned is the
     * first one started by the click.
     */
    private fun startedFrom(click: () -> Unit): Intent {
        shadowOf(app).clearNextStartedActivities()
        click()
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Waits until each of the first `count` adapter positions has a bound view; a single missing
     * row makes the lambda return null and the wait continue.
     */
    private fun rows(list: RecyclerView, count: Int) = waitFor {
        (0 until count).map { list.findViewHolderForAdapterPosition(it)?.itemView ?: return@waitFor null }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Direct children of the group, in order, including hidden ones.
     */
    private fun children(v: View, id: Int) = v.findViewById<ViewGroup>(id).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }

    /** What a returning player has: the set and companion files downloaded and read. */
    private fun assets() {
        // The set data and the companion list are loaded independently, so the wait covers one
        // lookup from each.
        TftUtil.initResource(true)
        TftUtil.initCompanionsConfig(true)
        waitFor { TftUtil.getChampionDetail("TFT3_Gale")?.let { TftUtil.getCompanionIconPath("c-002") } }
    }

    /**
     * Writes the same preference keys the account screen stores on binding, always with platform
     * KR.
     */
    private fun bind(puuid: String) =
        Constants.sp.edit().putString(AccountActivity.TFT_ACCOUNT_PUUID, puuid).putString(AccountActivity.TFT_ACCOUNT_PLATFORM, "KR").commit()

    /** Opens match KR_1002 as a match-list row does, then the board of the player in the given row. */
    private fun openBoard(row: Int): MatchSummonerActivity {
        val toMatch = Intent(app, MatchActivity::class.java).putExtra(MatchActivity.INTENT_MATCH_ID, "KR_1002")
        val match = Robolectric.buildActivity(MatchActivity::class.java, toMatch).setup().get()
        // `row + 1` rows are awaited, so the requested row is bound before it is clicked.
        val player = rows(match.findViewById(R.id.rv_match_summoner), row + 1)[row]
        val toBoard = startedFrom { player.findViewById<View>(R.id.rl_summoner_info).performClick() }
        return Robolectric.buildActivity(MatchSummonerActivity::class.java, toBoard).setup().get()
    }

    @Test
    fun bindAnAccountFromTheProfileMenu() {
        LoginActivity.mobileLogin(app, "13800000001", "abc12345")
        waitFor { User.getLoginToken() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { User.getLoginUser() }
        main.get().switchToTab(2)
        // The profile menu's adapter is set only after the user loads, so the list is awaited
        // until it has one.
        val menu = waitFor { main.get().findViewById<RecyclerView>(R.id.rv_profile_menu)?.takeIf { it.adapter != null } }
        val position = (menu.adapter as ProfileAdapter).profileMenus.indexOfFirst { it.title == "战绩查询" }
        // Scrolling binds the entry, which may lie below the visible rows.
        menu.scrollToPosition(position)
        val entry = waitFor { menu.findViewHolderForAdapterPosition(position)?.itemView }
        val summoner = Robolectric.buildActivity(SummonerActivity::class.java, startedFrom { entry.performClick() }).setup().get()
        // With no account bound, the summoner screen starts the account screen for a result.
        main.destroy()
        val toAccount = shadowOf(summoner).nextStartedActivityForResult
        assertEquals(AccountActivity::class.java.name, toAccount.intent.component!!.className)

        // The block holds `server.Store`'s monitor while the screen is built and tapped; the null
        // adapter asserted inside shows the server list has not reached it at that point.
        val account = synchronized(server.Store) {
            // the server list has not arrived yet: a tap does nothing
            val account = Robolectric.buildActivity(AccountActivity::class.java, toAccount.intent).setup().get()
            assertNull(account.findViewById<AppCompatSpinner>(R.id.sp_server).adapter)
            account.findViewById<View>(R.id.btn_tft_bind).performClick()
            account
        }
        // After the block, the server list arrives and fills the spinner.
        val servers = waitFor { account.findViewById<AppCompatSpinner>(R.id.sp_server).adapter }
        assertEquals(listOf("韩服", "美服", "日服"), (0 until servers.count).map { servers.getItem(it).toString() })
        // The early tap showed no confirmation dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // Cleared so the wait below returns this attempt's toast, not an older one.
        ShadowToast.reset()
        account.findViewById<EditText>(R.id.et_summoner_id).setText("Nobody")
        account.findViewById<View>(R.id.btn_tft_bind).performClick()
        assertEquals("召唤师不存在", waitFor { ShadowToast.getTextOfLatestToast() })

        account.findViewById<EditText>(R.id.et_summoner_id).setText("BlueMoon")
        account.findViewById<View>(R.id.btn_tft_bind).performClick()
        // A known summoner gets a confirmation dialog naming the server and the ID before anything
        // is stored.
        val dialog = waitFor { ShadowAlertDialog.getLatestAlertDialog() }
        assertEquals("服务器:KR\nID:BlueMoon", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button's work runs on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("p-kr-2", Constants.sp.getString(AccountActivity.TFT_ACCOUNT_PUUID, null))
        assertEquals("KR", Constants.sp.getString(AccountActivity.TFT_ACCOUNT_PLATFORM, null))
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(account).resultCode)
        assertTrue(account.isFinishing)

        // Hands the OK result back to the summoner screen, which then shows the bound name.
        shadowOf(summoner).receiveResult(toAccount.intent, Activity.RESULT_OK, null)
        assertEquals("BlueMoon", waitFor { text(summoner.window.decorView, R.id.iv_summoner_name).ifEmpty { null } })
    }

    @Test
    fun profileShowsTheBoundPlayersTierPlacementsAndMatches() {
        assets()
        bind("p-kr-2")
        val summoner = Robolectric.buildActivity(SummonerActivity::class.java).setup().get()
        val screen = summoner.window.decorView
        val matches = rows(summoner.findViewById(R.id.rv_match), 2)
        waitFor { text(screen, R.id.tv_tier_rank).ifEmpty { null } }
        assertEquals("BlueMoon", waitFor { text(screen, R.id.iv_summoner_name).ifEmpty { null } })
        assertEquals("韩服", text(screen, R.id.tv_server_name))
        // The tier and rank come from the bound player's league entry.
        assertEquals("黄金 I", text(screen, R.id.tv_tier_rank))
        // the bound player came 2nd, then 4th: not whoever is listed first
        val recent = children(screen, R.id.gv_units)
        assertEquals(listOf("2", "4"), recent.take(2).map { (it as TextView).text.toString() })
        // Only two matches exist, so the third placement slot is hidden.
        assertEquals(View.INVISIBLE, recent[2].visibility)
        assertEquals(listOf("#2 排位赛", "#4 匹配赛"), matches.map { text(it, R.id.tv_tier) + " " + text(it, R.id.tv_game_type) })
        // Unused unit slots are kept but made invisible.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE), children(matches[0], R.id.gv_units).take(3).map { it.visibility })
        // Glide keeps its request target on the view under this tag id; its text is checked for
        // the companion sprite path.
        val avatar = summoner.findViewById<View>(R.id.iv_summoner_head).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        assertTrue(avatar.toString(), avatar.toString().contains("/loadouts/companions/sprite_red.png?"))

        val toMatch = startedFrom { matches[1].findViewById<View>(R.id.rl_summoner_info).performClick() }
        assertEquals(MatchActivity::class.java.name, toMatch.component!!.className)
        // The second row is the older match, KR_1001.
        assertEquals("KR_1001", toMatch.getStringExtra(MatchActivity.INTENT_MATCH_ID))
    }

    @Test
    fun matchListsAllEightPlayersWithTheirTiersAndOpensABoard() {
        assets()
        val toMatch = Intent(app, MatchActivity::class.java).putExtra(MatchActivity.INTENT_MATCH_ID, "KR_1002")
        val match = Robolectric.buildActivity(MatchActivity::class.java, toMatch).setup().get()
        val players = rows(match.findViewById(R.id.rv_match_summoner), 8)
        // Match KR_1002 is a ranked game.
        assertEquals("排位赛", text(match.window.decorView, R.id.tv_queue_type))
        assertEquals((1..8).map { "#$it" }, players.map { text(it, R.id.tv_tier) })
        assertEquals("Nova Rider 钻石 II", text(players[0], R.id.tv_summoner_name) + " " + text(players[0], R.id.tv_summoner_tier))
        assertEquals("Star Fall 王者 I", text(players[4], R.id.tv_summoner_name) + " " + text(players[4], R.id.tv_summoner_tier))
        // no league entry for these two
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE), listOf(3, 7).map { players[it].findViewById<View>(R.id.tv_summoner_tier).visibility })

        val toBoard = startedFrom { players[0].findViewById<View>(R.id.rl_summoner_info).performClick() }
        val board = Robolectric.buildActivity(MatchSummonerActivity::class.java, toBoard).setup().get().window.decorView
        // The board repeats the placement, name and tier shown in the match row.
        assertEquals("#1 Nova Rider 钻石 II", listOf(R.id.tv_tier, R.id.tv_summoner_name, R.id.tv_summoner_tier).joinToString(" ") { text(board, it) })
        // Mystic (2 of 3 tiers) before Vanguard (1 of 3); 3 units, 2 of them with items
        val traits = children(board, R.id.ll_traits)
        assertEquals(listOf("3", "2"), traits.take(2).map { ((it as ViewGroup).getChildAt(1) as TextView).text.toString() })
        // Only two traits are active, so the third slot is hidden.
        assertEquals(View.INVISIBLE, traits[2].visibility)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE), children(board, R.id.gv_units).take(4).map { it.visibility })
        // The third unit has no items, so its item row is gone rather than invisible.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), children(board, R.id.gv_units_and_items).take(3).map { it.visibility })
        assertEquals("8", text(board, R.id.tv_level))
        // 3×3 + 4×3 + 2×1
        assertEquals("23", text(board, R.id.tv_units_total_price))
    }

    @Test
    fun aMatchSentWithoutItsInfoOpensWithoutTimeOrPlayers() {
        // the only match on NA1, so the server has no other to sort it against; the server's Gson
        // classes are not the sandbox's, hence reflection
        synchronized(server.Store) {
            // Despite its name, `gson` holds the class loader that loaded `server.Store`; Gson
            // classes loaded through it are the server's own.
            val gson = server.Store::class.java.classLoader!!
            val parser = gson.loadClass("com.google.gson.JsonParser")
            // The parsed match carries only an id and metadata, with no info block.
            val match = parser.getMethod("parse", String::class.java).invoke(parser.newInstance(), """{"id": "NA1_9001", "metadata": {"match_id": "NA1_9001", "participants": ["p-na-1"]}}""")
            // `getTft` is the JVM getter of the store's `tft` property.
            val tft = server.Store::class.java.getMethod("getTft").invoke(server.Store)
            val matches = tft.javaClass.getMethod("getAsJsonArray", String::class.java).invoke(tft, "matches")
            // `add` is looked up with the server's own `JsonElement` class, since the parameter
            // type must come from the same loader.
            matches.javaClass.getMethod("add", gson.loadClass("com.google.gson.JsonElement")).invoke(matches, match)
        }
        val toMatch = Intent(app, MatchActivity::class.java).putExtra(MatchActivity.INTENT_MATCH_ID, "NA1_9001")
        val match = Robolectric.buildActivity(MatchActivity::class.java, toMatch).setup().get()
        // Without info, the queue type falls back to the non-ranked label and the time stays
        // empty.
        assertEquals("匹配赛", waitFor { text(match.window.decorView, R.id.tv_queue_type).ifEmpty { null } })
        assertEquals("", text(match.window.decorView, R.id.tv_time))
        // No player list is built for a match without info.
        assertNull(match.findViewById<RecyclerView>(R.id.rv_match_summoner).adapter)

        // the player's match list shows it as a row without a time
        Constants.sp.edit().putString(AccountActivity.TFT_ACCOUNT_PUUID, "p-na-1").putString(AccountActivity.TFT_ACCOUNT_PLATFORM, "NA1").commit()
        val summoner = Robolectric.buildActivity(SummonerActivity::class.java).setup().get()
        // One row is awaited, since this match is the player's only one.
        val row = rows(summoner.findViewById(R.id.rv_match), 1)[0]
        assertEquals(listOf("匹配赛", ""), listOf(text(row, R.id.tv_game_type), text(row, R.id.tv_time)))
    }

    @Test
    fun shareRendersTheBoardAndHandsItToWeChat() {
        assets()
        bind("p-kr-2")
        // Row 1 of match KR_1002 is the bound player, whose placement is 2.
        val board = openBoard(1)
        val toShare = startedFrom { board.findViewById<View>(R.id.btn_share).performClick() }
        val share = Robolectric.buildActivity(SharePreviewActivity::class.java, toShare).setup().get()
        val screen = share.window.decorView
        // The share screen repeats the board's placement, server, name and total unit cost.
        assertEquals("2 韩服 BlueMoon 15", listOf(R.id.tv_tier, R.id.tv_summoner_server, R.id.tv_summoner_name, R.id.tv_units_total_price).joinToString(" ") { text(screen, it) })
        assertEquals(2, share.findViewById<RecyclerView>(R.id.rv_units).adapter!!.itemCount)

        // Cleared so only log lines from this click are searched.
        ShadowLog.clear()
        share.findViewById<View>(R.id.tv_title_right).performClick()
        // no WeChat app here: the SDK refuses the request
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq failed") })
    }

    @Test
    fun assetsAreDownloadedAndUnzippedUnderTheObbDir() {
        // Removes the whole `tft` folder above the set folder, so nothing is downloaded yet.
        TftUtil.tftSetDir.parentFile!!.deleteRecursively()
        // the companion list may arrive before the set has made the tft folder
        TftUtil.initCompanionsConfig(true)
        val icon = waitFor { TftUtil.getCompanionIconPath("c-002") }
        // The companion icon is a remote address built from the companion list.
        assertEquals("http://assets-cdn.example/pbe/plugins/rcp-be-lol-game-data/global/default/assets/loadouts/companions/sprite_red.png", icon)
        assertTrue(TftUtil.tftCompanionsConfigFile.path.endsWith("/Android/obb/com.welvavo.welvavo4android/tft/companions.json"))

        // Called with `true` while the set files are missing, it returns false; the download
        // finishes later.
        assertEquals(false, TftUtil.initResource(true))
        // `waitFor` needs a non-null value, so `takeIf` turns false into null until both files
        // exist.
        waitFor { (File(TftUtil.tftSetDir, "items/12.png").isFile && File(TftUtil.tftSetCustomDir, "traits/mystic.png").isFile).takeIf { it } }
        val local = listOf(TftUtil.getChampionHead("TFT3_Nova"), TftUtil.getItemImg(1), TftUtil.getItemImg(12), TftUtil.getTraitIcon("Set3_Mystic"))
        // Item ids are padded to two digits: item 1 maps to `items/01.png`, item 12 to
        // `items/12.png`.
        assertEquals(listOf("set/champions/nova.png", "set/items/01.png", "set/items/12.png", "set-custom/traits/mystic.png"),
            local.map { it.substringAfter("/tft/") })
        assertTrue(local.all { File(it).isFile })
        // With the files now present, the no-argument call returns true.
        assertTrue(TftUtil.initResource())
        assertEquals(4, TftUtil.getChampionDetail("TFT3_Gale")!!.cost)
        // A champion without a local head image gets a remote splash address instead of a file
        // path.
        assertEquals("http://assets-cdn.example/pbe/game/assets/ux/tft/championsplashes/tft3_zed_mobile.tft_set3.png", TftUtil.getChampionHead("TFT3_Zed"))
    }

    @Test
    fun tierGivesTheBadgesColourAndName() {
        // Builds a league entry holding only a tier and a rank.
        fun entry(tier: String, rank: String) = LeagueEntry().apply { this.tier = tier; this.rank = rank }
        with(entry("GOLD", "II")) {
            assertEquals(listOf(R.mipmap.bg_tft_gold, R.mipmap.bg_tft_gold2, R.color.tier_gold), listOf(tierRes1, tierRes2, tierColorRes))
            assertEquals("黄金 II", tierAndRank)
        }
        with(entry("CHALLENGER", "I")) {
            assertEquals(listOf(R.mipmap.bg_tft_challenger, R.mipmap.bg_tft_challenger2, R.color.tier_challenger), listOf(tierRes1, tierRes2, tierColorRes))
            assertEquals("王者 I", tierAndRank)
        }
        // An unranked tier takes the iron badges, colour and name.
        with(entry("UNRANKED", "IV")) {
            assertEquals(listOf(R.mipmap.bg_tft_iron, R.mipmap.bg_tft_iron2, R.color.tier_iron), listOf(tierRes1, tierRes2, tierColorRes))
            assertEquals("黑铁 IV", tierAndRank)
        }
    }
}
