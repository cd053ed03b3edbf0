/*
 * Serves a fixed array of fragments as pager pages, titling each page from its fragment's
 * "categoryTitle" argument; getTabView inflates a custom tab layout showing that same title.
 */
package com.welvavo.welvavo4android.fragment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.welvavo.welvavo4android.R

class CategoryViewPagerTabAdapter(val context: Context, fm: FragmentManager, private var fragments: Array<Fragment>) :
    FragmentPagerAdapter(fm) {

  override fun getItem(position: Int): Fragment = fragments[position]

  override fun getCount(): Int = fragments.size

  /**
   * requireArguments throws if the fragment at this position was created without an arguments
   * bundle.
   */
  override fun getPageTitle(position: Int): CharSequence? = fragments[position].requireArguments().getString("categoryTitle")

  fun getTabView(position: Int): View? {
    val view: View = LayoutInflater.from(context).inflate(R.layout.tab_custom, null)
    val tabName: TextView = view.findViewById(R.id.tv_tab_name)
    tabName.setText(getPageTitle(position))
    return view
  }

}
