/*
 * Holds the setup for the bottom tabs. mTabRes lists the tabs in order, each with icon resources,
 * a title, a fragment and an optional selected flag. getFragments and getTabView both read that
 * array by index, so one position names the same tab in both.
 */
package com.welvavo.welvavo4android.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.fragment.GameLibraryFragment
import com.welvavo.welvavo4android.fragment.HomeFragment
import com.welvavo.welvavo4android.fragment.ProfileFragment

class DataGenerator {
    companion object {
        /**
         * Declared before mTabRes so that it is already set when the companion builds the
         * fragments.
         */
        private val fragmentFrom = "TabLayout Tab"
        /**
         * The fragments are built once, when the companion initializes, so every call returns the
         * same instances.
         */
        fun getFragments() = Array(mTabRes.size) {
            mTabRes[it]["fragment"] as Fragment
        }
        /**
         * 底部菜单图标
         */
        var mTabRes = arrayOf(
                mapOf("selector" to R.mipmap.ic_main_tab_discover, "pressed" to R.mipmap.ic_main_tab_discover_checked, "title" to "游戏", "fragment" to GameLibraryFragment.newInstance(fragmentFrom)),
                mapOf("selector" to R.mipmap.ic_main_tab_home, "pressed" to R.mipmap.ic_main_tab_home_checked, "title" to "加速", "fragment" to HomeFragment.newInstance(fragmentFrom), "selected" to true),
                mapOf("selector" to R.mipmap.ic_main_tab_profile, "pressed" to R.mipmap.ic_main_tab_profile_checked, "title" to "我的", "fragment" to ProfileFragment.newInstance(fragmentFrom))
        )

        /**
         * Only the selector icon and the title are applied. position must lie within mTabRes, or
         * the indexing throws.
         */
        fun getTabView(context: Context, position: Int): View {
            val view = LayoutInflater.from(context).inflate(R.layout.activity_main_tab_content, null)
            val imageView = view.findViewById<ImageView>(R.id.tab_content_image)
            imageView.setImageResource(mTabRes[position]["selector"] as Int)
            val textView = view.findViewById<TextView>(R.id.tab_content_text)
            textView.text = mTabRes[position]["title"] as String
            return view
        }
    }
}
