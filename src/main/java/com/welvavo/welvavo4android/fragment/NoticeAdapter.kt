/*
 * Shows a fixed list of notices in a RecyclerView, each row showing the notice title and its
 * creation time. Tapping a row opens WebViewActivity with that notice's title and url. Rows are
 * inflated from fragment_notice_list_item and bound by position from the list given at
 * construction, which the adapter never changes.
 */
package com.welvavo.welvavo4android.fragment

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.model.Notice

class NoticeAdapter(private val noticeList: List<Notice>) :
    RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder>() {

    class NoticeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up and a new click listener is set on every bind, so a recycled row
         * opens the notice it currently shows and not the one it showed before.
         */
        fun bind(notice: Notice) {
            val title = itemView.findViewById<TextView>(R.id.tv_title)
            title.text = notice.title
            val brief = itemView.findViewById<TextView>(R.id.tv_brief)
            // The brief field shows createTime, not a summary text.
            brief.text = notice.createTime
            val rl = itemView.findViewById<RelativeLayout>(R.id.relative_root)
            rl.setOnClickListener {
                val context = itemView.context
                val intent = Intent(context, WebViewActivity::class.java)
                // The extras are keyed "title" and "url", the same keys PayMemberFragment uses
                // when it opens WebViewActivity.
                intent.putExtra("title", notice.title)
                intent.putExtra("url", notice.url)
                context.startActivity(intent)
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_notice_list_item,null)
        return NoticeViewHolder(view)
    }

    override fun getItemCount(): Int {
        // This size bounds the positions passed to onBindViewHolder, so indexing noticeList there
        // stays in range.
        return noticeList.size
    }

    override fun onBindViewHolder(holder: NoticeViewHolder, position: Int) {
        val notice = noticeList[position]
        holder.bind(notice)
    }
}
