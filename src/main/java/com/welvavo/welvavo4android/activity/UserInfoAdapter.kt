/*
 * Shows UserInfo rows in a RecyclerView, one inflated item per entry, in list order. Each row
 * displays its title, and tapping a row with a non-empty url opens WebViewActivity with that title
 * and url as extras.
 */
package com.welvavo.welvavo4android.activity

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welvavo.welvavo4android.R

internal class UserInfoAdapter(val userInfoList: List<UserInfo>) : RecyclerView.Adapter<UserInfoAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(data: UserInfo) {
            val tv_title = itemView.findViewById<TextView>(R.id.tv_title)
            tv_title.text = data.title
            // The listener is replaced on every bind, so a recycled holder always acts on the item
            // it now shows.
            itemView.setOnClickListener {
                // A null or empty url makes the row ignore taps.
                if (data.url != null && data.url!!.isNotEmpty()) {
                    val context = itemView.context
                    val intent = Intent(itemView.context, WebViewActivity::class.java)
                    intent.putExtra("title", data.title)
                    intent.putExtra("url", data.url)
                    context.startActivity(intent)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return userInfoList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val userInfo = userInfoList[position]
        holder.bind(userInfo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_my_other_item, null)
        return ViewHolder(view)
    }
}
