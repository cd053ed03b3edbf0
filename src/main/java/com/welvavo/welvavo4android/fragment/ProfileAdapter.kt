/*
 * Shows a list of profile menu entries in a RecyclerView and routes taps on them. Each entry
 * supplies an icon (a resource ID or an image URL), a title, optional content text, and a target:
 * either an activity class or a web URL. Binding fills the recycled item view and attaches a click
 * handler. When there is no logged-in user, a tap opens the login screen instead of the entry's
 * target.
 */
package com.welvavo.welvavo4android.fragment

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.welvavo.welvavo4android.R
import com.welvavo.welvavo4android.activity.LoginActivity
import com.welvavo.welvavo4android.activity.ShareActivity
import com.welvavo.welvavo4android.activity.WebViewActivity
import com.welvavo.welvavo4android.config.GlideApp
import com.welvavo.welvavo4android.model.User

class ProfileAdapter(val profileMenus: List<ProfileMenu>) : androidx.recyclerview.widget.RecyclerView.Adapter<ProfileAdapter.ViewHolder>() {
    override fun getItemCount(): Int {
        return profileMenus.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(profileMenus[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_profile_item, null)
        return ViewHolder(view)
    }

    /**
     * The icon and content view states are reset on every bind because a recycled holder still
     * shows the previous entry's icon and visibility.
     */
    class ViewHolder(itemView: View): androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        fun bind(data: ProfileMenu) {
            // A resource icon takes precedence over a URL, so an entry that has both shows the
            // resource.
            if (data.iconResId != null) {
                itemView.findViewById<ImageView>(R.id.iv_icon).setImageResource(data.iconResId!!)
            } else if (data.iconUrl != null && data.iconUrl.length > 0) {
                // A fixed processing-style query string is appended to the icon URL before
                // loading.
                GlideApp.with(itemView.context)
                        .load(data.iconUrl + "?x-oss-process=style/w100h100")
                        .into(itemView.findViewById<ImageView>(R.id.iv_icon))
            } else {
                // Clears the icon so a reused row does not keep the previous entry's image.
                itemView.findViewById<ImageView>(R.id.iv_icon).setImageDrawable(null)
            }
            itemView.findViewById<TextView>(R.id.tv_title).text = data.title
            // Null and empty content are treated the same and hide the view; both branches set
            // visibility because recycled rows may have it hidden.
            if (data.content == null || data.content.length == 0) {
                itemView.findViewById<TextView>(R.id.tv_content).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.tv_content).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_content).text = data.content
            }
            // A new listener is installed on each bind, so the tap always acts on the entry bound
            // last.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    if (User.getLoginUser() != null) {
                        // An activity class takes priority over a URL; if neither is set, the tap
                        // does nothing.
                        if (data.activityClass != null) {
                            // The share entry is shown as a web page instead of its own activity
                            if (data.activityClass == ShareActivity::class.java) {
                                val intent = Intent(itemView.context, WebViewActivity::class.java)
                                intent.putExtra("title", "我要分享")
                                intent.putExtra("url", "https://static.app.example/h5/activities/index.html#/share")
                                intent.putExtra("share", true)
                                itemView.context.startActivity(intent)
                            } else {
                                itemView.context?.apply {
                                    startActivity(Intent(this, data.activityClass))
                                } ?: itemView.context.startActivity(Intent(itemView.context, LoginActivity::class.java))
                            }
                        } else if (data.url != null && data.url.length > 0) {
                            val intent = Intent(itemView.context, WebViewActivity::class.java)
                            intent.putExtra("title", data.title)
                            intent.putExtra("url", data.url)
                            // The support flag is added only when the title exactly equals this
                            // fixed literal.
                            if (data.title == "帮助") {
                                intent.putExtra("for_support", true)
                            }
                            itemView.context.startActivity(intent)
                        }
                    } else {
                        val intent = Intent(itemView.context, LoginActivity::class.java)
                        itemView.context.startActivity(intent)
                    }
                }
            })
        }
    }
}
