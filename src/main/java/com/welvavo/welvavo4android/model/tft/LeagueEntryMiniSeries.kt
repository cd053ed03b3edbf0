/*
 * Serializable holder for a mini-series record of wins, losses, target and progress.
 */
package com.welvavo.welvavo4android.model.tft

import java.io.Serializable

class LeagueEntryMiniSeries : Serializable {
    var losses = 0
    var progress: String = ""
    var target = 0
    var wins = 0
}
