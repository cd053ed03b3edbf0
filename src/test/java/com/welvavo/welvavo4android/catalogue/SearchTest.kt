/*
 * Drives SearchActivity on the host runner by typing queries into the search field, triggering the
 * search, then reading back the result rows, the visible panels and the history adapter. Each test
 * starts from a freshly reset Catalogue, builds the activity, and waits for its first dialog to
 * close before touching anything. Searches are triggered by the search button, the Enter key or a
 * history tag. The tests check the history order (newest first, with a repeat moved to the front),
 * its cap of 20 across a new activity, deletion of tags, and how the row button reacts to install
 * state.
 */
package com.welvavo.welvavo4android.catalogue

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.SearchActivity
import com.welvavo.welvavo4android.catalogue.Catalogue.idleUntil
import com.welvavo.welvavo4android.catalogue.Catalogue.latestDialog
import com.welvavo.welvavo4android.catalogue.Catalogue.row
import com.welvavo.welvavo4android.host.HostTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(HostTestRunner::class)
class SearchTest {
    /**
     * Rebuilt in every setUp; the getters below read through it, so they always see the current
     * activity.
     */
    private lateinit var screen: ActivityController<SearchActivity>
    private val search get() = screen.get()
    private val results get() = search.findViewById<RecyclerView>(R.id.recycler_relevant_search)
    private val tags get() = search.findViewById<RecyclerView>(R.id.recycler_navi_tag)

    @Before
    fun setUp() {
        Catalogue.reset()
        screen = Robolectric.buildActivity(SearchActivity::class.java).setup()
        // The !! makes setup fail if no dialog was shown at all; otherwise it waits until the
        // latest one is dismissed.
        idleUntil("game list") { !latestDialog()!!.isShowing }
    }

    private fun type(text: String) = search.findViewById<EditText>(R.id.et_search).setText(text)

    /**
     * Gives one name per adapter item, in adapter order, so an assertion checks both the matches
     * and their order.
     */
    private fun names() = (0 until results.adapter!!.itemCount).map { results.row(it).findViewById<TextView>(R.id.tv_name).text.toString() }

    private fun shown(id: Int) = search.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun searchMatchesNamesIgnoringCaseByButtonEnterOrHistoryTag() {
        type("kart")
        search.findViewById<View>(R.id.tv_search).performClick()
        // Lower-case "kart" finds "PixelKart", so matching ignores case.
        assertEquals(listOf("PixelKart 卡丁车"), names())
        assertTrue(shown(R.id.linear_search_result))

        type("赛车")
        // An Enter key-down sent to the field runs the same search as the button.
        search.findViewById<View>(R.id.et_search).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf("极速赛车"), names())
        // not installed here: the row's button says so
        results.row(0).findViewById<View>(R.id.btn_speeder).performClick()
        assertEquals("本机没有安装此游戏", ShadowToast.getTextOfLatestToast())

        type("没有这个游戏")
        search.findViewById<View>(R.id.tv_search).performClick()
        // A query with no match shows only the no-data view and hides both the result and history
        // panels.
        assertTrue(shown(R.id.line_no_data) && !shown(R.id.linear_search_result) && !shown(R.id.linear_search_history))

        type("")
        assertTrue(shown(R.id.linear_search_history))
        // Clearing the field brings back history, newest query first, with the failed query kept
        // too.
        assertEquals(listOf("没有这个游戏", "赛车", "kart"), search.historyAdapter!!.datas)
        // Row 2 is "kart"; tapping it searches again and moves it to the front, as the next two
        // assertions show.
        tags.row(2).findViewById<View>(R.id.tv_title).performClick()
        assertEquals(listOf("PixelKart 卡丁车"), names())
        assertEquals(listOf("kart", "没有这个游戏", "赛车"), search.historyAdapter!!.datas)
    }

    @Test
    fun historyKeepsTheLatest20WithoutRepeatsAndSurvivesTheScreen() {
        // Runs 22 searches, game1 to game21 and then game5 again: the cap drops game1, and the
        // repeat moves game5 to the front instead of adding a second copy.
        for (word in (1..21).map { "game$it" } + "game5") {
            type(word)
            search.findViewById<View>(R.id.tv_search).performClick()
        }
        // The first activity is fully destroyed before a new one is built, so the history read
        // next must have been stored outside the activity.
        screen.pause().stop().destroy()

        val history = Robolectric.buildActivity(SearchActivity::class.java).setup().get().historyAdapter!!.datas!!
        assertEquals(20, history.size)
        assertEquals("game5", history[0])
        assertEquals(listOf("game21", "game20"), history.subList(1, 3))
        assertFalse("game1" in history)
        assertEquals(1, history.count { it == "game5" })
    }

    @Test
    fun historyTagsAreDeletedOneByOneOrAllAfterConfirming() {
        for (word in listOf("星海", "幻境", "赛车")) {
            type(word)
            search.findViewById<View>(R.id.tv_search).performClick()
        }
        // History is [赛车, 幻境, 星海], so row 1 is 幻境; the screen's own delete icon is pressed before
        // that row's delete icon removes it.
        search.findViewById<View>(R.id.iv_delete).performClick()
        tags.row(1).findViewById<View>(R.id.iv_delete).performClick()
        assertEquals(listOf("赛车", "星海"), search.historyAdapter!!.datas)

        search.findViewById<View>(R.id.tv_all_delete).performClick()
        val confirm = latestDialog() as android.app.AlertDialog
        // The negative button cancels, so both remaining tags must survive.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { !confirm.isShowing }
        assertEquals(2, search.historyAdapter!!.datas!!.size)
        search.findViewById<View>(R.id.tv_all_delete).performClick()
        (latestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Clearing is awaited instead of checked at once, in case the list empties after the click
        // returns.
        idleUntil("all deleted") { tags.adapter!!.itemCount == 0 }
    }

    @Test
    fun aGameInstalledWhileListedTurnsItsRowToAccelerate() {
        type("车")
        search.findViewById<View>(R.id.tv_search).performClick()
        // "车" matches both games, listed in this order.
        assertEquals(listOf("极速赛车", "PixelKart 卡丁车"), names())
        // Installs the racer package at version 12 with a broadcast; the list keeps its order and
        // only the row's button behaviour changes.
        Catalogue.install("com.example.racer", 12, broadcast = true)
        idleUntil { true }
        assertEquals(listOf("极速赛车", "PixelKart 卡丁车"), names())
        // two regions and none chosen: the button asks for one
        results.row(0).findViewById<View>(R.id.btn_speeder).performClick()
        // The picker dialog opened by the button is identified by its title.
        assertEquals("选择区服", (latestDialog() as org.jaaksi.pickerview.dialog.DefaultPickerDialog).titleView.text)
    }
}
