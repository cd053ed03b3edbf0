/*
 * Keeps a list of tag strings, most recent first, that shows up to 20 tags. Each row can pass its
 * text to the block callback or remove itself. The delete icons are shown or hidden all together
 * through a flag that applies to every row. Each change to the list is followed by a full refresh.
 */
package com.welvavo.welvavo4android.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R

class NaviTagAdapter(val datas: MutableList<String>?, private val block: (String) -> Unit) : RecyclerView.Adapter<NaviTagViewHolder>(){

    // 是否显示删除按钮标志位
    var isVisibleDelete = false
    override fun onBindViewHolder(holder: NaviTagViewHolder, position: Int) {
        // The delete lambda removes the position captured at bind, and the full refresh that
        // follows rebinds the remaining rows with their new positions. A click reports an empty
        // string if the list is null.
        holder.bind(datas?.get(position), isVisibleDelete, blockOnclick = { block(datas?.get(position) ?: "") }, blockDelete = {
            datas?.removeAt(position)
            notifyDataSetChanged()
        } )
    }

    override fun getItemCount(): Int = datas?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NaviTagViewHolder {
        return NaviTagViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_navi_tag, parent, false))
    }
    /**
     * Sets the delete flag and rebinds every row so all icons update together.
     */
    fun notify(isVisibleDelete : Boolean){
        this.isVisibleDelete = isVisibleDelete
        notifyDataSetChanged()
    }

    /**
     * Moves a repeated tag to the front instead of adding it twice, then drops index 20 when the
     * list grows past 20 entries. For example, adding a new tag to 20 entries removes the oldest
     * one.
     */
    fun addDatas(content: String) {
        val lastIndexOf = datas?.lastIndexOf(content) ?: -1
        if (lastIndexOf != -1) {
            datas?.removeAt(lastIndexOf)
        }
        datas?.add(0, content)
        if (datas?.size!! > 20) {
            datas?.removeAt(20)
        }
        notifyDataSetChanged()
    }

    fun removeAll() {
        datas?.clear()
        notifyDataSetChanged()
    }
}
