/*
 * Exercises the library tab and the screens it opens: its banner, category and news lists,
 * pull-to-refresh, answers arriving after a detach or a closed main screen, the discover tabs and
 * the paged all-news list. Pull-to-refresh and load-more are fired by reading the private listener
 * fields of SwipeRefreshLayout and SmartRefreshLayout with Catalogue.field and calling them,
 * instead of a drag. Progress is judged by adapter counts, the fragment's pendingRequests and the
 * loading dialog once idleUntil has run the main looper. Server rows are dropped, and paths made
 * to fail, before the screen asks for them.
 */
package com.welvavo.welvavo4android.catalogue

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.DiscoverActivity
import com.welvavo.welvavo4android.activity.DownloadActivity
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.activity.NewsDynamicAllActivity
import com.welvavo.welvavo4android.activity.SearchActivity
import com.google.android.material.tabs.TabLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.welvavo.welvavo4android.catalogue.Catalogue.field
import com.welvavo.welvavo4android.catalogue.Catalogue.idleUntil
import com.welvavo.welvavo4android.catalogue.Catalogue.libraryTab
import com.welvavo.welvavo4android.catalogue.Catalogue.row
import com.welvavo.welvavo4android.catalogue.Catalogue.texts
import com.welvavo.welvavo4android.catalogue.Catalogue.latestDialog
import com.welvavo.welvavo4android.catalogue.Catalogue.started
import com.welvavo.welvavo4android.fragment.DiscoverFragment
import com.welvavo.welvavo4android.fragment.GameLibraryFragment
import com.welvavo.welvavo4android.fragment.GameListFragment
import com.welvavo.welvavo4android.host.HostTestRunner
import com.youth.banner.Banner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(HostTestRunner::class)
class LibraryTest {
    private var main: ActivityController<MainActivity>? = null

    @Before
    fun setUp() = Catalogue.reset()

    @After
    fun tearDown() {
        main?.pause()?.stop()?.destroy()
    }

    /**
     * Builds a new main screen on each call and overwrites main, so after a second call tearDown
     * closes only the newest one.
     */
    private fun libraryTab(): GameLibraryFragment {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        return main!!.get().libraryTab()
    }

    /**
     * loadingDialog is private to GameLibraryFragment, so it is read by reflection.
     */
    private fun GameLibraryFragment.loadingDialog() = field<Dialog>(GameLibraryFragment::class.java, "loadingDialog")

    @Test
    fun libraryTabShowsBannerCategoriesAndNewsAndRefreshes() {
        val view = libraryTab().requireView()
        val news = view.findViewById<RecyclerView>(R.id.recycler_recent_news)
        idleUntil("news") { news.adapter!!.itemCount == 12 }
        assertEquals(2, view.findViewById<Banner<*, *>>(R.id.banner).realCount)
        assertEquals(3, view.findViewById<RecyclerView>(R.id.recycler_categories).adapter!!.itemCount)
        assertFalse(latestDialog()!!.isShowing)

        Catalogue.dropServerRows("news", 1)
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // The spinner is turned on by hand, as a drag would do, so finding it off later shows the
        // fragment ended the refresh.
        refresh.isRefreshing = true
        // mListener is SwipeRefreshLayout's private listener. Calling onRefresh runs what a pull
        // would.
        refresh.field<SwipeRefreshLayout.OnRefreshListener>(SwipeRefreshLayout::class.java, "mListener").onRefresh()
        idleUntil("refresh") { news.adapter!!.itemCount == 11 && !refresh.isRefreshing }

        for ((id, screen) in listOf(
            R.id.relative_search to SearchActivity::class.java,
            R.id.tv_game_library to DiscoverActivity::class.java,
            R.id.tv_boutique_examine to NewsDynamicAllActivity::class.java,
            R.id.rl_download to DownloadActivity::class.java
        )) {
            // the news header's link (category rows have their own)
            view.findViewById<View>(R.id.relative_news).findViewById<View>(id)?.performClick() ?: view.findViewById<View>(id).performClick()
            val intent = started()!!
            assertEquals(screen.name, intent.component!!.className)
            // Only the discover link is checked for a title extra, which from this link is -1.
            if (screen == DiscoverActivity::class.java) assertEquals("-1", intent.getStringExtra("title"))
        }
    }

    @Test
    fun anEmptyNewsListClosesTheLoadingDialog() {
        Catalogue.dropServerRows("news")
        val view = libraryTab().requireView()
        idleUntil("categories") { view.findViewById<RecyclerView>(R.id.recycler_categories).adapter!!.itemCount == 3 }
        // Waited for rather than checked at once, since the dialog closes only after its answers
        // are handled.
        idleUntil("dialog closed") { !latestDialog()!!.isShowing }
        assertEquals(View.GONE, view.findViewById<View>(R.id.relative_news).visibility)
    }

    @Test
    fun aFailedNewsAnswerEndsTheLoading() {
        // Set before the tab exists, so even the first news request fails.
        server.Server.failing["admin/gamenews/getnewslist"] = 500
        val library = libraryTab()
        idleUntil("news answer") { library.pendingRequests == 0 }
        assertFalse(library.loadingDialog().isShowing)
        val refresh = library.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        refresh.isRefreshing = true
        refresh.field<SwipeRefreshLayout.OnRefreshListener>(SwipeRefreshLayout::class.java, "mListener").onRefresh()
        idleUntil("news answer") { library.pendingRequests == 0 }
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun answersThatArriveWithTheViewGoneShowWhenItComesBack() {
        val library = libraryTab()
        val fragments = main!!.get().supportFragmentManager
        fragments.beginTransaction().detach(library).commitNow()
        idleUntil("answers") { library.pendingRequests == 0 }
        fragments.beginTransaction().attach(library).commitNow()
        assertEquals(12, library.requireView().findViewById<RecyclerView>(R.id.recycler_recent_news).adapter!!.itemCount)
        // Lets any requests from the reattach finish before the test ends.
        idleUntil("refresh") { library.pendingRequests == 0 }
    }

    @Test
    fun anAnswerAfterTheMainScreenClosedLeavesTheNextOneLoadingNothing() {
        // the server answers once the screen is gone
        val library = synchronized(server.Store) { libraryTab().also { main!!.pause().stop().destroy() } }
        idleUntil("answer") { library.pendingRequests == 0 }
        // the next main screen shows the same tab
        assertSame(library, libraryTab())
        idleUntil("loaded") { library.pendingRequests == 0 && !library.loadingDialog().isShowing }
    }

    @Test
    fun categoriesShowOneTabEachWithTheGamesOfTheChosenOne() {
        val rows = libraryTab().requireView().findViewById<RecyclerView>(R.id.recycler_categories)
        idleUntil("categories") { rows.adapter!!.itemCount == 3 }
        // 竞技, the third tab: the first page loses its view before its answers arrive
        rows.row(2).findViewById<View>(R.id.tv_boutique_examine).performClick()
        // The intent from the tap builds the activity, so its extras choose the tab.
        val discover = Robolectric.buildActivity(DiscoverActivity::class.java, started()).setup()
        val tabs = discover.get().findViewById<TabLayout>(R.id.tab_layout)
        idleUntil("tabs") { tabs.tabCount == 3 }
        assertEquals(2, tabs.selectedTabPosition)
        assertEquals("竞技", tabs.getTabAt(2)!!.customView!!.findViewById<TextView>(R.id.tv_tab_name).text)
        // Pages are found by their categoryKey argument, not by pager position.
        fun page(key: String) = discover.get().supportFragmentManager.fragments
            .first { it is GameListFragment && it.requireArguments().getString("categoryKey") == key }
        val list = page("3").requireView().findViewById<RecyclerView>(R.id.listview)
        idleUntil("games") { list.adapter!!.itemCount == 2 }
        assertEquals("极速赛车", list.row(0).findViewById<TextView>(R.id.tv_name).text)
        assertEquals("幻境传说", list.row(1).findViewById<TextView>(R.id.tv_name).text)
        idleUntil("all asked") { Catalogue.requests("api/game/list") == 3 }
        // the page beside it, 星海远征: its links (notice type 7) as menus, its notice (type 8) in the notice bar
        val beside = page("2").requireView().findViewById<RecyclerView>(R.id.listview)
        idleUntil("notices") { "星海攻略站" in beside.row(0).texts() && "星海远征限时免费加速" in beside.row(0).texts() }
        // the first page is detached, its view gone
        assertNull(discover.get().supportFragmentManager.findFragmentByTag("android:switcher:${R.id.main_vp}:0")!!.view)
        list.row(1).findViewById<View>(R.id.rl_cover).performClick()
        assertEquals("103", started()!!.getStringExtra("game_id"))
        discover.pause().stop().destroy()
    }

    @Test
    fun allNewsPagesByTenToTheEndAndOpensARow() {
        val news = Robolectric.buildActivity(NewsDynamicAllActivity::class.java).setup().get()
        val list = news.findViewById<RecyclerView>(R.id.recycler_view)
        val layout = news.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Reads SmartRefreshLayout's private fields by name.
        fun <T> field(name: String) = layout.field<T>(SmartRefreshLayout::class.java, name)
        idleUntil("page 1") { list.adapter!!.itemCount == 10 }
        field<OnLoadMoreListener>("mLoadMoreListener").onLoadMore(layout)
        idleUntil("page 2") { list.adapter!!.itemCount == 12 }
        // Two rows are fewer than ten, yet the flag stays off until a load returns nothing.
        assertFalse(field("mFooterNoMoreData"))
        field<OnLoadMoreListener>("mLoadMoreListener").onLoadMore(layout)
        idleUntil("no more") { field("mFooterNoMoreData") }
        assertEquals(12, list.adapter!!.itemCount)
        field<OnRefreshListener>("mRefreshListener").onRefresh(layout)
        idleUntil("page 1 again") { list.adapter!!.itemCount == 10 }

        list.row(0).performClick()
        val page = started()!!
        assertEquals("极速赛车夜间赛道上线", page.getStringExtra("title"))
        assertEquals("https://static.app.example/h5/help.html#news1", page.getStringExtra("url"))
    }

    @Test
    fun discoverPagesShowAgainWhenItsViewIsMadeAgain() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val fm = host.get().supportFragmentManager
        val discover = DiscoverFragment.newInstance("test")
        fm.beginTransaction().add(android.R.id.content, discover).commitNow()
        fun tabs() = discover.requireView().findViewById<TabLayout>(R.id.tab_layout).tabCount
        idleUntil("tabs") { tabs() == 3 }
        // The replace is run at once and popped at once, so the view is torn down and rebuilt
        // before the wait below.
        fm.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
        fm.executePendingTransactions()
        fm.popBackStackImmediate()
        idleUntil("tabs again") { tabs() == 3 }
        val pager = discover.requireView().findViewById<ViewPager>(R.id.main_vp)
        // Measuring gives the ViewPager a size so it can add its page views. A childCount above
        // zero shows the pages were made.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        assertTrue(pager.childCount > 0)
        host.pause().stop().destroy()
    }

    @Test
    fun allNewsRefusedByTheServerClosesTheLoadingDialog() {
        server.Server.failing["admin/gamenews/getallnewslist"] = 500
        val news = Robolectric.buildActivity(NewsDynamicAllActivity::class.java).setup().get()
        // The refusal shows only as a toast, so any toast text marks the answer as handled.
        idleUntil("refused") { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(news.loadingDialog.isShowing)
    }
}
