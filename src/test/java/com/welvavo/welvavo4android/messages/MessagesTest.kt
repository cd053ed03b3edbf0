package com.welvavo.welvavo4android.messages

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.activity.MessageActivity
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.fragment.MyMessageFragment
import com.welvavo.welvavo4android.host.HostTestRunner
import com.welvavo.welvavo4android.web.Steps
import com.welvavo.welvavo4android.web.Steps.profileEntry
import com.welvavo.welvavo4android.web.Steps.startedFrom
import com.welvavo.welvavo4android.web.Steps.waitFor
import kotlinx.android.synthetic.main.activity_message.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

@RunWith(HostTestRunner::class)
class MessagesTest {

    @Before
    fun signIn() {
        // Steps.reset runs before signIn, so every test signs in from the state reset leaves.
        Steps.reset()
        Steps.signIn()
    }

    /**
     * Null while that position has no bound view holder, so tests read a row inside waitFor once
     * it is laid out.
     */
    private fun row(list: RecyclerView, position: Int): View? = list.findViewHolderForAdapterPosition(position)?.itemView

    /**
     * Each fragments entry is a pair whose second item is the tab's fragment; requireView throws
     * while that fragment has no view, for example while it is detached.
     */
    private fun list(activity: MessageActivity, tab: Int) =
        activity.fragments[tab].second.requireView().findViewById<RecyclerView>(R.id.listview)

    /** Opens the message centre and waits until "我的消息" has asked for both the messages and the read marks. */
    private fun openMessages(intent: Intent = Intent(Steps.app, MessageActivity::class.java)): MessageActivity {
        val activity = Robolectric.buildActivity(MessageActivity::class.java, intent).setup().get()
        // takeIf yields null until the count reaches 0, so the wait ends only once both requests
        // have been answered.
        waitFor { (activity.fragments[1].second as MyMessageFragment).pendingRequests.takeIf { it == 0 } }
        return activity
    }

    /**
     * A tab that never got a badge has none, so null compares unequal to true and counts as not
     * shown.
     */
    private fun badgeShown(activity: MessageActivity) = activity.tab_layout.getTabAt(1)!!.badge?.isVisible == true

    @Test
    fun noticeTabListsNoticesThatOpenTheirPage() {
        val activity = openMessages()
        activity.tab_layout.getTabAt(0)!!.select()
        val notice = waitFor { row(list(activity, 0), 0) }
        assertEquals("端午节会员优惠活动开启", notice.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("2024-06-05 10:00:00", notice.findViewById<TextView>(R.id.tv_brief).text)

        val page = startedFrom { notice.findViewById<View>(R.id.relative_root).performClick() }
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals("https://static.app.example/h5/help.html#notice1", page.getStringExtra("url"))
    }

    @Test
    fun myMessagesFromProfileShowTheUnreadBadgeAndOpenTheirLink() {
        // MainActivity is built only to reach the profile's "消息中心" entry; it is destroyed once
        // MessageActivity is open.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val entry = profileEntry(main.get(), "消息中心")
        val activity = openMessages(startedFrom { entry.performClick() })
        main.destroy()

        assertTrue(badgeShown(activity))
        val messages = list(activity, 1)
        assertEquals(3, messages.adapter!!.itemCount)
        val linked = waitFor { row(messages, 0) }
        assertEquals("新版本活动上线，点击查看详情。", linked.findViewById<TextView>(R.id.tv_title).text)
        assertEquals(View.VISIBLE, linked.findViewById<View>(R.id.iv_go_to_detail).visibility)
        // Only the first message carries a link, so only its row shows the go-to-detail arrow.
        assertNotEquals(View.VISIBLE, row(messages, 1)!!.findViewById<View>(R.id.iv_go_to_detail).visibility)

        val page = startedFrom { linked.performClick() }
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals("新版本活动上线，点击查看详情。", page.getStringExtra("title"))
        assertEquals("https://static.app.example/h5/help.html#activity", page.getStringExtra("url"))
    }

    @Test
    fun leavingTheScreenMarksAllTheUsersMessagesRead() {
        // The wait ends once more than one id is stored, and then the whole set is compared.
        openMessages().finish()
        // messages 1-3 are the user's (2 to them, 1 and 3 to everyone); 4 is another user's
        assertEquals(setOf(1, 2, 3), waitFor { server.Store.read[1001]?.takeIf { it.size > 1 } })
    }

    @Test
    fun badgeShowsWhileOneMessageIsUnreadAndGoesOnceAllAreRead() {
        // Marking 1 and 2 as read leaves message 3 unread, so the badge shows; leaving adds 3, so
        // the second opening finds all three read and no badge.
        server.Store.read[1001] = mutableSetOf(1, 2)
        val first = openMessages()
        assertTrue(badgeShown(first))
        first.finish()
        waitFor { server.Store.read[1001]?.takeIf { 3 in it } }

        val again = openMessages()
        assertEquals(3, list(again, 1).adapter!!.itemCount)
        assertTrue(!badgeShown(again))
    }

    @Test
    fun tabsAnsweredWithoutTheirViewLoadAgainWhenItIsBack() {
        val activity = openMessages()
        val fm = activity.supportFragmentManager
        val pages = activity.fragments.map { it.second }
        val messages = pages[1] as MyMessageFragment
        // the views are made again, then dropped before the answers arrive
        for (attach in listOf(false, true, false)) fm.beginTransaction().apply {
            pages.forEach { if (attach) attach(it) else detach(it) }
        }.commitNow()
        // Waits for the answers that arrived while the views were detached.
        waitFor { messages.pendingRequests.takeIf { it == 0 } }
        fm.beginTransaction().apply { pages.forEach { attach(it) } }.commitNow()
        // After reattaching, the tabs ask again; the wait also lasts until the latest dialog is no
        // longer showing.
        waitFor { messages.pendingRequests.takeIf { it == 0 && !ShadowDialog.getLatestDialog().isShowing } }
        assertEquals(3, list(activity, 1).adapter!!.itemCount)
        // The notice tab gets its adapter back once its reload is answered.
        waitFor { list(activity, 0).adapter }
    }
}
