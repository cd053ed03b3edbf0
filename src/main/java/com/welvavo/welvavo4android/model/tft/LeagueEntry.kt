/*
 * Describes one ranked league entry and maps its tier string to a Chinese name, two background
 * images, a color resource and a combined label. Every mapping matches tier exactly and falls
 * through to the iron value, so an unknown, lowercase or misspelled tier shows as iron instead of
 * failing. Serializable lets the entry be put into a Bundle or Intent.
 */
package com.welvavo.welvavo4android.model.tft

import com.welvavo.welvavo4android.R
import java.io.Serializable

class LeagueEntry : Serializable {
    lateinit var id: String
    lateinit var queueType: String
    lateinit var leagueId: String
    lateinit var tier: String                // league tier for this entry(CHALLENGER,GRANDMASTER,MASTER,DIAMOND,PLATINUM,GOLD,SILVER,BRONZE,IRON)
    lateinit var rank: String                // league rank for this entry
    var wins: Int = 0                 // : 胜利
    var losses: Int = 0               // : 失败
    var inactive: Boolean = false     // : 是否为非激活状态
    lateinit var summonerId: String
    lateinit var summonerName: String
    var freshBlood: Boolean = false
    var hotStreak: Boolean = false     // : 是否连胜
    var leaguePoints: Int = 0
    var miniSeries: LeagueEntryMiniSeries? = null
    var veteran: Boolean = false      // : 是否为老玩家

    /**
     * "gold" or any unlisted value gives the iron name.
     */
    fun getTierCn(): String {
        return when (tier) {
            "CHALLENGER" -> "王者"
            "GRANDMASTER" -> "宗师"
            "MASTER" -> "大师"
            "DIAMOND" -> "钻石"
            "PLATINUM" -> "铂金"
            "GOLD" -> "黄金"
            "SILVER" -> "白银"
            "BRONZE" -> "青铜"
            else -> "黑铁"
        }
    }

    /**
     * Background image for the tier; tierRes2 returns the second variant, and both use the iron
     * image as the default.
     */
    val tierRes1: Int get() {
        return when (tier) {
            "CHALLENGER" -> R.mipmap.bg_tft_challenger
            "GRANDMASTER" -> R.mipmap.bg_tft_grandmaster
            "MASTER" -> R.mipmap.bg_tft_master
            "DIAMOND" -> R.mipmap.bg_tft_diamond
            "PLATINUM" -> R.mipmap.bg_tft_platinum
            "GOLD" -> R.mipmap.bg_tft_gold
            "SILVER" -> R.mipmap.bg_tft_silver
            "BRONZE" -> R.mipmap.bg_tft_bronze
            else -> R.mipmap.bg_tft_iron
        }
    }

    val tierRes2: Int get() {
        return when (tier) {
            "CHALLENGER" -> R.mipmap.bg_tft_challenger2
            "GRANDMASTER" -> R.mipmap.bg_tft_grandmaster2
            "MASTER" -> R.mipmap.bg_tft_master2
            "DIAMOND" -> R.mipmap.bg_tft_diamond2
            "PLATINUM" -> R.mipmap.bg_tft_platinum2
            "GOLD" -> R.mipmap.bg_tft_gold2
            "SILVER" -> R.mipmap.bg_tft_silver2
            "BRONZE" -> R.mipmap.bg_tft_bronze2
            else -> R.mipmap.bg_tft_iron2
        }
    }

    /**
     * Returns a color resource id, not a resolved color, so callers must resolve it through a
     * Context.
     */
    val tierColorRes: Int get() {
        return when (tier) {
            "CHALLENGER" -> R.color.tier_challenger
            "GRANDMASTER" -> R.color.tier_grandmaster
            "MASTER" -> R.color.tier_master
            "DIAMOND" -> R.color.tier_diamond
            "PLATINUM" -> R.color.tier_platinum
            "GOLD" -> R.color.tier_gold
            "SILVER" -> R.color.tier_silver
            "BRONZE" -> R.color.tier_bronze
            else -> R.color.tier_iron
        }
    }

    /**
     * Joins the Chinese tier name and rank with one space, e.g. tier GOLD and rank II give "黄金
     * II"; throws if rank was never set.
     */
    val tierAndRank: String get() {
        return getTierCn() + ' '+ rank
    }
}
