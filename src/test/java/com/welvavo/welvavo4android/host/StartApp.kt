package com.welvavo.welvavo4android.host

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.MainActivity
import com.welvavo.welvavo4android.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The start (README): HostTestRunner starts the stand-in server; SplashActivity is launched as the launcher
 * does, the clock runs past its 3 s, and what MainActivity then shows is printed: its tabs and the texts
 * of the selected tab. Not a test (surefire picks it up only by name):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(HostTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val main = Launch.main()
        println(Launch.describe(main.get()))
        main.pause().stop().destroy()
    }
}

object Launch {
    /**
     * Runs the main looper (where network answers arrive) and its clock, 100 ms a step, until done(),
     * for at most twenty seconds.
     */
    fun idleUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    /** SplashActivity started by the launcher, until it closes: settings answered and its 3 s passed. */
    fun splash(): ActivityController<SplashActivity> {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup()
        idleUntil { splash.get().isFinishing }
        return splash
    }

    /** The splash, then the MainActivity it opens, until the home tab shows the server's answer. */
    fun main(): ActivityController<MainActivity> {
        val splash = splash()
        val intent = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent?.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idleUntil {
            val home = main.get().supportFragmentManager.findFragmentByTag("1")?.view
            home != null && (home.findViewById<View>(R.id.line_no_game).isShown ||
                (home.findViewById<RecyclerView>(R.id.listview).adapter?.itemCount ?: 0) > 0)
        }
        return main
    }

    /** The texts a user sees in the view tree: shown TextViews with text, in layout order. */
    fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun describe(main: MainActivity): String {
        val tabs = main.findViewById<TabLayout>(R.id.bottom_tab_layout)
        val selected = tabs.selectedTabPosition
        val titles = (0 until tabs.tabCount).map {
            val title = tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tab_content_text).text
            if (it == selected) "[$title]" else "$title"
        }
        val page = main.supportFragmentManager.findFragmentByTag(selected.toString())
        return buildString {
            appendLine("== MainActivity ==")
            appendLine("tabs: ${titles.joinToString("  ")}")
            appendLine("selected tab ${titles[selected]} (${page?.javaClass?.simpleName}) shows:")
            page?.view?.let { shownTexts(it) }?.forEach { appendLine("  $it") }
            append("==")
        }
    }
}
