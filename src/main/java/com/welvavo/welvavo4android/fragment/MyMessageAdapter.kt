/*
 * Shows a list of Message items in a RecyclerView. Each row shows the message text as its title
 * and its creation time below it. Rows whose message carries a URL show a detail arrow and open
 * WebViewActivity when tapped. The adapter renders only the list it was built with, and the owning
 * fragment may assign messageUserRead after construction.
 */
package com.welvavo.welvavo4android.fragment

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.model.Message

class MyMessageAdapter(val messageList: List<Message>) :
    RecyclerView.Adapter<MyMessageAdapter.MyMessageViewHolder>() {
    //已读消息ids
    var messageUserRead: MutableSet<String>? = null

    class MyMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(data: Message) {
            itemView.findViewById<TextView>(R.id.tv_title).text = data.message
            itemView.findViewById<TextView>(R.id.tv_brief).text = data.createTime
            // Rows are recycled, so both branches set the arrow's visibility and the click
            // listener. Clearing the listener with null stops a reused row that once held a linked
            // message from opening the old URL.
            if (data.url.isNullOrEmpty()) {
                itemView.findViewById<ImageView>(R.id.iv_go_to_detail).visibility = View.INVISIBLE
                itemView.setOnClickListener(null)
            } else {
                itemView.findViewById<ImageView>(R.id.iv_go_to_detail).visibility = View.VISIBLE
                itemView.setOnClickListener {
                    val context = itemView.context
                    val intent = Intent(context, WebViewActivity::class.java)
                    // WebViewActivity receives the message text under "title" and the link under
                    // "url".
                    intent.putExtra("title", data.message)
                    intent.putExtra("url", data.url)
                    context.startActivity(intent)
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyMessageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_my_message_list_item, null)
        return MyMessageViewHolder(view)
    }

    /**
     * The count follows the list passed at construction, so showing a new list means building a
     * new adapter, as the fragment does.
     */
    override fun getItemCount() = messageList.size

    override fun onBindViewHolder(holder: MyMessageViewHolder, position: Int) {
        holder.bind(messageList[position])
    }
}
